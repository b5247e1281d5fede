/*
 * Describes one key-shop product decoded from JSON with kotlinx serialization.
 */
package ru.renberio.masters.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; the JSON key in_stock maps to inStock.
 */
@Serializable
data class KeyProductDTO(
    val id: Int,
    val title: String = "",
    val edition: String = "",
    val group: String = "",
    val price: Double = 0.0,
    @SerialName("in_stock") val inStock: Boolean = false
)
