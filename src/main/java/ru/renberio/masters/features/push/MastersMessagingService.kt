/*
 * Receives FCM token changes and pushes, and decides for each push whether to hand it to another
 * feature or show it as a notification. Staff sessions skip routing. For other sessions, typed
 * call, conference and assistant pushes go to their features, and dispatch-type pushes only emit
 * an offer refresh signal. Anything left that has a title or body becomes a high-priority
 * notification that opens MainActivity with the push data as extras. Feature calls are posted to
 * the main-looper handler.
 */
package ru.renberio.masters.features.push

import android.content.Intent
import android.app.PendingIntent
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import ru.renberio.masters.MainActivity
import ru.renberio.masters.R
import ru.renberio.masters.core.api.Session
import ru.renberio.masters.features.calls.CallsFeature
import ru.renberio.masters.features.conference.SpecialCallNotifier

/**
 * FCM service: shows system notifications for pushes and hands call,
 * conference, assistant and offer pushes over to their features.
 * Staff sessions get every push as a plain notification.
 */
class MastersMessagingService : FirebaseMessagingService() {

    // FCM callbacks can arrive off the main thread; feature calls are
    // posted here.
    private val main = Handler(Looper.getMainLooper())

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // install must run first because it stores the app context and creates the channel. It
        // returns early once installed, so repeating it on every new token costs little.
        // postDeviceToken drops the token while no access token is stored.
        main.post {
            PushFeature.install(applicationContext)
            PushFeature.postDeviceToken(token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val type = data["type"]

        if (Session.isStaff()) {
            val title = message.notification?.title ?: data["title"]
            val body = message.notification?.body ?: data["body"]

            // A data-only push with neither title nor body is dropped silently.
            if (title.isNullOrEmpty() && body.isNullOrEmpty()) {
                return
            }

            show(
                title = title ?: "Союз Мастеров",
                body = body ?: "",
                data = data,
            )
            return
        }

        // A conference or assistant push whose id is missing or not numeric falls out of this
        // when. It then reaches the offer check and may still be shown as a plain notification.
        when (type) {
            "incoming_call" -> {
                main.post {
                    CallsFeature.onIncomingPush(
                        context = applicationContext,
                        callId = data["call_id"],
                        fromName = data["from_name"],
                    )
                }
                return
            }

            "call_end" -> {
                main.post {
                    CallsFeature.onCallEndPush(
                        context = applicationContext,
                        callId = data["call_id"],
                    )
                }
                return
            }

            "conference_call" -> {
                val id = data["conference_id"]?.toIntOrNull()

                if (id != null) {
                    main.post {
                        SpecialCallNotifier.showConference(
                            context = applicationContext,
                            conferenceId = id,
                            title = data["title"],
                            host = data["host"],
                        )
                    }
                    return
                }
            }

            "assistant_call" -> {
                val orderId = data["order_id"]?.toIntOrNull()

                if (orderId != null) {
                    main.post {
                        SpecialCallNotifier.showAssistant(
                            context = applicationContext,
                            orderId = orderId,
                            text = data["text"],
                            buttons = data["buttons"],
                        )
                    }
                    return
                }
            }
        }

        // Dispatch pushes never show a notification here. The refresh signal goes through a flow
        // without replay, so it is lost if nothing is collecting offerRefresh at that moment.
        if (type != null && type in PushFeature.offerPushTypes) {
            main.post { PushFeature.emitOfferRefresh() }
            return
        }

        val title = message.notification?.title ?: data["title"]
        val body = message.notification?.body ?: data["body"]

        if (title.isNullOrEmpty() && body.isNullOrEmpty()) {
            return
        }

        show(
            title = title ?: "Союз Мастеров",
            body = body ?: "",
            data = data,
        )
    }

    private fun show(
        title: String,
        body: String,
        data: Map<String, String>,
    ) {
        PushFeature.ensureChannel(this)

        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP

            for ((key, value) in data) {
                putExtra(key, value)
            }

            // Only a push carrying neither type nor room_id is sent to the chat route. Every data
            // entry is copied as a string extra either way.
            if (
                !data.containsKey("type") &&
                !data.containsKey("room_id")
            ) {
                putExtra("open_route", "chat")
            }
        }

        // The clock gives each notification a different request code and notification id. For
        // example, 5000000000 % 2147483647 = 705032706. With a shared code, FLAG_UPDATE_CURRENT
        // would rewrite the extras of an earlier pending intent, and notify would replace that
        // notification. Two pushes shown in the same millisecond still collide.
        val requestCode = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        val pending = PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // This channel id must match PushFeature.CHANNEL_ID, which ensureChannel creates above.
        val notification = NotificationCompat
            .Builder(this, "masters_chat_orders")
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // A SecurityException from notify is swallowed, so that push shows nothing.
        try {
            NotificationManagerCompat
                .from(this)
                .notify(requestCode, notification)
        } catch (_: SecurityException) {
        }
    }
}
