/*
 * Decoded scratch-purchase result; absent fields take the declared defaults, such as doors 9.
 */
package ru.renberio.masters.features.game

import kotlinx.serialization.Serializable

@Serializable
data class ScratchBuyResult(
    val ticket: Int = 0,
    val doors: Int = 9,
    val left: Int = 3,
    val coins: Int = 0,
)
