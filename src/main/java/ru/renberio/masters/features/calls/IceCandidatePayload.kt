/*
 * Serializable data carrying one ICE candidate with its media id and line index.
 */
package ru.renberio.masters.features.calls

import kotlinx.serialization.Serializable

/**
 * When decoded, an absent sdpMid becomes null and an absent sdpMLineIndex becomes 0.
 */
@Serializable
data class IceCandidatePayload(
    val candidate: String,
    val sdpMid: String? = null,
    val sdpMLineIndex: Int = 0,
)
