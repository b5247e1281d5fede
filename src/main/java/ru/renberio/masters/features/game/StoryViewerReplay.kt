/*
 * Wraps four mutable Compose states in a no-argument callable, so a replay action can be passed as
 * a plain () -> Unit that calls replay with those states.
 */
package ru.renberio.masters.features.game

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class StoryViewerReplay(
    private val channelState: MutableIntState, 
    private val indexState: MutableIntState, 
    private val progressState: MutableFloatState, 
    private val endedState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        replay(
            channelState,
            indexState,
            progressState,
            endedState
        )
    }
}
