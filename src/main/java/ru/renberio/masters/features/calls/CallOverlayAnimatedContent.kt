/*
 * Shows the call screen in a full-size container that the user can drag down to minimize the call.
 * The shared dragY value moves the container through the offset modifier and is updated on every
 * drag. When a drag ends, the distance plus a quarter of the fling velocity decides between
 * minimizing and springing back to zero. When canMinimize is true, a pill button at the top left
 * also minimizes straight away.
 */
package ru.renberio.masters.features.calls

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.renberio.masters.core.ui.design.MIconWord
import ru.renberio.masters.core.ui.design.pressable

internal class CallOverlayAnimatedContent(private val dragY: Animatable<Float, AnimationVector1D>,
 private val scope: CoroutineScope, private val canMinimize: Boolean, private val density: Density,
 private val onMinimizeOverride: () -> Unit, private val minimizedState: MutableState<Boolean>,
 private val viewState: CallViewState, private val actions: CallActions) {
  @Composable
  fun invoke(visibilityScope: AnimatedVisibilityScope) {
     Box(modifier = Modifier
         .fillMaxSize()
         .offset { IntOffset(0, dragY.value.roundToInt()) }
         .draggable(state = rememberDraggableState { delta ->
        scope.launch { dragY.snapTo((dragY.value + delta).coerceAtLeast(0f)) }
      }, orientation = Orientation.Vertical, enabled = canMinimize,
              onDragStopped = { velocity ->
          val current = with(density) { dragY.value.toDp() }
          val projected = current + with(density) { velocity.toDp() } * 0.25f
          if (current > 120.dp || projected > 320.dp) {
            setMinimized(onMinimizeOverride, scope, dragY, minimizedState, true)
          } else {
            // A short or slow drag springs back to zero offset.
            dragY.animateTo(0f, iosSpring(0.32f))
          }
        }), contentAlignment = Alignment.TopStart) {
      CallScreen(viewState, actions)
      // The button only exists when the draggable is enabled, so both ways to minimize share one
      // switch.
      if (canMinimize) {
        Box(modifier = Modifier
            .statusBarsPadding()
            .padding(start = 16.dp, top = 6.dp)
            .height(42.dp)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.12f), CircleShape)
            .semantics { this.contentDescription = "Свернуть звонок" }
            .pressable(scaleDown = 1.0f, dim = 0.3f, onClick = {
          setMinimized(onMinimizeOverride, scope, dragY, minimizedState, true)
        }).padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
          MIconWord("chevDown", "Свернуть", 18.dp, Color.White, 2.8f)
        }
      }
    }
  }
}
