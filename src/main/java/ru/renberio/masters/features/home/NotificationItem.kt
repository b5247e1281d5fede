/*
 * Decoded notification record: id is required, a missing message becomes empty.
 */
package ru.renberio.masters.features.home

import kotlinx.serialization.Serializable

@Serializable
data class NotificationItem(
    val id: Int,
    val message: String = "",
)
