package ru.renberio.masters.features.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Tap handler for an assistant button; forwards the captured button, states, scope and index. */
class AssistantButtonAction(
    private val button: AttachmentMeta.AssistantButton,
    private val state: MutableState<Boolean>,
    private val secondState: MutableState<Boolean>,
    private val thirdState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val fourthState: MutableState<Map<String, Any?>>,
    private val index: Int,
) : () -> Unit {
    /**
     * Arguments pass in constructor order, and every tap reuses the same captured states, so
     * repeated taps act on shared state.
     */
    override fun invoke(): Unit = runAssistantButton(
        button, state, secondState, thirdState, scope, fourthState, index,
    )
}
