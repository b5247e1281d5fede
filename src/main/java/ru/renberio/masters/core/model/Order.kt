/*
 * Describes a single order decoded with kotlinx.serialization, mapping snake_case JSON keys to
 * Kotlin properties and giving defaults so that absent keys still decode. The class also derives
 * the order number shown to the user from two of its fields.
 */
package ru.renberio.masters.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property except id has a default, so only id must appear in the input; decoding fails
 * without it. In displayNumber, a numberLabel of "A-17" gives "A-17". A null or empty label falls
 * back to order, so an order of 42 gives "42", and the default order of 0 gives "0".
 */
@Serializable
data class Order(
    val id: Int,
    val order: Int = 0,
    val status: OrderStatus = OrderStatus.New,
    val type: String? = null,
    @SerialName("client_address") val clientAddress: String? = null,
    @SerialName("client_phone") val clientPhone: String? = null,
    val notes: String? = null,
    @SerialName("reason_appeal") val reasonAppeal: String? = null,
    val total: String? = null,
    val expense: String? = null,
    @SerialName("clean_receipt") val cleanReceipt: String? = null,
    val profit: FlexNumber? = null,
    val date: String? = null,
    @SerialName("end_date") val endDate: String? = null,
    @SerialName("executing_date") val executingDate: String? = null,
    @SerialName("executing_time") val executingTime: String? = null,
    val time: String? = null,
    val address: Address? = null,
    val city: OrderCity? = null,
    val manager: OrderManager? = null,
    val master: OrderMaster? = null,
    @SerialName("ready_reports") val readyReports: List<String>? = null,
    @SerialName("diagnostic_reports") val diagnosticReports: List<String>? = null,
    val flat: Int? = null,
    @SerialName("is_show_flat") val isShowFlat: Boolean = false,
    @SerialName("en_route_at") val enRouteAt: String? = null,
    @SerialName("number_label") val numberLabel: String? = null,   // пользовательский номер
    @SerialName("is_urgent") val isUrgent: Boolean? = null,
    @SerialName("urgent_until") val urgentUntil: String? = null,
    @SerialName("diag_prepayment") val diagPrepayment: FlexNumber? = null, // предоплата за диагностику
    @SerialName("diag_price") val diagPrice: FlexNumber? = null,           // стоимость диагностики
    @SerialName("diag_note") val diagNote: String? = null                  // примечание
) {
    /** «Номер заказа» = пользовательский, если задан и не пуст, иначе настоящий. */
    val displayNumber: String get() = numberLabel?.takeIf { it.isNotEmpty() } ?: order.toString()
}
