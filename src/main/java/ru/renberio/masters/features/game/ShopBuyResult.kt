/*
 * Serializable purchase outcome; absent fields decode as zero coins and an empty bought list.
 */
package ru.renberio.masters.features.game

import kotlinx.serialization.Serializable

@Serializable
data class ShopBuyResult(
    val coins: Int = 0,
    val bought: List<Int> = emptyList()
)
