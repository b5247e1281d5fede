/*
 * Serializable snapshot of currency, balance, optional limit, products and orders, where any
 * absent field decodes to its default.
 */
package ru.renberio.masters.features.profile

import kotlinx.serialization.Serializable

@Serializable
data class KeyCatalog(
    val currency: String? = null,
    val balance: Double = 0.0,
    val limit: Double? = null,
    val products: List<KeyProduct> = emptyList(),
    val orders: List<KeyOrder> = emptyList(),
)
