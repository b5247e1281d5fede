package ru.renberio.masters.features.game

import kotlinx.serialization.Serializable

/**
 * Состояние кошелька.
 * Поля со значением по умолчанию безопасны к отсутствию в ответе.
 */
@Serializable
data class GameWallet(
    val coins: Int = 0,
    val bought: List<Int> = emptyList(),
    val stars: GameStars = GameStars(),
    val prices: GamePrices = GamePrices(),
    val scratch: GameScratchTicket? = null,
    val packs: List<GamePack> = emptyList(),
    val balance: String? = null,
)
