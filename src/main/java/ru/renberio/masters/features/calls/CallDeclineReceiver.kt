package ru.renberio.masters.features.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * «Сбросить» из уведомления входящего звонка: отменяем уведомление и отклоняем звонок
 * на бэке (best-effort). Если движок уже держит этот входящий, делегируем
 * [CallEngine.rejectCall].
 */
class CallDeclineReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val callId = intent.getStringExtra("incoming_call_id")
        // The notification and any pending accept are cleared before the null check, so a
        // broadcast without a call id still dismisses them.
        IncomingCallNotifier.cancel(context, null)
        IncomingCallBridge.clearAccept()
        if (callId == null) return

        // Если движок уже держит этот входящий — отклоняет он сам.
        CallsFeature.install(context)
        val engine = CallEngine
        // Call ids are compared ignoring case.
        if (engine.status == CallStatus.INCOMING &&
            engine.currentCallId.equals(callId, ignoreCase = true)
        ) {
            engine.rejectCall()
        } else {
            // Иначе запоминаем завершённый звонок и отклоняем его на бэке в фоне.
            IncomingCallBridge.endedCallId = callId
            // goAsync keeps the broadcast alive until finish runs in the finally block, whether
            // the decline succeeds or fails. runCatching swallows errors from the backend call.
            val pending = goAsync()
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    runCatching { CallsApi.decline(callId) }
                } finally {
                    pending.finish()
                }
            }
        }
    }
}
