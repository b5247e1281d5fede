package ru.renberio.masters.features.conference

import androidx.activity.result.ActivityResult

// Result of the system screen-capture dialog.
private class ScreenCaptureAction(private val session: ConferenceSession, private val result: ActivityResult) {
    /**
     * Always turns sharing on; result.data may be null when the dialog returns no intent.
     */
    suspend fun perform() { session.setScreen(true, result.data) }
}
