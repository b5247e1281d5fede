package ru.renberio.masters.features.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Tap handler for an assistant button; forwards the captured button, states, scope and order id. */
class AssistantButtonAction(
    private val button: AttachmentMeta.AssistantButton,
    private val busy: MutableState<Boolean>,
    private val lateChooser: MutableState<Boolean>,
    private val sent: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val lateTarget: MutableState<Map<String, Any?>>,
    private val orderId: Int,
) : () -> Unit {
    /**
     * Arguments pass in constructor order, and every tap reuses the same captured states, so
     * repeated taps act on shared state.
     */
    override fun invoke(): Unit = runAssistantButton(
        button, busy, lateChooser, sent, scope, lateTarget, orderId,
    )
}
