/*
 * Carries authentication claims decoded with kotlinx.serialization, mapping snake_case keys
 * through SerialName; every property has a default, so absent keys still decode.
 */
package ru.renberio.masters.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing exp or user_id decodes to zero rather than null, so zero cannot be told apart from an
 * absent claim.
 */
@Serializable
data class AuthClaims(
    val master: Boolean? = null,
    val role: String? = null,
    val nickname: String? = null,
    val name: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    val balance: String? = null,
    val status: String? = null,
    val exp: Double = 0.0,
    @SerialName("user_id") val userId: Int = 0
)
