/*
 * Holds one shared composable lambda that calls AssistantCallContent.
 */
package ru.renberio.masters.features.conference

import androidx.compose.runtime.Composable

object ComposableSingletonsAssistantCallKt {
    internal val lambda1: @Composable () -> Unit = { AssistantCallContent() }
}
