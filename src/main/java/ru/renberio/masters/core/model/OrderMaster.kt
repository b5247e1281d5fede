package ru.renberio.masters.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing nickname decodes as an empty string, but id must be present.
 */
@Serializable
data class OrderMaster(
    val id: Int,
    val nickname: String = "",
    // Payment methods set for this order; null when none are set.
    @SerialName("incoming_payment_methods")
    val incomingPaymentMethods: List<String>? = null,
)
