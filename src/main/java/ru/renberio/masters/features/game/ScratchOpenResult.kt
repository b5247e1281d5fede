/*
 * Decoded door-opening result; absent numeric fields become zero, and an absent all map becomes
 * null.
 */
package ru.renberio.masters.features.game

import kotlinx.serialization.Serializable

@Serializable
data class ScratchOpenResult(
    val door: Int = 0,
    val option: Int = 0,
    val value: Int = 0,
    val left: Int = 0,
    val coins: Int = 0,
    val all: Map<String, Int>? = null,
)
