package ru.renberio.masters.features.conference

import android.app.Activity
import androidx.activity.result.ActivityResult

// Result of the system screen-capture dialog.
private class ScreenCaptureAction(private val session: ConferenceSession, private val result: ActivityResult) {
    /**
     * Turns sharing on only when the dialog was accepted and returned an intent.
     */
    suspend fun perform() { if (result.resultCode == Activity.RESULT_OK && result.data != null) session.setScreen(true, result.data) }
}
