/*
 * Shows an assistant "call" as Compose-observable state and speaks its text aloud exactly once.
 * present closes any earlier call, switches audio to communication mode on the speaker, requests
 * transient focus and creates a TTS engine. Speech starts only in speakIfReady, after the engine
 * has initialised and focus has been granted by the system, by the focus listener or by a 2-second
 * fallback. A 3-minute job hangs up on its own. dismiss undoes all of this: it cancels the jobs,
 * shuts down TTS, abandons focus, clears the speaker route and restores the saved audio mode.
 */
package ru.renberio.masters.features.conference

import android.content.Context
import android.os.Build
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.renberio.masters.features.chat.AttachmentMeta
import ru.renberio.masters.features.chat.SpecialCallState
import java.util.Locale

// Состояние входящего «звонка» от ассистента: текст озвучивается через TTS
// в режиме голосовой связи с громкоговорителем.
object AssistantCallState {
    var active by mutableStateOf(false)
        private set
    var text by mutableStateOf("")
        private set
    var buttons by mutableStateOf<List<AttachmentMeta.AssistantButton>>(emptyList())
        private set
    var startedAt by mutableLongStateOf(0L)
        private set

    private var ttsReady = false
    /**
     * Stops a second utterance, because speakIfReady is called from the TTS init callback, the
     * focus listener and the fallback job; present resets it.
     */
    private var spoken = false
    // Сохраняем прежний режим аудио, чтобы вернуть его при завершении звонка.
    private var audio: android.media.AudioManager? = null
    private var previousMode = 0
    private var focusRequest: android.media.AudioFocusRequest? = null
    private var focusGranted = false
    private var fallbackJob: Job? = null
    private var tts: TextToSpeech? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the rest, and Main.immediate moves the
     * TTS and focus callbacks onto the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Страховочное автозавершение звонка через 3 мин.
    private var hangupJob: Job? = null

    fun present(context: Context, orderId: Int, text: String, buttons: List<AttachmentMeta.AssistantButton>) {
        val app = context.applicationContext
        // Closing the old call first releases its TTS, jobs and focus; otherwise startAudio would
        // save MODE_IN_COMMUNICATION as previousMode.
        if (active) dismiss()
        this.orderId = orderId
        this.text = text
        this.buttons = buttons
        startedAt = System.currentTimeMillis()
        active = true
        SpecialCallState.assistantActive = true
        spoken = false
        SpecialCallNotifier.cancel(app, 7703)
        startAudio(app)

        // Озвучиваем текст, когда движок готов (init callback) и получен аудио-фокус;
        // если фокус не пришёл, через 2 с считаем его полученным.
        tts = TextToSpeech(app) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
            if (ttsReady) {
                tts?.language = Locale("ru", "RU")
                // Речь — в режим голосовой связи.
                tts?.setAudioAttributes(
                    android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
            }
            // Runs even when init failed; with ttsReady false, speakIfReady then does nothing.
            scope.launch { speakIfReady() }
        }
        fallbackJob?.cancel()
        // If focus has not arrived after 2000 ms, it is treated as granted, so the text is still
        // spoken.
        fallbackJob = scope.launch {
            delay(2000)
            focusGranted = true
            speakIfReady()
        }
        // Жёсткий таймаут-страховка: через 3 минуты закрываем звонок.
        hangupJob?.cancel()
        hangupJob = scope.launch {
            delay(3 * 60 * 1000L)
            if (active) hangUp()
        }
    }

    /** Перевести аудиомаршрут в режим вызова с громкоговорителем
     * и захватить аудио-фокус. */
    private fun startAudio(context: Context) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? android.media.AudioManager ?: return
        audio = am
        previousMode = am.mode
        // Any exception from setting the mode is swallowed and the call goes on.
        runCatching { am.mode = android.media.AudioManager.MODE_IN_COMMUNICATION }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31+ the built-in speaker is picked from the communication devices; if there
            // is none, the route is left as it is.
            val speaker = am.availableCommunicationDevices
                .firstOrNull { it.type == android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            if (speaker != null) runCatching { am.setCommunicationDevice(speaker) }
        } else {
            @Suppress("DEPRECATION")
            am.isSpeakerphoneOn = true
        }
        val req = android.media.AudioFocusRequest.Builder(
            android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        ).setAudioAttributes(
            android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        ).setOnAudioFocusChangeListener { focus ->
            if (focus == android.media.AudioManager.AUDIOFOCUS_GAIN) {
                // Не потокобезопасно трогать здесь Compose-состояние/TTS — уносим в main.
                scope.launch {
                    focusGranted = true
                    speakIfReady()
                }
            }
        }.build()
        focusRequest = req
        // An immediate grant lets speech start as soon as TTS is ready; otherwise the listener or
        // the fallback sets the flag later.
        focusGranted = am.requestAudioFocus(req) == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    private fun speakIfReady() {
        // Empty text is never spoken, but the call stays active until hangUp or the timeout.
        if (active && !spoken && ttsReady && focusGranted && text.isNotEmpty()) {
            spoken = true
            // QUEUE_FLUSH drops anything already queued before this utterance.
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "assistant")
        }
    }

    fun hangUp() = dismiss()

    /**
     * Set by present and left unchanged by dismiss.
     */
    var orderId by mutableStateOf(0)
        private set

    private fun dismiss() {
        // A second call does nothing, so the timeout firing after a manual hang-up is harmless.
        if (!active) return
        active = false
        SpecialCallState.assistantActive = false
        hangupJob?.cancel()
        fallbackJob?.cancel()
        tts?.stop()
        tts?.shutdown()
        // Clearing the engine turns later tts?. calls from stray callbacks into no-ops.
        tts = null
        ttsReady = false
        // Возвращаем аудиорежим звонка и отпускаем аудио-фокус + канал связи.
        focusGranted = false
        audio?.let { am ->
            focusRequest?.let { am.abandonAudioFocusRequest(it) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching { am.clearCommunicationDevice() }
            } else {
                @Suppress("DEPRECATION")
                am.isSpeakerphoneOn = false
            }
            // The saved mode is restored only after focus and the speaker route are released.
            runCatching { am.mode = previousMode }
        }
        focusRequest = null
        audio = null
    }
}
