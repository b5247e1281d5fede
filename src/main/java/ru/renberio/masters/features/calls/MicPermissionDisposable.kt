package ru.renberio.masters.features.calls

import androidx.compose.runtime.DisposableEffectResult

/**
 * Снимает requester при уходе окна звонка со сцены, но только если это ещё наш
 * собственный (защита от затирания более свежего запроса).
 */
class MicPermissionDisposable(private val requester: suspend () -> Boolean) : DisposableEffectResult {
    override fun dispose() {
        // Compared by identity (===), so a requester installed by a newer window is left in place.
        if (CallEngine.micPermissionRequester === requester) {
            CallEngine.micPermissionRequester = null
        }
    }
}
