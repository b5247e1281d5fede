/*
 * Serializable ticket state whose absent fields decode as zero or an empty map.
 */
package ru.renberio.masters.features.game

import kotlinx.serialization.Serializable

@Serializable
data class GameScratchTicket(
    val id: Int = 0,
    val opened: Map<String, Int> = emptyMap(),
    val left: Int = 0,
)
