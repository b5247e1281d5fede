/*
 * Wraps the session's microphone toggle as a suspending action for callers.
 */
package ru.renberio.masters.features.conference

private class MicToggleAction(private val session: ConferenceSession) {
    suspend fun perform() { session.toggleMic() }
}
