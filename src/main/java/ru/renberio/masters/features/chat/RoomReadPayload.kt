/*
 * Decoded room-read event giving the reader's id, their sender type (parsed by
 * ChatSenderTypeSerializer) and read time; the defaults let absent keys still decode.
 */
package ru.renberio.masters.features.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RoomReadPayload(
    @SerialName("user_id")
    val userId: Int = 0,
    @SerialName("user_type")
    @Serializable(with = ChatSenderTypeSerializer::class)
    val userType: ChatSenderType = ChatSenderType.System,
    @SerialName("read_at")
    val readAt: String = "",
)
