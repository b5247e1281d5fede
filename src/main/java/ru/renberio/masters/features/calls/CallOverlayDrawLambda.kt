/*
 * Adapts drawCallOverlay into a (DrawScope) -> Unit function, fixing its scale, items, start time
 * and text.
 */
package ru.renberio.masters.features.calls

import androidx.compose.ui.graphics.drawscope.DrawScope

internal class CallOverlayDrawLambda(private val scale: Float, private val items: List<TextItem>,
 private val startTime: Long, private val text: String) : Function1<DrawScope, Unit> {
  override fun invoke(drawScope: DrawScope) {
     drawCallOverlay(scale, items, startTime, text, drawScope)
  }
}
