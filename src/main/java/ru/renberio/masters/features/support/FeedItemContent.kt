/*
 * Draws one support message as a lazy list item by comparing its role with the messages just
 * before and after it. Neighbours are read by index from the same list, so index must be within
 * messages.
 */
package ru.renberio.masters.features.support

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

/** Feed item factory for the lazy column. */
@Composable
fun LazyItemScope.FeedItemContent(
    index: Int,
    model: SupportViewModel,
    messages: List<SupportMessage>,
) {
    // getOrNull gives the first and last items no neighbour instead of throwing.
    val message = messages[index]
    val prev = messages.getOrNull(index - 1)
    val nextMessage = messages.getOrNull(index + 1)
    val sameAuthorPrev = prev != null && prev.role == message.role
    val sameAuthorNext = nextMessage != null && nextMessage.role == message.role
    val feedAnimation = swiftSpring<IntOffset>(0.3f, 0.85f)
    Box(
        modifier = Modifier
            .animateItem(fadeInSpec = null, placementSpec = feedAnimation, fadeOutSpec = null)
            .padding(top = if (sameAuthorPrev) 0.dp else 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The third flag is true only for the last message, when it is the user's and the model is
        // sending.
        SupportBubble(
            message,
            !sameAuthorPrev,
            !sameAuthorNext,
            model.isSending &&
                message.isUser &&
                index == messages.size - 1
        )
    }
}
