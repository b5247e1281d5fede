/*
 * Detaches the renderer from the video track when the effect is disposed; with a null renderer,
 * disposal does nothing.
 */
package ru.renberio.masters.features.conference

import androidx.compose.runtime.DisposableEffectResult
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack

private class RemoveRendererOnDispose(
    private val renderer: TextureViewRenderer?,
    private val track: VideoTrack,
) : DisposableEffectResult {
    override fun dispose() { renderer?.let { track.removeRenderer(it) } }
}
