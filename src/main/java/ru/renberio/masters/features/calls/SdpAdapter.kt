package ru.renberio.masters.features.calls

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Пустой [SdpObserver]: наследники переопределяют только нужные колбэки. */
open class SdpAdapter : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {}
}
