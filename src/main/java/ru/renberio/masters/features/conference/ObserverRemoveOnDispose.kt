/*
 * Detaches a lifecycle observer from its owner's lifecycle when the effect is disposed, so it
 * stops receiving events.
 */
package ru.renberio.masters.features.conference

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ObserverRemoveOnDispose(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() { owner.lifecycle.removeObserver(observer) }
}
