/*
 * Serializable offer record; absent keys decode to empty strings through the defaults.
 */
package ru.renberio.masters.features.auth

import kotlinx.serialization.Serializable

@Serializable
data class ObOffer(
    val contractNo: String = "",
    val title: String = "",
    val version: String = "",
    val text: String = "",
)
