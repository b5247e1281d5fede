/*
 * Suspending action that connects the session, always passing true to connect.
 */
package ru.renberio.masters.features.conference

private class SessionConnectAction(private val session: ConferenceSession) {
    suspend fun perform() { session.connect(true) }
}
