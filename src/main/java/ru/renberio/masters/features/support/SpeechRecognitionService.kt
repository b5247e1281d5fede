/*
 * Wraps the platform speech recognizer to capture one Russian-language utterance and pass its top
 * transcript, or a Russian error message, to callbacks. start builds a fresh recognizer, attaches
 * a listener and begins listening. The listener tears the session down before it calls back.
 * isRecording is Compose state, so observing UI updates when teardown clears it.
 */
package ru.renberio.masters.features.support

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class SpeechRecognitionService(private val context: Context) {
    /**
     * True only after startListening returns without throwing; every teardown resets it.
     */
    var isRecording by mutableStateOf(false)
        private set
    /**
     * The current session; listener callbacks compare against it to drop events from replaced
     * recognizers.
     */
    private var recognizer: SpeechRecognizer? = null

    val isSupported: Boolean
        get() = runCatching { SpeechRecognizer.isRecognitionAvailable(context) }.getOrDefault(false)

    fun start(onResult: (String) -> Unit, onError: (String) -> Unit) {
        // A second start during a session is ignored, keeping the first session's callbacks.
        if (isRecording) return
        if (!isSupported) {
            onError("Голосовой ввод сейчас недоступен")
            return
        }

        // Releases any leftover recognizer so only one session exists.
        teardown()

        val nextRecognizer = try {
            SpeechRecognizer.createSpeechRecognizer(context)
        } catch (_: Exception) {
            onError("Голосовой ввод сейчас недоступен")
            return
        }

        recognizer = nextRecognizer

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ru-RU")
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }

        nextRecognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) = Unit

            override fun onBeginningOfSpeech() = Unit

            override fun onRmsChanged(rmsdB: Float) = Unit

            override fun onBufferReceived(buffer: ByteArray?) = Unit

            override fun onEndOfSpeech() = Unit

            override fun onError(error: Int) {
                // Ignore callbacks from a recognizer that has already been replaced
                if (recognizer != nextRecognizer) return
                // Teardown runs first, so onError may call start again without hitting the
                // isRecording guard.
                teardown()
                onError(
                    when (error) {
                        SpeechRecognizer.ERROR_AUDIO -> "Не удалось начать запись"
                        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                            "Нет доступа к распознаванию речи"
                        else -> "Не удалось распознать речь"
                    }
                )
            }

            override fun onResults(results: Bundle) {
                if (recognizer != nextRecognizer) return
                val transcript = results
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                    .orEmpty()
                teardown()
                // A missing or empty transcript ends the session silently, with neither callback
                // fired.
                if (transcript.isNotEmpty()) {
                    onResult(transcript)
                }
            }

            override fun onPartialResults(partialResults: Bundle?) = Unit

            override fun onEvent(eventType: Int, params: Bundle?) = Unit
        })

        try {
            nextRecognizer.startListening(intent)
            isRecording = true
        } catch (_: Exception) {
            teardown()
            onError("Не удалось начать запись")
        }
    }

    fun stopListening() {
        if (!isRecording) return
        // Only asks capture to end; the listener still receives results and tears down.
        recognizer?.stopListening()
    }

    fun teardown() {
        // Each call is wrapped, so a failing cancel still lets destroy run and state reset.
        recognizer?.runCatching { cancel() }
        recognizer?.runCatching { destroy() }
        recognizer = null
        isRecording = false
    }
}
