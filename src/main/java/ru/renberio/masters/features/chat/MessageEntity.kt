/*
 * Serializable type/offset/length record whose url, if missing from the input, decodes as null.
 */
package ru.renberio.masters.features.chat

import kotlinx.serialization.Serializable

@Serializable
data class MessageEntity(
    val type: String,
    val offset: Int,
    val length: Int,
    val url: String? = null
)
