package ru.renberio.masters.core.ui.design

/**
 * Ключ настройки темы M-дизайна для всего приложения.
 */
object MasterThemeSetting {
    /**
     * Changing this string makes any value saved under the old key unreachable.
     */
    const val KEY = "masterAppTheme"
}
