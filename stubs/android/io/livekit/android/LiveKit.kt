// Stand-in for LiveKit's Android SDK entry point (io.livekit.android.LiveKit): a LiveKit room needs a
// LiveKit server and native WebRTC, which can't be had here. Only the members the app calls.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context, options: RoomOptions = RoomOptions()): Room = Room(appContext, options)
}
