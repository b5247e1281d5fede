package ru.renberio.masters.features.calls

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * TURN credentials. `recordIosRaw` is nullable so a missing `record_ios` field
 * can be told apart from an explicit false; [recordIos] treats a missing value
 * as false.
 */
@Serializable
data class TurnCredentials(
    val username: String = "",
    val password: String = "",
    val ttl: Int = 0,
    val urls: List<String> = emptyList(),
    @SerialName("record_ios") val recordIosRaw: Boolean? = null,
) {
    /**
     * Callers get false for both absent and explicit false; read recordIosRaw when presence of the
     * field matters.
     */
    val recordIos: Boolean get() = recordIosRaw ?: false
}
