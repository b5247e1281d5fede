package ru.renberio.masters.features.calls

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Запись истории звонков. */
@Serializable
data class CallHistoryEntry(
    val id: Int,
    val status: String = "",
    val direction: String = "",
    @SerialName("peer_type") val peerType: CallUserType = CallUserType.MANAGER,
    @SerialName("peer_id") val peerId: Int = 0,
    @SerialName("peer_name") val peerName: String = "",
    @SerialName("started_at") val startedAt: String = "",
    val duration: Int = 0,
)
