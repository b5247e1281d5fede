/*
 * Serializable join data for a conference session, holding url, token and an optional room
 * defaulting to empty.
 */
package ru.renberio.masters.features.chat

import kotlinx.serialization.Serializable

@Serializable data class ConfJoin(val url: String, val token: String, val room: String = "")
