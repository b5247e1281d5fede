/*
 * Serializable emoji reaction with a count and the users who reacted; any omitted count, users or
 * user type takes its default on decoding.
 */
package ru.renberio.masters.features.chat

import kotlinx.serialization.Serializable

@Serializable
data class MessageReaction(
    val emoji: String,
    val count: Int = 0,
    val users: List<User> = emptyList()
) {
    @Serializable
    data class User(
        val id: Int,
        val type: String = ""
    )
}
