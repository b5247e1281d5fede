/*
 * Supplies zero window insets on every side as a reusable function object.
 */
package ru.renberio.masters.features.profile

import androidx.compose.foundation.layout.WindowInsets

internal object ProfileKitMSheetInsets : Function0<WindowInsets> {
    override fun invoke(): WindowInsets = WindowInsets(0, 0, 0, 0)
}
