/*
 * Serializable payment method: the JSON key payment_details maps to paymentDetails, and a missing
 * title or missing details fall back to the defaults.
 */
package ru.renberio.masters.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaymentMethod(
    val id: Int,
    val title: String = "",
    @SerialName("payment_details") val paymentDetails: Map<String, String>? = null,
)
