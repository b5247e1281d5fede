/*
 * Holds a shift's open flag plus optional opening, closing and location values; every field has a
 * default, so absent JSON keys still decode.
 */
package ru.renberio.masters.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MasterShiftState(val open: Boolean = false, @SerialName("opened_at") val openedAt: String? = null,
                             @SerialName("closes_at") val closesAt: String? = null,
                             @SerialName("location_token") val locationToken: String? = null)
