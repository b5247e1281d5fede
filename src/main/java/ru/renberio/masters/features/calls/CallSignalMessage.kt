/*
 * Models one serializable call-signaling message: a type string plus optional sender and target,
 * call id, SDP, ICE candidate and token under snake_case keys.
 */
package ru.renberio.masters.features.calls

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields except type default to null, so keys absent from the input decode as null.
 */
@Serializable
data class CallSignalMessage(
    val type: String,
    @SerialName("target_user_type")
    val targetUserType: CallUserType? = null,
    @SerialName("target_user_id")
    val targetUserId: Int? = null,
    @SerialName("from_user_type")
    val fromUserType: CallUserType? = null,
    @SerialName("from_user_id")
    val fromUserId: Int? = null,
    @SerialName("from_name")
    val fromName: String? = null,
    @SerialName("call_id")
    val callId: String? = null,
    val sdp: SdpPayload? = null,
    val candidate: IceCandidatePayload? = null,
    val token: String? = null
)
