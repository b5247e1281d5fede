package ru.renberio.masters.features.profile

import android.content.Context
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.features.update.AppUpdate

// Checks whether a newer app version exists and reports the result via a toast.
internal suspend fun showAppUpdateResult(context: Context) {
    val state = AppUpdate.check(context)
    // Any state other than UpToDate or Available shows the failure text; the flag is false only
    // for Error.
    MasterToast.show(
        when (state) {
            is AppUpdate.State.UpToDate -> "У вас последняя версия ${state.versionName}"
            is AppUpdate.State.Available -> "Доступна версия ${state.versionName}"
            else -> "Не удалось проверить"
        },
        state !is AppUpdate.State.Error
    )
}
