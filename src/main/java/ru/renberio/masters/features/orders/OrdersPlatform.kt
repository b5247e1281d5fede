/*
 * Platform glue for the orders feature: a host that lends an Activity-bound location-permission
 * launcher to LocationService, a gallery photo reader, token-authenticated image loading, haptic
 * feedback helpers and small drawn indicators. The permission bridge turns the launcher's callback
 * into a suspending call: the requester stores a CompletableDeferred in a shared one-slot array,
 * launches, and awaits until the result callback completes it. The requester exists only while
 * LocationPermissionHost is composed and is cleared on dispose. AuthImage shows IosSpinner while
 * loading and IosCameraGlyph on error.
 */
package ru.renberio.masters.features.orders

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.renberio.masters.core.api.ApiConfig
import ru.renberio.masters.core.api.TokenStore
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.features.chat.compressedJpegData
import kotlin.math.cos
import kotlin.math.sin

/**
 * Монтирует launcher разрешений геолокации (нужен Activity) и регистрирует его
 * в [LocationService] как запросчик разрешений.
 */
@Composable
fun LocationPermissionHost() {
    val context = LocalContext.current
    // One-slot array remembered across recompositions, shared by the launcher callback and the
    // requester lambda to hand over the pending deferred.
    val pending = remember { arrayOfNulls<CompletableDeferred<Boolean>>(1) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        pending[0]?.complete(result.values.any { it })
        pending[0] = null
    }
    // Runs after every successful composition, passing the current context to LocationService each
    // time.
    SideEffect { LocationService.attach(context) }
    // Keyed on launcher, so the requester is re-registered if the launcher instance changes and
    // removed when the host leaves composition.
    DisposableEffect(launcher) {
        LocationService.setRequester {
            val deferred = CompletableDeferred<Boolean>()
            pending[0] = deferred
            // If launch throws, the deferred is completed with false so the await below cannot
            // hang waiting for a callback that never comes.
            runCatching {
                launcher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            }.onFailure { deferred.complete(false) }
            // Suspends the calling coroutine until the permission result callback completes the
            // deferred.
            deferred.await()
        }
        onDispose { LocationService.setRequester(null) }
    }
}

/** Читает фото из галереи и сжимает его в JPEG; при сбое чтения возвращает null. */
internal suspend fun readPickedPhoto(context: Context, uri: Uri, filename: String): PickedMedia? =
    withContext(Dispatchers.IO) {
        // Any exception while opening or reading, or a null stream, turns into null; the whole
        // file is read into memory before compression.
        val raw = runCatching {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull() ?: return@withContext null
        // MIME type is always image/jpeg, whatever format the picked file had.
        PickedMedia(filename, "image/jpeg", compressedJpegData(raw))
    }

/**
 * Картинка из защищённого Bearer-токеном медиа-эндпоинта: токен добавляется
 * в заголовок Authorization вручную.
 */
@Composable
internal fun AuthImage(path: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The token is read once, when the request is built; with no token the request goes out
    // without an Authorization header. Decoding is capped at 1600 px and the crossfade lasts 250
    // ms.
    val request = ImageRequest.Builder(context)
        .data(ApiConfig.mediaUrl(path))
        .apply { TokenStore.access?.let { addHeader("Authorization", "Bearer $it") } }
        .size(1600)
        .crossfade(250)
        .build()
    SubcomposeAsyncImage(
        model = request,
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Crop,
        loading = { IosSpinner() },
        error = { IosCameraGlyph(size = 26.dp) },
    )
}

/**
 * Haptic feedback на результат действия. Используем системную
 * `performHapticFeedback` с константами, появившимися в API 30 — на старых
 * API fallback на generic `LONG_PRESS`.
 */
internal fun View.notifySuccess() {
    // CONFIRM exists only from API 30, so older devices get LONG_PRESS.
    performHapticFeedback(
        if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM
        else HapticFeedbackConstants.LONG_PRESS
    )
}

/**
 * Warning counterpart: REJECT on API 30 and up, LONG_PRESS below.
 */
internal fun View.notifyWarning() {
    performHapticFeedback(
        if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.REJECT
        else HapticFeedbackConstants.LONG_PRESS
    )
}

/**
 * iOS-like спиннер: 8 «спиц» веером по радиусу, одна светлая, остальные
 * блёклыми.
 *
 * Анимация бесконечная, дискретная по 45° (8 кадров).
 */
@Composable
internal fun IosSpinner(
    diameter: Dp = 20.dp,
    color: Color = M.c.textSecondary,
) {
    val transition = rememberInfiniteTransition(label = "spin")
    // step rises linearly from 0 to 8 every 800 ms; truncating it gives whole values 0 to 7, each
    // held for 100 ms.
    val step by transition.animateFloat(
        initialValue = 0f,
        targetValue = 8f,
        animationSpec = infiniteRepeatable(
            animation = tween(800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "step",
    )
    // E.g. step 3.6 becomes 3, so 135°; the whole canvas is rotated, moving the bright spoke one
    // slot every frame.
    val angleDeg = (step.toInt() * 45).toFloat()
    Canvas(
        modifier = Modifier
            .size(diameter)
            .rotate(angleDeg),
    ) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // Spokes run from 24% to 46% of the smaller side, with a stroke width of 9%.
        val rInner = size.minDimension * 0.24f
        val rOuter = size.minDimension * 0.46f
        val strokeWidth = size.minDimension * 0.09f
        for (i in 0 until 8) {
            // The -90° offset puts spoke 0 at the top; with y pointing down, increasing i moves
            // clockwise.
            val rad = Math.toRadians((i * 45 - 90).toDouble())
            // i=1 gives 0.25+0.75·7/8 ≈ 0.91 and i=7 gives ≈ 0.34; i=0 would give 0.25, but the
            // next line forces it to 1.
            val alpha = 0.25f + 0.75f * ((8 - i) % 8) / 8f
            val spokeColor = color.copy(alpha = if (i == 0) 1f else alpha)
            drawLine(
                color = spokeColor,
                start = Offset(
                    cx + (cos(rad) * rInner).toFloat(),
                    cy + (sin(rad) * rInner).toFloat(),
                ),
                end = Offset(
                    cx + (cos(rad) * rOuter).toFloat(),
                    cy + (sin(rad) * rOuter).toFloat(),
                ),
                strokeWidth = strokeWidth,
                cap = StrokeCap.Round,
            )
        }
    }
}

/** Значок камеры на месте картинки, которая не загрузилась. */
@Composable
internal fun IosCameraGlyph(size: Dp = 22.dp, color: Color = M.c.textSecondary) = MIcon("camera", size, color)

/** Вариант стиля с табличными цифрами (tnum). */
fun TextStyle.mono(): TextStyle = copy(fontFeatureSettings = "tnum")
