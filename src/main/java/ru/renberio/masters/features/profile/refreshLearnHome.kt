/*
 * Wraps a learning-home reload in the refreshing flag, which is set before loadLearnHome fills the
 * four shared states and cleared after it returns.
 */
package ru.renberio.masters.features.profile

import androidx.compose.runtime.MutableState

internal suspend fun refreshLearnHome(
    refreshing: MutableState<Boolean>,
    status: MutableState<LearnStatus?>,
    errorText: MutableState<String?>,
    program: MutableState<LearnProgram?>,
    selected: MutableState<Set<String>>,
) {
    refreshing.value = true
    loadLearnHome(status, errorText, program, selected)
    refreshing.value = false
}
