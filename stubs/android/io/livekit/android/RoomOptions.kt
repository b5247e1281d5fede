// Stand-in for LiveKit's RoomOptions (io.livekit.android.RoomOptions): only the options the app sets.
package io.livekit.android

data class RoomOptions(
    val adaptiveStream: Boolean = false,
    val dynacast: Boolean = false,
)
