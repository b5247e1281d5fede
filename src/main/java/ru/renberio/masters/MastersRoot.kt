package ru.renberio.masters

import androidx.compose.runtime.Composable
import ru.renberio.masters.core.ui.design.MTheme
import ru.renberio.masters.ui.shell.AppRoot

/** The app's content: the M theme in the chosen appearance around the session's root. */
@Composable
fun MastersRoot() {
    MTheme(AppTheme.mode) { AppRoot() }
}
