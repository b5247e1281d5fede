/*
 * Serializable location whose fields are all nullable and default to null, so absent keys still
 * decode.
 */
package ru.renberio.masters.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Address(
    val uri: String? = null,
    val address: String? = null,
    val region: String? = null,
    val lat: Double? = null,
    val lng: Double? = null
)
