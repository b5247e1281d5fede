package ru.renberio.masters.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Commission data of a master.
 *
 * Fields missing from the payload fall back to their defaults: an empty string
 * for the required text fields, null for the optional ones.
 */
@Serializable
data class CommissionBlock(
    val since: String = "",
    val due: String = "",
    val balance: String = "",
    val erip: String = "",
    val admin: Admin? = null,
    val receipt: PendingReceipt? = null,
    val country: String? = null,
    val currency: String? = null,
    val manual: Boolean? = null,
    val total: String? = null,
    val fee: String? = null,
    @SerialName("fee_percent")
    val feePercent: Int? = null,
    @SerialName("kaspi_url")
    val kaspiUrl: String? = null,
    val terminal: Terminal? = null,
) {
    /**
     * All fields are required, so only a wholly absent admin becomes null.
     */
    @Serializable
    data class Admin(val type: String, val id: Int, val name: String)

    /**
     * Unlike the outer block, every field here is required: a receipt missing one fails decoding
     * instead of taking a default.
     */
    @Serializable
    data class PendingReceipt(
        val id: Int,
        val status: String,
        val sum: String,
    )

    /**
     * Both fields are required, so a partial terminal fails decoding.
     */
    @Serializable
    data class Terminal(val bank: String, val contract: String)
}
