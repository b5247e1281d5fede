package ru.renberio.masters.features.calls

import kotlinx.serialization.Serializable

/** SDP в сигналинге: тип ("offer"/"answer"/…) и сам текст. */
@Serializable
data class SdpPayload(val type: String, val sdp: String)
