package ru.renberio.masters.features.orders

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Возвращает [DisposableEffectResult], который снимает наблюдатель жизненного цикла с [lifecycle] и
 * сбрасывает состояние [OfferCenter] ([OfferCenter.reset]).
 */
internal fun OfferOverlayDisposable(
    lifecycle: Lifecycle,
    observer: LifecycleEventObserver,
) = object : DisposableEffectResult {
    // Called when the effect leaves composition or its keys change. The observer is removed first,
    // then OfferCenter state is cleared.
    override fun dispose() {
        lifecycle.removeObserver(observer)
        OfferCenter.reset()
    }
}
