/*
 * Exposes MColors to composable code through LocalM, read again on every access.
 */
package ru.renberio.masters.core.ui.design

import androidx.compose.runtime.Composable

object M {
    val c: MColors
        @Composable get() = LocalM.current
}
