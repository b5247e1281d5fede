/*
 * Describes a master's profile as decoded from JSON with kotlinx.serialization, where @SerialName
 * maps the snake_case keys onto properties. Every property except id has a default, so a missing
 * key falls back to null, false or "0". currentPercent is read by FlexNumberSerializer.
 */
package ru.renberio.masters.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The id key is required, so decoding fails without it. The balance stays a String and defaults to
 * "0" rather than null.
 */
@Serializable
data class MasterProfile(
    val id: Int,
    val name: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    val balance: String = "0",
    @SerialName("is_blocked_by_balance") val isBlockedByBalance: Boolean = false,
    val method: PaymentMethod? = null,
    val specialization: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("master_class") val masterClass: String? = null,
    val nickname: String? = null,
    val rating: String? = null,
    @SerialName("current_percent")
    @Serializable(with = FlexNumberSerializer::class)
    val currentPercent: FlexNumber? = null,
    val email: String? = null,
    @SerialName("commission_block") val commissionBlock: CommissionBlock? = null,
    @SerialName("type_percent") val typePercent: String? = null,
    @SerialName("extend_info_by_type_percent") val extendInfo: String? = null,
    @SerialName("avg_check") val avgCheck: AvgCheck? = null,
    val phone: String? = null,
    val balances: List<WalletBalance>? = null,
    @SerialName("percent_grids_info") val percentGridsInfo: PercentGridsInfo? = null,
)
