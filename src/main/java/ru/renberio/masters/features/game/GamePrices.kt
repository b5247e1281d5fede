/*
 * Holds serializable game prices; any field missing from decoded input takes its default value.
 */
package ru.renberio.masters.features.game

import kotlinx.serialization.Serializable

@Serializable
data class GamePrices(
    val wheel: Int = 100,
    val scratch: Int = 250,
    val bets: List<Int> = JackpotData.bets,
    val shop: Map<String, Int> = emptyMap(),
)
