package ru.renberio.masters.features.game

import kotlinx.serialization.Serializable

/** Звёзды игрока. */
@Serializable
data class GameStars(
    val active: Int = 0,
    val max: Int = 5,
    val price: Int = 25000,
    val delta: Double = 0.2,
    val days: Int = 30,
    /** Сроки истечения по позициям. */
    val expires: List<String> = emptyList(),
)
