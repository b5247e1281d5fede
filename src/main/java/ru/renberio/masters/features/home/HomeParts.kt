/*
 * Small Compose building blocks shared by the home screen: a round avatar, a capsule outline
 * modifier, an unread badge, an animated progress bar, an icon tile and a chevron. They take their
 * colors from the M.c palette and their text styles from mFont. The avatar's default arguments
 * come from MasterContext's profile and initials, so callers can pass only a size.
 */
package ru.renberio.masters.features.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ru.renberio.masters.core.api.ApiConfig
import ru.renberio.masters.core.api.TokenStore
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.ui.design.AvatarGradient
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.mFont

// ── Small reusable pieces.

fun TextStyle.tnum() = copy(fontFeatureSettings = "tnum")   // tabular numerals

/** Round avatar: photo or gradient initials. */
@Composable
fun MyAvatar(
    size: Dp,
    avatarUrl: String? = MasterContext.profile?.avatarUrl,
    id: Int = MasterContext.profile?.id ?: 0,
    initials: String = MasterContext.initials,
) {
    // The circular clip wraps both branches, so the photo, the gradient and the initials are all
    // cut to a circle.
    Box(Modifier.size(size).clip(CircleShape), contentAlignment = Alignment.Center) {
        // A null or empty URL falls through to the initials branch, so no image request is made.
        if (!avatarUrl.isNullOrEmpty()) {
            val context = LocalContext.current
            // The avatar lives on the authed API host, so the request carries the
            // Bearer header; mediaUrl resolves the path returned by the API.
            val request = remember(avatarUrl) {
                // Keyed on avatarUrl, so the request, including the token read below, is built
                // again only when the URL changes.
                ImageRequest.Builder(context)
                    .data(ApiConfig.mediaUrl(avatarUrl))
                    .apply {
                        // The Authorization header is added only when a token is stored; with
                        // none, the request is sent without it.
                        TokenStore.access?.let { addHeader("Authorization", "Bearer $it") }
                    }
                    .crossfade(true)
                    .build()
            }
            // Gradient baseline shows through until the image loads.
            Box(Modifier.fillMaxSize().background(AvatarGradient.brush(id)))
            // The image fills the same box drawn over the gradient, and Crop fills the circle
            // without letterboxing.
            val placeholderModifier = Modifier.fillMaxSize()
            AsyncImage(
                request,
                contentDescription = null,
                modifier = placeholderModifier,
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                Modifier.fillMaxSize().background(AvatarGradient.brush(id)),
                contentAlignment = Alignment.Center,
            ) {
                // The font size is 36% of the diameter: a 40dp avatar gives mFont a size of 14.4.
                Text(initials, style = mFont(size.value * 0.36f, FontWeight.Bold, Color.White))
            }
        }
    }
}

/** Hairline-bordered capsule. */
@Composable
fun Modifier.outlineCapsule(): Modifier {
    val c = M.c
    // Clip, fill and 1dp border all use CircleShape, so the stroke follows the capsule's rounded
    // ends.
    return this.clip(CircleShape)
        .background(c.surface, CircleShape)
        .border(1.dp, c.outline, CircleShape)
}

/** Unread counter bubble; counts above 99 show as "99+". */
@Composable
fun UnreadBadge(count: Int) {
    // The 22dp minimums keep one digit a circle, while the horizontal padding lets "99+" grow the
    // box into a pill.
    Box(
        Modifier.heightIn(min = 22.dp)
            .widthIn(min = 22.dp)
            .clip(CircleShape)
            .background(M.c.accent1)
            .padding(horizontal = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        // 100 shows as "99+". Zero and negative counts are printed as they are.
        Text(
            if (count > 99) "99+" else count.toString(),
            style = mFont(13f, FontWeight.SemiBold, Color.White),
        )
    }
}

/** 6dp progress track. When [animateIn] it springs 0→value on first composition. */
@Composable
fun ProgressTrack(
    progress: Double,
    color: Color = M.c.accent1,
    animateIn: Boolean = true,
) {
    // Out-of-range input is clamped: 1.4 draws full and -0.2 draws empty.
    val target = progress.coerceIn(0.0, 1.0).toFloat()
    // Created once with no key, so later changes to animateIn have no effect. Starting at 0 makes
    // the first effect spring up from empty.
    val fill = remember { Animatable(if (animateIn) 0f else target) }
    // When the target changes, the effect restarts, cancelling any running spring, and animates
    // from the current fill value.
    LaunchedEffect(target) {
        fill.animateTo(target, spring(dampingRatio = 0.9f, stiffness = 80.6f))
    }
    BoxWithConstraints(Modifier.fillMaxWidth().height(6.dp).clip(CircleShape).background(M.c.field)) {
        // The fill width is the track width times the animated fraction: a 300dp track at 0.5
        // draws 150dp.
        Box(
            Modifier.fillMaxHeight().width(maxWidth * fill.value).clip(CircleShape).background(color),
        )
    }
}

/** Small colored tile with a white glyph. */
@Composable
fun IconTile(icon: String, bg: Color, size: Dp = 20.dp) {
    // The tile is always 36dp. Only the glyph size varies, 20dp by default.
    Box(
        Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(bg),
        contentAlignment = Alignment.Center,
    ) { MIcon(icon, size, Color.White, strokeWidth = 2.2f) }
}

/** Row affordance chevron. */
@Composable
fun Chevron() {
    // Drawn at 60% of the secondary text color so it stays fainter than row text.
    MIcon("chev", 16.dp, M.c.textSecondary.copy(alpha = 0.6f), strokeWidth = 2.6f)
}
