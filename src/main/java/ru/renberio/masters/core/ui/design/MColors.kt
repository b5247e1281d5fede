/*
 * Holds one theme's palette as a data class; most colours must be passed in, a few have defaults,
 * and the aliases below read their base field on every access, so copy() changes to a base colour
 * also change its aliases.
 */
package ru.renberio.masters.core.ui.design

import androidx.compose.ui.graphics.Color

/**
 * All palette colours in one place.
 */
data class MColors(
    val dark: Boolean,

    val accent1: Color = hex(0x3390EC),

    val statusNew: Color,
    val statusActive: Color = hex(0x007AFF),
    val statusDiag: Color,
    val statusDone: Color,
    val statusCancel: Color,

    val bgBase: Color,
    val textPrimary: Color,
    val textSecondary: Color = hex(0x8D8E93),
    val onAccent: Color = Color.White,

    val glassFill: Color,
    val glassBorder: Color,
    val separator: Color,

    val field: Color,
    val segmentThumb: Color,
    val bubbleIn: Color,
    val bubbleOut: Color,
    val bubbleOutMeta: Color,
    val bubbleInMeta: Color,
    val quoteOut: Color,
    val chatBg: Color,
    val chatPattern: Color,
    val chatOverlay: Color,
    val sheetBg: Color,
    val tabbarBg: Color,
) {
    // Aliases of existing tokens.
    val surface: Color get() = glassFill
    val outline: Color get() = glassBorder
    /**
     * accent2 and buttonControl both return accent1, so overriding accent1 recolours all three.
     */
    val accent2: Color get() = accent1
    /**
     * Aliases have no backing field or constructor parameter, so copy() cannot set them separately
     * from their base colour.
     */
    val danger: Color get() = statusCancel
    val info: Color get() = statusActive
    val textPlaceholder: Color get() = textSecondary
    val bgFillTertiary: Color get() = this.field
    val buttonControl: Color get() = accent1
}
