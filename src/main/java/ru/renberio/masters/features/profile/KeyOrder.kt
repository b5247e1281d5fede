/*
 * One serializable order entry, in which only id must be present when decoding.
 */
package ru.renberio.masters.features.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key executing_time fills executingTime, while label and status fall back to empty
 * strings.
 */
@Serializable
data class KeyOrder(
    val id: Int,
    val label: String = "",
    val status: String = "",
    val address: String? = null,
    @SerialName("executing_time") val executingTime: String? = null,
)
