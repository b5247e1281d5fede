/*
 * Serializable record of whether a shift is open, with its opening and closing times and a
 * location token.
 */
package ru.renberio.masters.features.orders

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the input decode as a closed shift with null
 * values.
 */
@Serializable
data class MasterShiftState(
    val open: Boolean = false,
    @SerialName("opened_at") val openedAt: String? = null,
    @SerialName("closes_at") val closesAt: String? = null,
    @SerialName("location_token") val locationToken: String? = null,
)
