/*
 * Keeps the app in the foreground with an ongoing low-importance notification while a shift is
 * open, and removes it on request. The companion's start sends a plain intent through
 * ContextCompat.startForegroundService, and onStartCommand creates the channel if needed, builds
 * the notification and promotes the service. stop sends an ACTION_STOP intent to the same
 * onStartCommand, which ends the service instead. Both companion calls swallow every exception, so
 * callers get no failure signal.
 */
package ru.renberio.masters.features.home

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import ru.renberio.masters.MainActivity
import ru.renberio.masters.R

/**
 * Foreground-сервис смены с постоянным уведомлением типа location.
 * Запускается и останавливается через [start] / [stop].
 */
class ShiftLocationService : Service() {
    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // команда остановки из [stop]: убираем уведомление и завершаем сервис
        if (intent?.action == ACTION_STOP) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // getNotificationChannel needs API 26. The channel is created only when it is missing, so
        // later edits to its name or importance do not reach channels that already exist.
        val nm = getSystemService(NotificationManager::class.java)!!
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Смена", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Показывается, пока открыта смена"
                    setShowBadge(false)
                }
            )
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, each start replaces any earlier
        // PendingIntent for MainActivity.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notif = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle("Смена открыта")
            .setContentText("Диспетчер видит, где вы, чтобы предлагать ближайшие заказы")
            .setOngoing(true)
            .setContentIntent(open)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // если перейти в foreground не удалось (нет разрешений, запрещён фоновый старт) —
        // сервис просто останавливается
        try {
            // The location type constant exists only from Android 10 (Q), so older versions pass
            // 0.
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            else 0
            ServiceCompat.startForeground(this, ID, notif, type)
        } catch (_: Throwable) {
            stopSelf()
        }
        // After the system kills the service, it recreates it with a null intent. A null action is
        // not ACTION_STOP, so the notification is posted again.
        return START_STICKY
    }

    companion object {
        private const val CHANNEL = "masters_shift"
        /**
         * A fixed ID means repeated starts update one notification rather than adding new ones.
         */
        private const val ID = 4207
        private const val ACTION_STOP = "stop"
        fun start(ctx: Context) {
            try {
                ContextCompat.startForegroundService(ctx, Intent(ctx, ShiftLocationService::class.java))
            } catch (_: Throwable) {}
        }
        fun stop(ctx: Context) {
            try {
                ctx.startService(Intent(ctx, ShiftLocationService::class.java).setAction(ACTION_STOP))
            } catch (_: Throwable) {}
        }
    }
}
