package ru.renberio.masters.features.conference

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlinx.serialization.builtins.ListSerializer
import ru.renberio.masters.MainActivity
import ru.renberio.masters.R
import ru.renberio.masters.core.api.Api
import ru.renberio.masters.features.chat.AttachmentMeta
import ru.renberio.masters.features.chat.MasterConferences
import ru.renberio.masters.features.push.PushFeature

/**
 * Уведомления «особых звонков»: начавшаяся конференция и звонок ассистента.
 * Тап по уведомлению открывает MainActivity, которая отдаёт intent в [handleIntent]:
 * конференция — вход (обложка конференции), ассистент — оверлей звонка.
 */
object SpecialCallNotifier {
    private const val EXTRA_KIND = "special_call"
    private const val CONFERENCE_NOTIFICATION = 7702
    private const val ASSISTANT_NOTIFICATION = 7703

    fun showConference(context: Context, conferenceId: Int, title: String?, host: String?) {
        val text = listOfNotNull(title?.takeIf { it.isNotEmpty() }, host?.takeIf { it.isNotEmpty() }?.let { "пригласил $it" })
            .joinToString(" · ")
        val intent = Intent(context, MainActivity::class.java)
            .putExtra(EXTRA_KIND, "conference")
            .putExtra("conference_id", conferenceId)
        notify(context, CONFERENCE_NOTIFICATION, "Конференция началась", text.ifEmpty { "Нажмите, чтобы войти" }, intent)
    }

    fun showAssistant(context: Context, orderId: Int, text: String?, buttons: String?) {
        val intent = Intent(context, MainActivity::class.java)
            .putExtra(EXTRA_KIND, "assistant")
            .putExtra("order_id", orderId)
            .putExtra("text", text.orEmpty())
            .putExtra("buttons", buttons.orEmpty())
        notify(context, ASSISTANT_NOTIFICATION, "Звонок ассистента", text.orEmpty(), intent)
    }

    fun cancel(context: Context, id: Int) {
        NotificationManagerCompat.from(context).cancel(id)
    }

    /** true — intent от уведомления особого звонка, и он обработан здесь. */
    fun handleIntent(activity: Activity, intent: Intent): Boolean {
        when (intent.getStringExtra(EXTRA_KIND)) {
            "conference" -> {
                cancel(activity, CONFERENCE_NOTIFICATION)
                MasterConferences.join(intent.getIntExtra("conference_id", 0))
            }
            "assistant" -> {
                // A malformed button list still shows the call, with only the hang-up button.
                val buttons = runCatching {
                    Api.json.decodeFromString(
                        ListSerializer(AttachmentMeta.AssistantButton.serializer()),
                        intent.getStringExtra("buttons").orEmpty(),
                    )
                }.getOrDefault(emptyList())
                AssistantCallState.present(
                    activity,
                    intent.getIntExtra("order_id", 0),
                    intent.getStringExtra("text").orEmpty(),
                    buttons,
                )
            }
            else -> return false
        }
        return true
    }

    private fun notify(context: Context, id: Int, title: String, text: String, intent: Intent) {
        PushFeature.ensureChannel(context)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val pending = PendingIntent.getActivity(
            context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, PushFeature.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Without the notification permission the push is dropped, like the other pushes.
        try {
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (_: SecurityException) {
        }
    }
}
