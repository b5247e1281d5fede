package ru.renberio.masters.features.schedule

import ru.renberio.masters.core.state.ScheduleBadgeState

/**
 * Точка входа фичи графика. `install()` вешает проверку напоминания на
 * [ScheduleBadgeState].
 */
object ScheduleFeature {

    /** Напоминание зависит от подачи графика на бэкенде. */
    fun install() {
        // Each call replaces any earlier checker.
        ScheduleBadgeState.checker = {
            // «Надо заполнить» = на следующую неделю ещё нет поданного графика (status == null).
            ScheduleApi.getMine(ScheduleDates.nextWeekStart()).status == null
        }
    }

    /** Подтянуть флаг напоминания с бэкенда; ошибки проверки игнорируются. */
    suspend fun refreshBadge() {
        // Before install() there is no checker, so this does nothing.
        val check = ScheduleBadgeState.checker ?: return
        // A failed check keeps the previous flag value.
        runCatching { check() }.onSuccess { ScheduleBadgeState.needsSchedule = it }
    }
}
