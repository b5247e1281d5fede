/*
 * Defines the light and dark palettes, the Inter font family and a text-style helper, and the root
 * theme composable that ties them together. MTheme turns the appearance string into a dark or
 * light flag and picks DarkM or LightM. It maps that palette's fields onto a Material 3 color
 * scheme, provides the palette through LocalM, and wraps content in MaterialTheme with Inter-based
 * typography. Components can read the custom colours through LocalM and the standard roles through
 * MaterialTheme. hex turns a 0xRRGGBB Long plus alpha into a Color, and mFont builds TextStyles
 * whose letter spacing tightens in proportion to size.
 */
package ru.renberio.masters.core.ui.design

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import ru.renberio.masters.R

/**
 * Light palette; hex reads only the low 24 bits for colour, so the alpha comes solely from the
 * second argument, defaulting to fully opaque.
 */
val LightM = MColors(
    dark = false,
    statusNew = hex(0xFF9500),
    statusDiag = hex(0xAF52DE),     statusDone = hex(0x34C759),
    statusCancel = hex(0xFF3B30),bgBase = hex(0xEFEFF4),
    textPrimary = hex(0x000000), glassFill = hex(0xFFFFFF),
    glassBorder = hex(0x3C3C43, 0.26f),
    separator = hex(0x3C3C43, 0.18f),
    field = hex(0x767680, 0.12f),
    segmentThumb = hex(0xFFFFFF),       bubbleIn = hex(0xFFFFFF),
    bubbleOut = hex(0xEEFFDE),
    bubbleOutMeta = hex(0x4FA45A),    bubbleInMeta = hex(0xA1AAB3),
    quoteOut = hex(0x4FA45A),  chatBg = hex(0xE4EDE7),
    chatPattern = hex(0x466E50, 0.10f),
    chatOverlay = hex(0x000000, 0.22f),sheetBg = hex(0xEFEFF4),
    tabbarBg = hex(0xF7F7F7, 0.9f)
)

/**
 * Dark palette. It fills the same fields as LightM, with dark set to true.
 */
val DarkM = MColors(
    dark = true,
    statusNew = hex(0xFF9F0A),
    statusDiag = hex(0xBF5AF2),     statusDone = hex(0x30D158),
    statusCancel = hex(0xFF453A),bgBase = hex(0x000000),
    textPrimary = hex(0xFFFFFF), glassFill = hex(0x1C1C1E),
    glassBorder = hex(0xFFFFFF, 0.20f),
    separator = hex(0x545458, 0.60f),
    field = hex(0x767680, 0.24f),
    segmentThumb = hex(0x636366),       bubbleIn = hex(0x212121),
    bubbleOut = hex(0x2B5278),
    bubbleOutMeta = hex(0x70A2D3),    bubbleInMeta = hex(0x6D7883),
    quoteOut = hex(0x8BC1F0),  chatBg = hex(0x0F0F0F),
    chatPattern = hex(0xFFFFFF, 0.035f),
    chatOverlay = hex(0xFFFFFF, 0.12f),sheetBg = hex(0x000000),
    tabbarBg = hex(0x1C1C1E, 0.9f)
)

/**
 * Outside any MTheme, reads of LocalM get LightM. Because it is static, changing the provided
 * palette recomposes the whole provided subtree rather than only the readers.
 */
val LocalM: ProvidableCompositionLocal<MColors> = staticCompositionLocalOf { LightM }

// ─── Шрифт Inter ───
val InterFamily = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold),
    Font(R.font.inter_extrabold, FontWeight.ExtraBold),
    Font(R.font.inter_extrabold, FontWeight.Black)
)

/** Цвет из 0xRRGGBB с заданной прозрачностью. */
fun hex(rgb: Long, alpha: Float = 1f): Color = Color(
    red = ((rgb shr 16) and 0xFF) / 255f,
    green = ((rgb shr 8) and 0xFF) / 255f,
    blue = (rgb and 0xFF) / 255f,
    alpha = alpha
)

/** Шрифт M-кита: Inter + adjust-letter-spacing (-0.015·size). */
fun mFont(size: Float, weight: FontWeight = FontWeight.Normal, color: Color = Color.Unspecified): TextStyle =
    TextStyle(
        fontFamily = InterFamily,
        fontSize = size.sp,
        fontWeight = weight,
        letterSpacing = (-0.015f * size).sp,
        lineHeight = TextUnit.Unspecified,
        color = color
    )

/**
 * Корневая M-тема. appearance = "system" | "light" | "dark".
 */
@Composable
fun MTheme(appearance: String = "system", content: @Composable () -> Unit) {
    // Only the exact strings "dark" and "light" force a mode; "system", mixed case such as "Dark",
    // or any other value follows isSystemInDarkTheme.
    val dark = when (appearance) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    // Both scheme branches map the same fields. They differ only in the dark or light defaults
    // that Material fills in for unmapped roles such as secondary and tertiary.
    val m = if (dark) DarkM else LightM
    val scheme = if (dark) darkColorScheme(
        primary = m.accent1, background = m.bgBase, surface = m.surface,
        onBackground = m.textPrimary, onSurface = m.textPrimary, error = m.statusCancel
    ) else lightColorScheme(
        primary = m.accent1, background = m.bgBase, surface = m.surface,
        onBackground = m.textPrimary, onSurface = m.textPrimary, error = m.statusCancel
    )
    // The palette is provided outside MaterialTheme, so content sees both the custom palette and
    // the Material roles built from the same palette.
    CompositionLocalProvider(LocalM provides m) {
        // The copy starts from MaterialTheme.typography as read before this MaterialTheme applies,
        // and overrides seven roles; the other roles keep their previous fonts. For example,
        // titleLarge becomes 22sp bold with letterSpacing -0.015 × 22 = -0.33sp.
        MaterialTheme(
            colorScheme = scheme,
            typography = MaterialTheme.typography.copy(
                titleLarge = mFont(22f, FontWeight.Bold),
                titleMedium = mFont(17f, FontWeight.SemiBold),
                bodyLarge = mFont(17f),
                bodyMedium = mFont(15f),
                bodySmall = mFont(13f),
                labelLarge = mFont(15f, FontWeight.SemiBold),
                labelMedium = mFont(13f, FontWeight.Medium)
            ),
            content = content
        )
    }
}
