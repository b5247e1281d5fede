// Stand-in for LiveKit's ScreenCaptureParams (io.livekit.android.room.track.screencapture): holds the
// result Intent of the system screen-capture dialog.
package io.livekit.android.room.track.screencapture

import android.content.Intent

class ScreenCaptureParams(val mediaProjectionPermissionResultData: Intent)
