/*
 * Describes one product record read and written with kotlinx.serialization.
 */
package ru.renberio.masters.features.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; absent keys decode to these defaults, and the key in_stock maps to inStock.
 */
@Serializable
data class KeyProduct(
    val id: Int,
    val group: String = "",
    val title: String = "",
    val edition: String = "",
    val price: Double = 0.0,
    @SerialName("in_stock") val inStock: Boolean = false,
)
