package ru.renberio.masters.features.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A receipt's review state. Serialized as "NEW" | "APPROVED" | "REJECTED".
 */
@Serializable
enum class ReceiptStatus(val label: String) {
    @SerialName("NEW") New("На рассмотрении"),
    @SerialName("APPROVED") Approved("Одобрено"),
    @SerialName("REJECTED") Rejected("Отклонено"),
}
