/*
 * Serializable slot spin outcome; absent fields decode as empty reels, zero win and coins, and
 * kind "lose".
 */
package ru.renberio.masters.features.game

import kotlinx.serialization.Serializable

@Serializable
data class SlotsResult(
    val reels: List<Int> = emptyList(),
    val win: Int = 0,
    val kind: String = "lose",
    val coins: Int = 0
)
