/*
 * Wraps the session's camera toggle as a suspending action for callers.
 */
package ru.renberio.masters.features.conference

private class CameraToggleAction(private val session: ConferenceSession) {
    suspend fun perform() { session.toggleCamera() }
}
