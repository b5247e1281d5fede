package ru.renberio.masters.core.ui

import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Keyed registry of on-screen rectangles, each bound to the view that hosts
 * it, inside which a touch should keep the soft keyboard open.
 */
internal object KeyboardKeepRegions {
    private val regions = HashMap<Any, Pair<View, Rect>>()

    /**
     * Putting an existing key replaces its region. Entries stay until removed, so each key must be
     * removed when its owner goes away.
     */
    fun put(key: Any, view: View, rect: Rect) {
        regions[key] = view to rect
    }

    fun remove(key: Any) {
        regions.remove(key)
    }

    /**
     * Views are compared by identity, so a region registered for a different view never matches,
     * even if its rectangle contains the point.
     */
    fun contains(view: View, point: Offset): Boolean =
        regions.values.any { (v, r) -> v === view && r.contains(point) }
}
