package ru.renberio.masters.features.game

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class GamePack(
    val id: Int,
    val coins: Int = 0,
    /** Цена в том виде, в каком пришла с сервера; число из неё даёт [price]. */
    @SerialName("price") val priceRaw: JsonPrimitive? = null,
    val currency: String = "BYN",
) {
    /**
     * Quoted and bare numbers both parse, so "12.50" gives 12.5; missing or non-numeric prices
     * become 0.0.
     */
    val price: Double get() = priceRaw?.content?.toDoubleOrNull() ?: 0.0
    val priceText: String get() = JackpotData.money(price, currency)
}
