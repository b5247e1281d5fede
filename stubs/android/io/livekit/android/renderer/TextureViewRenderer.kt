// Stand-in for LiveKit's video renderer view (io.livekit.android.renderer.TextureViewRenderer): a
// plain TextureView, since no WebRTC frames reach it here.
package io.livekit.android.renderer

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

class TextureViewRenderer(context: Context, attrs: AttributeSet? = null) : TextureView(context, attrs)
