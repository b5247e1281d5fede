/*
 * Holds a manager's name and last name, decoded from key last_name; missing keys become null.
 */
package ru.renberio.masters.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrderManager(
    val name: String? = null,
    @SerialName("last_name") val lastName: String? = null
)
