/*
 * Lists order statuses whose Russian titles double as their serialized names, so JSON and the
 * title lookup use the same string for each status.
 */
package ru.renberio.masters.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Serialized by the Russian title rather than the entry name.
@Serializable
enum class OrderStatus(val title: String) {
    @SerialName("Готов") Ready("Готов"),
    @SerialName("Отмена мастером") MasterRefusal("Отмена мастером"),
    @SerialName("В работе") InProgress("В работе"),
    @SerialName("Новый") New("Новый"),
    @SerialName("Принял") Accepted("Принял"),
    @SerialName("Не принял") DidNotAccept("Не принял"),
    @SerialName("Сложная диагностика") ComplexDiagnostics("Сложная диагностика"),
    @SerialName("Не распределенный") NotDistributed("Не распределенный"),
    @SerialName("Отмена клиентом") ClientRefusal("Отмена клиентом");

    companion object {
        /**
         * Matches the title exactly and returns null for a null, unknown or differently spelled
         * title rather than throwing.
         */
        fun from(title: String?) = entries.firstOrNull { it.title == title }
    }
}
