package ru.renberio.masters.features.conference

// Camera permission result → toggle the camera.
private class CameraPermissionAction(private val session: ConferenceSession) {
    /**
     * Unlike the mic path, no grant flag reaches the session here.
     */
    suspend fun perform() { session.toggleCamera() }
}
