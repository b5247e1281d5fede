/*
 * Holds sector, prize and coins integers, and any field missing during deserialization defaults to
 * 0.
 */
package ru.renberio.masters.features.game

import kotlinx.serialization.Serializable

@Serializable
data class WheelResult(
    val sector: Int = 0,
    val prize: Int = 0,
    val coins: Int = 0
)
