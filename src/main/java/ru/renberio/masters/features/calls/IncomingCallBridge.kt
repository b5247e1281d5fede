package ru.renberio.masters.features.calls

import android.content.Intent

/**
 * Связка уведомления входящего с движком: «Ответить» из уведомления открывает
 * приложение, и звонок принимается, как только движок его держит (CALL_INVITE
 * может прийти по сокету позже); завершённый id (push call_end, «Сбросить»)
 * закрывает входящий с тем же id.
 */
object IncomingCallBridge {
    const val EXTRA_CALL_ID = "incoming_call_id"
    const val EXTRA_ACTION = "call_action"

    private var pendingAcceptCallId: String? = null

    /** Звонок, уже завершённый вне движка; входящий с этим id закрывается. */
    var endedCallId: String? = null
        set(value) {
            field = value
            if (value != null && CallEngine.status == CallStatus.INCOMING &&
                value.equals(CallEngine.currentCallId, ignoreCase = true)
            ) CallEngine.cleanup(null)
        }

    /** Интент активити от «Ответить»; true — он был про звонок (и разобран один раз). */
    fun handleIntent(intent: Intent): Boolean {
        if (intent.getStringExtra(EXTRA_ACTION) != "accept") return false
        val callId = intent.getStringExtra(EXTRA_CALL_ID) ?: return false
        intent.removeExtra(EXTRA_ACTION)
        if (CallEngine.status == CallStatus.INCOMING && callId.equals(CallEngine.currentCallId, ignoreCase = true)) {
            CallEngine.acceptCall()
        } else {
            pendingAcceptCallId = callId
        }
        return true
    }

    fun clearAccept() {
        pendingAcceptCallId = null
    }

    /** Движок перешёл во INCOMING. */
    fun onIncoming() {
        val id = CallEngine.currentCallId ?: return
        if (id.equals(endedCallId, ignoreCase = true)) {
            CallEngine.cleanup(null)
        } else if (id.equals(pendingAcceptCallId, ignoreCase = true)) {
            clearAccept()
            CallEngine.acceptCall()
        }
    }
}
