package ru.renberio.masters.features.calls

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Управление звуком звонка: режим AudioManager (IN_COMMUNICATION), audio-focus,
 * аудиовыход (ухо/спикер) и рингтон/рингбек/вибрация входящего.
 *
 * Стартуем на ухе при начале разговора ([beginCall]), выходим из режима звонка при
 * завершении ([endCall]), рингтон/вибрация входящего ([startRinging]).
 *
 * Контекст приложения задаётся через [init].
 */
object CallAudio {

    /**
     * Holds the application context, not the caller's, so this singleton never keeps an activity
     * alive. Until init runs, am() is null and most methods return early.
     */
    private var appContext: Context? = null
    private var focusRequest: AudioFocusRequest? = null
    private var inCallMode = false
    private var ringtone: Ringtone? = null
    private var ringback: ToneGenerator? = null
    private var vibrating = false

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    private fun am(): AudioManager? =
        appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    /**
     * Перейти в режим разговора (исходящий или принятый входящий).
     * Стартуем на ухе (разговорном динамике); на спикер пользователь переключит сам.
     */
    fun beginCall() {
        val audio = am() ?: return
        inCallMode = true
        runCatching {
            audio.mode = AudioManager.MODE_IN_COMMUNICATION
            // На Android 12+ сбрасываем ранее зафиксированное устройство связи.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                @Suppress("DEPRECATION")
                audio.clearCommunicationDevice()
            }
            @Suppress("DEPRECATION")
            audio.isSpeakerphoneOn = false   // стартуем на ухе
            // An earlier focus request is abandoned before a new one is built, so calling
            // beginCall twice never leaves the old request held.
            focusRequest?.let { audio.abandonAudioFocusRequest(it) }
            val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                ).build()
            focusRequest = req
            audio.requestAudioFocus(req)
        }
    }

    /**
     * Переключить спикер/ухо во время соединения.
     * Возвращает false, только если переключение завершилось исключением.
     *  • API 31+: [AudioManager.setCommunicationDevice] на динамик, при неудаче —
     *    deprecated [AudioManager.setSpeakerphoneOn];
     *  • ниже: deprecated [AudioManager.setSpeakerphoneOn].
     */
    fun setSpeaker(on: Boolean): Boolean {
        val audio = am() ?: return false
        return try {
            // При включении спикера гарантируем режим разговора.
            if (on) {
                audio.mode = AudioManager.MODE_IN_COMMUNICATION
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (on) {
                    // Динамик через setCommunicationDevice; если не вышло — setSpeakerphoneOn.
                    val speaker = audio.availableCommunicationDevices
                        .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    // Falls back to the deprecated speakerphone flag when no built-in speaker is
                    // listed or the platform rejects it. Both paths report true.
                    if (speaker == null || !audio.setCommunicationDevice(speaker)) {
                        @Suppress("DEPRECATION")
                        audio.isSpeakerphoneOn = true
                    }
                    true
                } else {
                    // Сначала сбрасываем принудительное устройство, потом выключаем спикерфон.
                    @Suppress("DEPRECATION")
                    audio.clearCommunicationDevice()
                    @Suppress("DEPRECATION")
                    audio.isSpeakerphoneOn = false
                    true
                }
            } else {
                @Suppress("DEPRECATION")
                run {
                    audio.isSpeakerphoneOn = on
                    true
                }
            }
        } catch (_: Exception) {
            false
        }
    }

    /** Вернуть обычный режим (звонок окончен). */
    fun endCall() {
        // Ringing stops even when no AudioManager is available, because stopRinging does not need
        // one.
        stopRinging()
        val audio = am() ?: return
        inCallMode = false
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audio.clearCommunicationDevice()
            }
            @Suppress("DEPRECATION")
            audio.isSpeakerphoneOn = false
            audio.mode = AudioManager.MODE_NORMAL
            focusRequest?.let { audio.abandonAudioFocusRequest(it) }
        }
        // Cleared outside runCatching, so a failed abandon still drops the request and the next
        // beginCall builds a fresh one.
        focusRequest = null
    }

    // ---- Рингтон/вибрация входящего ---------------------------------------------------

    /** Рингтон телефона + вибрация для входящего звонка; в беззвучном режиме не включаются. */
    fun startRinging() {
        val ctx = appContext ?: return
        // Any prior ringtone, ringback or vibration is stopped first, so only one alert runs at a
        // time.
        stopRinging()
        // If AudioManager is unavailable, silent is false and ringing proceeds.
        val silent = am()?.ringerMode == AudioManager.RINGER_MODE_SILENT

        if (!silent) {
            runCatching {
                val uri: Uri =
                    RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE)
                        ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ringtone = RingtoneManager.getRingtone(ctx, uri)?.apply {
                    audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                    // Looping is only available on API 28+. Below that the ringtone plays once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
                    play()
                }
            }
        }
        if (!silent) {
            runCatching {
                val v = vibrator(ctx) ?: return@runCatching
                // Паттерн вибро: пауза 0, потом [вибро, пауза] по кругу с индекса 1.
                val pattern = longArrayOf(0, 800, 600, 800, 600)
                // Repeat index 1 skips the initial 0 ms delay on each pass. One cycle is 800 on,
                // 600 off, 800 on, 600 off, which is 2800 ms.
                v.vibrate(VibrationEffect.createWaveform(pattern, 1))
                // Set only after vibrate returns, so stopRinging cancels only a vibration this
                // object started.
                vibrating = true
            }
        }
    }

    /** Рингбэк исходящего звонка («ту-ту», ждём ответа): ToneGenerator.TONE_SUP_RINGTONE. */
    fun startRingback() {
        stopRinging()
        runCatching {
            // Volume 70 is on ToneGenerator's 0–100 scale. The tone plays on the voice-call
            // stream.
            val tg = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70)
            tg.startTone(ToneGenerator.TONE_SUP_RINGTONE)
            ringback = tg
        }
    }

    fun stopRinging() {
        runCatching { ringtone?.stop() }
        ringtone = null
        runCatching {
            ringback?.stopTone()
            ringback?.release()
        }
        ringback = null
        // The flag is cleared before the context check, so it resets even when the context is
        // missing.
        if (vibrating) {
            vibrating = false
            val ctx = appContext ?: return
            runCatching { vibrator(ctx)?.cancel() }
        }
    }

    @Suppress("DEPRECATION")
    private fun vibrator(ctx: Context): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                ?.defaultVibrator
        } else {
            ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
}
