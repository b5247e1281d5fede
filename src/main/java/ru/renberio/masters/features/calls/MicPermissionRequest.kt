package ru.renberio.masters.features.calls

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectScope
import kotlinx.coroutines.CompletableDeferred

/**
 * Реализация [CallEngine.micPermissionRequester]: запускает launcher разрешения
 * микрофона и suspend’ит до ответа пользователя (true = выдано). Если launcher
 * бросит — завершаемся false. Повторный запрос completeит предыдущий как false (отказ).
 */
internal suspend fun requestMicPermission(
    holder: Array<CompletableDeferred<Boolean>?>,
    scope: DisposableEffectScope,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
): Boolean {
    // A newer call on the same holder completes this deferred with false, so the await below
    // always returns.
    val deferred = CompletableDeferred<Boolean>()
    holder[0]?.complete(false)  // предыдущий запрос -> отказ, иначе он завис бы
    holder[0] = deferred
    try {
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    } catch (t: Throwable) {
        deferred.complete(false)
    }
    // Suspends until the permission result or a later request completes the deferred.
    return deferred.await()
}
