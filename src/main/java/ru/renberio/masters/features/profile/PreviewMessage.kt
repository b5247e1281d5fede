/*
 * Holds one message preview decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * these properties.
 */
package ru.renberio.masters.features.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing JSON key still decodes; a missing attachment_type
 * gives null.
 */
@Serializable
data class PreviewMessage(
    val id: Int = 0,
    @SerialName("sender_id")
    val senderId: Int = 0,
    @SerialName("sender_type")
    val senderType: String = "",
    @SerialName("sended_at")
    val sendedAt: String = "",
    val message: String = "",
    @SerialName("attachment_type")
    val attachmentType: String? = null
)
