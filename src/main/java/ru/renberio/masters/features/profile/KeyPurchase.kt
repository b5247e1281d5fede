/*
 * Describes one key purchase as a value type that kotlinx.serialization can decode.
 */
package ru.renberio.masters.features.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails without it; other missing fields become empty strings,
 * zero or null.
 */
@Serializable
data class KeyPurchase(
    val id: Int,
    val status: String = "",
    val title: String = "",
    val currency: String = "",
    val price: Double = 0.0,
    @SerialName("order_label") val orderLabel: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("decided_at") val decidedAt: String? = null,
    val key: String? = null,
)
