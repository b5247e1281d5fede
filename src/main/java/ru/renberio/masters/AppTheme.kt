/*
 * Keeps the theme mode in Compose state, so anything reading mode recomposes when it changes, and
 * mirrors it into the masters_settings preferences under MasterThemeSetting.KEY, defaulting to
 * "system" when nothing is stored.
 */
package ru.renberio.masters

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import ru.renberio.masters.core.ui.design.MasterThemeSetting

/** Observable theme mode, persisted in SharedPreferences. */
object AppTheme {
    private val modeState = mutableStateOf("system")
    val mode: String get() = modeState.value

    fun load(context: Context) {
        modeState.value = context.getSharedPreferences("masters_settings", Context.MODE_PRIVATE)
            .getString(MasterThemeSetting.KEY, "system") ?: "system"
    }

    /** Persists the mode and updates the UI state. */
    fun set(context: Context, value: String) {
        // The state changes before the background apply() write, so the UI switches at once.
        modeState.value = value
        context.getSharedPreferences("masters_settings", Context.MODE_PRIVATE)
            .edit().putString(MasterThemeSetting.KEY, value).apply()
    }
}
