/*
 * Holds one shared composable lambda that calls AssistantCallContent.
 */
package ru.renberio.masters.features.conference

import androidx.compose.runtime.Composable

object AssistantCallSingletons {
    internal val content: @Composable () -> Unit = { AssistantCallContent() }
}
