/*
 * Wraps one decoded wallet, exposing its raw balance as a Double and a display label picked by
 * currency code.
 */
package ru.renberio.masters.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Баланс одного кошелька в указанной валюте. */
@Serializable
data class WalletBalance(
    val currency: String? = null,
    @SerialName("balance") val rawBalance: JsonElement? = null,
    val home: Boolean = false,
) {
    /**
     * Falls back to 0.0 when flexDouble yields null.
     */
    val balance: Double get() = rawBalance.flexDouble() ?: 0.0

    /**
     * Codes other than RUB, BYN and KZT, including null, get the generic label.
     */
    val country: String get() = when (currency) {
        "RUB" -> "\uD83C\uDDF7\uD83C\uDDFA Россия"
        "BYN" -> "\uD83C\uDDE7\uD83C\uDDFE Беларусь"
        "KZT" -> "\uD83C\uDDF0\uD83C\uDDFF Казахстан"
        else -> "Баланс"
    }
}
