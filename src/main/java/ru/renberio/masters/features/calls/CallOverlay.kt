/*
 * Renders the call from CallEngine's Compose state. Each recomposition builds a CallViewState and
 * shows either the full CallScreen or, when minimised, a Canvas bar drawn by drawCallOverlay. Taps
 * reach the engine through a CallActions value, here CallActions.Engine. The overlay also installs
 * two hosts tied to its lifetime: one lends CallEngine a way to ask for the microphone, and the
 * other feeds the launch intent and new activity intents to IncomingCallBridge. The minimised flag
 * is local state that resets whenever the engine returns to IDLE.
 */
package ru.renberio.masters.features.calls

import android.content.Intent
import android.graphics.Paint
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.util.Consumer
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.renberio.masters.core.ui.design.AvatarGradient
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.core.ui.design.pressable

/**
 * Окно звонка поверх оболочки: полноэкранный [CallScreen], пока идёт звонок;
 * свайп вниз или «⌄» сворачивает его в зелёную полоску сверху (входящий не
 * сворачивается). Здесь же — запрос микрофона для [CallEngine], «Ответить» из
 * уведомления и учёт видимости UI для [CallsFeature].
 */
@Composable
fun CallOverlay(onMinimize: () -> Unit = {}) {
    CallsFeature.TrackVisibility()
    MicPermissionHost()
    AcceptIntentHost()

    val engine = CallEngine
    val status = engine.status
    val error = engine.errorMessage
    // Keyed on the text, so each new message toasts once; the same text twice in a row does not
    // toast again unless it was cleared in between.
    LaunchedEffect(error) { if (error != null) MasterToast.show(error, ok = false) }

    val minimizedState = remember { mutableStateOf(false) }
    // Each call opens full screen.
    LaunchedEffect(status == CallStatus.IDLE) { if (status == CallStatus.IDLE) minimizedState.value = false }
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val dragY = remember { Animatable(0f) }
    // An incoming call cannot be minimised, so its answer buttons stay on screen.
    val canMinimize = status != CallStatus.INCOMING && status != CallStatus.IDLE
    // A flag left true from an earlier state is ignored while minimising is not allowed.
    val minimized = minimizedState.value && canMinimize
    val viewState = CallViewState(status, engine.peer?.name.orEmpty(), engine.duration, engine.isMuted, engine.isSpeakerOn, error)

    // Back minimises the open screen instead of leaving it. When the call is minimised, or is
    // incoming, back goes to the next handler.
    BackHandler(enabled = canMinimize && !minimized) {
        setMinimized(onMinimize, scope, dragY, minimizedState, true)
    }
    // Enter uses iosSpring(0.4f): damping 1 and stiffness (2π/0.4)² ≈ 247. Exit uses 0.32, giving
    // ≈ 385, so closing is quicker. The slide offset is the full content height, coming from
    // below.
    AnimatedVisibility(
        visible = status != CallStatus.IDLE && !minimized,
        enter = slideInVertically(iosSpring(0.4f)) { it } + fadeIn(),
        exit = slideOutVertically(iosSpring(0.32f)) { it } + fadeOut(),
    ) {
        CallOverlayAnimatedContent(dragY, scope, canMinimize, density, onMinimize, minimizedState, viewState, CallActions.Engine)
            .invoke(this)
    }
    // The bar stands in for the screen; tapping it expands the screen and resets the drag offset.
    if (minimized) {
        MinimizedCallBar(viewState) { setMinimized(onMinimize, scope, dragY, minimizedState, false) }
    }
}

/** Что показывает окно звонка. */
data class CallViewState(
    val status: CallStatus,
    val peerName: String,
    val duration: Int,
    val muted: Boolean,
    val speaker: Boolean,
    val error: String? = null,
) {
    /**
     * Minutes are not padded and never roll into hours: 125 gives 2:05 and 3725 gives 62:05.
     * Locale.US keeps the seconds in ASCII digits.
     */
    val statusText: String
        get() = when (status) {
            CallStatus.INCOMING -> "Входящий звонок"
            CallStatus.OUTGOING -> "Вызов…"
            CallStatus.CONNECTING -> "Соединение…"
            CallStatus.IN_CALL -> "${duration / 60}:" + String.format(Locale.US, "%02d", duration % 60)
            CallStatus.IDLE -> error ?: "Звонок завершён"
        }
}

/** Полноэкранный экран звонка: собеседник, статус/таймер и кнопки. */
@Composable
fun CallScreen(state: CallViewState, actions: CallActions) {
    Box(Modifier.fillMaxSize().background(CallPalette.bg)) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(84.dp))
            // Takes the first letters of the first two space-separated words, so "ab cd ef" gives
            // AC. A double space yields an empty word, so "ab  cd" gives A; an empty name gives ?.
            val initials = state.peerName.split(" ").take(2).mapNotNull { it.firstOrNull() }
                .joinToString("").uppercase().ifEmpty { "?" }
            // Seeded by the name's hash, so the same name passes the same seed each time.
            Box(
                Modifier.size(112.dp).clip(CircleShape).background(AvatarGradient.brush(state.peerName.hashCode())),
                contentAlignment = Alignment.Center,
            ) {
                Text(initials, style = mFont(40f, FontWeight.SemiBold, Color.White))
            }
            Spacer(Modifier.height(20.dp))
            Text(
                state.peerName.ifBlank { "Собеседник" },
                modifier = Modifier.padding(horizontal = 24.dp),
                style = mFont(28f, FontWeight.SemiBold, Color.White),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            // tnum asks for tabular figures so the ticking timer keeps its width.
            Text(state.statusText, style = mFont(16f, color = CallPalette.muted).copy(fontFeatureSettings = "tnum"))
            Spacer(Modifier.weight(1f))
            Row(
                Modifier.fillMaxWidth().padding(bottom = 48.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // Only an incoming call offers accept and reject; every other state shows mute,
                // hang up and speaker.
                if (state.status == CallStatus.INCOMING) {
                    CallButton("phoneOff", "Отклонить", CallPalette.red, actions::reject)
                    CallButton("phone", "Принять", CallPalette.green, actions::accept)
                } else {
                    CallButton(if (state.muted) "micOff" else "mic", if (state.muted) "Микрофон выкл." else "Микрофон",
                        if (state.muted) Color.White.copy(alpha = 0.32f) else CallPalette.surface, actions::toggleMute)
                    CallButton("phoneOff", "Завершить", CallPalette.red, actions::hangUp)
                    CallButton(if (state.speaker) "volume" else "volumeOff", "Динамик",
                        if (state.speaker) Color.White.copy(alpha = 0.32f) else CallPalette.surface, actions::toggleSpeaker)
                }
            }
        }
    }
}

/**
 * A 68 dp round button with its label underneath; the label is also set as the content
 * description, so screen readers announce it.
 */
@Composable
private fun CallButton(icon: String, label: String, bg: Color, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(
            Modifier.size(68.dp).clip(CircleShape).background(bg)
                .semantics { contentDescription = label }
                .pressable(scaleDown = 0.92f, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            CallGlyph(icon, 28.dp, Color.White, 2.2f)
        }
        Text(label, style = mFont(13f, color = CallPalette.muted))
    }
}

/** Иконка окна звонка (заглушка-фигура из набора M-кита). */
@Composable
fun CallGlyph(name: String, size: Dp, tint: Color, stroke: Float = 2f) {
    MIcon(name, size, tint, stroke)
}

/** Пружина «как в iOS» с откликом [response] секунд, без отскока. */
fun <T> iosSpring(response: Float): SpringSpec<T> =
    spring(dampingRatio = 1f, stiffness = ((2 * PI / response) * (2 * PI / response)).toFloat())

/** Свернуть/развернуть окно; при развороте экран возвращается на место. */
internal fun setMinimized(
    onMinimizeOverride: () -> Unit,
    scope: CoroutineScope,
    dragY: Animatable<Float, AnimationVector1D>,
    minimizedState: MutableState<Boolean>,
    minimized: Boolean,
) {
    // Minimising hands off to the caller's callback. Expanding snaps the drag offset back to 0 so
    // the screen is not left half dragged.
    minimizedState.value = minimized
    if (minimized) onMinimizeOverride() else scope.launch { dragY.snapTo(0f) }
}

/** Строка текста полоски свёрнутого звонка: левый край [x], базовая линия [baseline], кегль [sizePx]. */
class TextItem(val text: String, val x: Float, val baseline: Float, val sizePx: Float)

/**
 * Полоска свёрнутого звонка: зелёная подложка (пульс [scale]), мигающая точка
 * (период 1.2 с от [startTime]), строки [items] слева и [text] (статус/таймер) справа.
 */
internal fun drawCallOverlay(scale: Float, items: List<TextItem>, startTime: Long, text: String, drawScope: DrawScope) {
    with(drawScope) {
        // scale pivots on the centre by default, so the pulse grows the bar evenly on all sides.
        scale(scale) {
            val h = size.height
            drawRoundRect(CallPalette.green, cornerRadius = CornerRadius(h / 2, h / 2))
            // The phase runs from 0 to 1 every 1.2 s, and alpha is 1 at the ends and 0.4 in the
            // middle. At 300 ms the phase is 0.25, giving alpha 0.4 + 0.6 × 0.5 = 0.7.
            val phase = ((System.currentTimeMillis() - startTime) % 1200L) / 1200f
            drawCircle(Color.White.copy(alpha = 0.4f + 0.6f * abs(1f - 2f * phase)), h * 0.12f, Offset(h * 0.5f, h / 2))
            val canvas = drawContext.canvas.nativeCanvas
            // A new Paint is made on each draw. The items are drawn before textAlign switches to
            // RIGHT, so they stay left aligned.
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.White.toArgb() }
            items.forEach {
                paint.textSize = it.sizePx
                paint.isFakeBoldText = true
                canvas.drawText(it.text, it.x, it.baseline, paint)
            }
            paint.textSize = h * 0.34f
            paint.isFakeBoldText = false
            paint.textAlign = Paint.Align.RIGHT
            // The right edge sits h/2 in from the bar's end. Adding 0.35 of the text size to the
            // midline puts the text roughly centred vertically.
            canvas.drawText(text, size.width - h * 0.5f, h / 2 + paint.textSize * 0.35f, paint)
        }
    }
}

@Composable
private fun MinimizedCallBar(state: CallViewState, onOpen: () -> Unit) {
    // Scale runs from 1 to 1.03 and back every 900 ms. Reading pulse.value here makes the bar
    // recompose as the pulse moves, and the dot's blink is recomputed only when the bar is drawn
    // again.
    val pulse = rememberInfiniteTransition(label = "call-bar")
        .animateFloat(1f, 1.03f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "scale")
    // Remembered once, so the blink phase keeps running across recompositions rather than
    // restarting.
    val startTime = remember { System.currentTimeMillis() }
    val density = LocalDensity.current
    val items = with(density) {
        // The name starts 40 dp from the left, clear of the dot, whose right edge is at 22 + 5.28
        // = 27.28 dp in the 44 dp bar; the baseline is at 27 dp.
        listOf(TextItem(state.peerName.ifBlank { "Звонок" }, 40.dp.toPx(), 27.dp.toPx(), 15.dp.toPx()))
    }
    Canvas(
        Modifier
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .fillMaxWidth()
            .height(44.dp)
            .semantics { contentDescription = "Вернуться к звонку" }
            .pressable(onClick = onOpen),
        onDraw = CallOverlayDrawLambda(pulse.value, items, startTime, state.statusText),
    )
}

/** Ставит [CallEngine.micPermissionRequester] на время жизни окна. */
@Composable
private fun MicPermissionHost() {
    // A one-slot array gives the launcher callback and the requester a shared place for the
    // pending result, and it survives recomposition. The callback completes the result, then
    // empties the slot.
    val holder = remember { arrayOfNulls<CompletableDeferred<Boolean>>(1) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        holder[0]?.complete(granted)
        holder[0] = null
    }
    DisposableEffect(launcher) {
        val requester: suspend () -> Boolean = { requestMicPermission(holder, this, launcher) }
        CallEngine.micPermissionRequester = requester
        MicPermissionDisposable(requester)
    }
}

/** «Ответить» из уведомления: интент запуска и новые интенты активити. */
@Composable
private fun AcceptIntentHost() {
    // Anything other than a ComponentActivity gives null, and then no intent is read and no
    // listener is added.
    val activity = LocalActivity.current as? ComponentActivity
    DisposableEffect(activity) {
        // The launch intent is handed over once per activity value, and each later intent goes
        // through the listener.
        activity?.intent?.let { IncomingCallBridge.handleIntent(it) }
        val listener = Consumer<Intent> { IncomingCallBridge.handleIntent(it) }
        activity?.addOnNewIntentListener(listener)
        // The listener is removed with the effect, so a replaced activity does not keep feeding
        // IncomingCallBridge.
        onDispose { activity?.removeOnNewIntentListener(listener) }
    }
}
