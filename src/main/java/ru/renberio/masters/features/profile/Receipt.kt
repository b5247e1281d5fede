package ru.renberio.masters.features.profile

import kotlinx.serialization.Serializable

/**
 * A receipt a master submits. `note` is optional and nullable, and `receipt`
 * holds the uploaded photo's reference as a string.
 */
@Serializable
data class Receipt(
    val id: Int,
    val receipt: String = "",
    val sum: String = "0",
    val note: String? = null,
    val status: ReceiptStatus = ReceiptStatus.New,
)
