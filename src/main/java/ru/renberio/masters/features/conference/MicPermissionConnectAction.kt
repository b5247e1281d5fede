package ru.renberio.masters.features.conference

// Permission decided → we can connect now.
private class MicPermissionConnectAction(private val session: ConferenceSession, private val ok: Boolean) {
    /**
     * Connects whether or not permission was granted; ok carries the outcome through.
     */
    suspend fun perform() { session.connect(ok) }
}
