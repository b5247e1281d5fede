/*
 * Models a dispatch offer decoded from JSON with kotlinx.serialization, mapping snake_case keys to
 * camelCase properties. Every field except id has a default, so absent keys still decode;
 * expiresMillis turns the expires_at string into an epoch-millisecond deadline.
 */
package ru.renberio.masters.features.orders

import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * expiresMillis tries an offset date-time parse, then an Instant parse, and otherwise returns the
 * current time, so an empty or unparseable expiresAt such as "" counts as expiring now.
 */
@Serializable
data class DispatchOffer(
    val id: Int,
    val kind: String = "",
    @SerialName("order_id") val orderId: Int = 0,
    @SerialName("order_number") val orderNumber: Int = 0,
    @SerialName("number_label") val numberLabel: String? = null,
    val type: String? = null,
    val reason: String? = null,
    val city: String? = null,
    val address: String? = null,
    @SerialName("executing_date") val executingDate: String? = null,
    @SerialName("executing_time") val executingTime: String? = null,
    @SerialName("eta_minutes") val etaMinutes: Int? = null,
    @SerialName("distance_km") val distanceKm: Double? = null,
    @SerialName("expires_at") val expiresAt: String = "",
) {
    /** Epoch-millis протухания. expires_at приходит как ISO-строка (Z/с офсетом). */
    val expiresMillis: Long
        get() = runCatching { OffsetDateTime.parse(expiresAt).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { Instant.parse(expiresAt).toEpochMilli() }.getOrNull()
            ?: System.currentTimeMillis()
}
