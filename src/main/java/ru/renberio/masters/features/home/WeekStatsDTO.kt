package ru.renberio.masters.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Зеркалит ответ GET /masters/week-stats на бэке.
 *
 * Все поля необязательны в ответе и получают значения по умолчанию.
 */
@Serializable
data class WeekStatsDTO(
    @SerialName("today_index") val todayIndex: Int = 0,
    val days: List<Double> = emptyList(),

    val income: Double = 0.0,
    @SerialName("income_prev") val incomePrev: Double = 0.0,

    val orders: Int = 0,
    val refusals: Int = 0,

    val average: Double = 0.0,
    val currency: String? = null,

    val city: String? = null,
    val place: Int? = null,
    @SerialName("place_of") val placeOf: Int? = null,
)
