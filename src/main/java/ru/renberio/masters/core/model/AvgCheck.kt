package ru.renberio.masters.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Средний чек.
 *
 * [steps] — ступени прогрессивной сетки, [orders] — строки списка заказов.
 * Числовые поля — целые (Int), необязательные [nextPercent] и [need] могут отсутствовать.
 */
@Serializable
data class AvgCheck(
    val average: Int = 0,
    val percent: Int = 0,
    @SerialName("few_orders")
    val fewOrders: Boolean = false,
    val steps: List<Step> = emptyList(),
    @SerialName("next_percent")
    val nextPercent: Int? = null,
    val need: Int? = null,
    val orders: List<Row> = emptyList(),
    val sum: Int = 0,
) {
    /** Шаг прогрессивной сетки: `from <= average` (и `to == null || average < to`). */
    @Serializable
    data class Step(
        val from: Int,
        val to: Int? = null,
        val percent: Int,
    )

    /** Строка списка заказов: `number` / `number_label` / `status` / `end_date` / `clean_receipt`. */
    @Serializable
    data class Row(
        val number: Int,
        @SerialName("number_label")
        val numberLabel: String = "",
        val status: String = "",
        @SerialName("end_date")
        val endDate: String? = null,
        @SerialName("clean_receipt")
        val cleanReceipt: Int = 0,
    )

    /**
     * Индекс текущей ступени: первая, для которой `from <= average` и
     * (`to == null` или `average < to`). `null`, если ни одна не подходит
     * или выставлен [fewOrders].
     */
    val currentStep: Int?
        get() = if (fewOrders) {
            /**
             * The fewOrders flag takes precedence, so the result is null even when average falls
             * inside a step.
             */
            null
        } else {
            // Steps are checked in list order and the first match wins if ranges overlap. `to` is
            // exclusive: with steps 0–5000 and 5000–open, average 5000 gives index 1. No match,
            // including an empty list, gives -1, which becomes null.
            steps.indexOfFirst { step ->
                step.from <= average && (step.to == null || average < step.to)
            }.takeIf { it >= 0 }
        }
}
