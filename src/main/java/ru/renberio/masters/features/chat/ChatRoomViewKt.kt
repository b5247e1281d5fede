package ru.renberio.masters.features.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.renberio.masters.core.model.Order
import ru.renberio.masters.core.ui.design.MColors
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.core.ui.design.Motion
import ru.renberio.masters.core.ui.design.mFont

private fun bubbleMenuOpen(message: ChatMessage, feedback: HapticFeedback, state: MutableState<Boolean>, state1: MutableState<Int>) { openCtx(feedback, state, state1,message) }

private fun bubbleMenuOpenFirst(
    message: ChatMessage,
    feedback: HapticFeedback,
    state: MutableState<Boolean>,
    state1: MutableState<Int>
) { openCtx(feedback, state, state1,message) }

private fun bubbleMenuOpenSecond(message: ChatMessage, feedback: HapticFeedback, state: MutableState<Boolean>, state1: MutableState<Int>) { openCtx(feedback, state, state1,message) }

private fun bubbleMenuOpenThird(
    message: ChatMessage,
    feedback: HapticFeedback,
    state: MutableState<Boolean>,
    state1: MutableState<Int>
) { openCtx(feedback, state, state1,message) }

private fun bubbleMenuOpenFourth(message: ChatMessage, feedback: HapticFeedback, state: MutableState<Boolean>, state1: MutableState<Int>) { openCtx(feedback, state, state1,message) }

private fun reactToMessage(model: ChatRoomViewModel, message: ChatMessage, it: MessageReaction) { model.react(message, it.emoji) }

@Composable
internal fun avatar(model: ChatRoomViewModel, room: ChatRoom, message: ChatMessage, first: Boolean) {
    if (first) {
        when {
            message.isClubAi() -> ClubAiAvatar(34.dp)
            else -> TGAvatar(authorName(model, room, message), message.senderId, 34.dp)
        }
    } else {
        // Matches the avatar width so bubbles without an avatar stay aligned.
        Spacer(Modifier.width(34.dp))
    }
    Spacer(Modifier.width(8.dp))
}

@Composable
private fun datePill(colors: MColors, s: String, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) is 50 percent, which gives a pill shape.
    Text(
        s,
        modifier
            .clip(RoundedCornerShape(50))
            .background(colors.chatOverlay)
            .padding(horizontal = 10.dp, vertical = 3.dp),
        style = mFont(13.5f, FontWeight.SemiBold, Color.White),
    )
}

// Bubbles whose id is missing from a known set start hidden and animate in.
@Composable
private fun entrance(modifier: Modifier, state: MutableState<Set<Int>>, i: Int, z: Boolean): Modifier {
    val set = readEntranceIds(state)
    // A null set turns the entrance off. A bubble starts hidden only when a set exists and lacks
    // its id.
    val z2 = set != null && !set.contains(i)
    // Keyed on the id, so recomposition keeps the animation's progress for the same bubble.
    val maxVar = remember(i) { Animatable(if (z2) 0f else 1f) }
    LaunchedEffect(i) {
        // Bubbles that started fully shown skip the animation.
        if (maxVar.value < 1f) maxVar.animateTo(1f, Motion.spring())
    }
    // The block reads maxVar.value when the layer is drawn, so each animation frame updates the
    // layer without recomposing.
    val block: GraphicsLayerScope.() -> Unit = remember(maxVar, z) {
        {
            alpha = maxVar.value
            // Starts 14dp lower at value 0 and settles at 0 offset at value 1.
            translationY = 14.dp.toPx() * (1 - maxVar.value)
            // Scale runs from 0.96 to 1.0, e.g. value 0.5 gives 0.98.
            val f = 0.96f + 0.04f * maxVar.value
            scaleX = f
            scaleY = f
            // z pins the pivot to the bottom-right corner, otherwise bottom-left.
            transformOrigin = TransformOrigin(if (z) 1f else 0f, 1f)
        }
    }
    return modifier.graphicsLayer(block)
}

private fun startCallWith(s: String, participant: ChatParticipant, room: ChatRoom) {
    // Does nothing when no startCall hook is set.
    ChatHooks.startCall?.invoke(s, participant.id, room.operatorName(participant.id))
}

private fun passClubPair(function: (Any?) -> Unit, info: ClubRoomInfo) { function(info.pair) }

private fun passOrderId(function: (Any?) -> Unit, order: Order) { function(order.id) }

private fun loadAroundMessage(
    list: List<ChatMessage>,
    scope: CoroutineScope,
    state: MutableIntState,
    list1: List<ChatMessage>,
    state1: LazyListState,
) {
    // Takes the message readIndex positions from the end of the list, e.g. size 250 and index 100
    // give element 150.
    val id = list[list.size - readIndex(state)].id
    // The counter moves on by 100 before the load starts, so a second call during the load reads a
    // different anchor.
    writeIndex(state, readIndex(state) + 100)
    scope.launch {
        loadMoreAround(list1, state1, id)
    }
}

private fun readText(state: MutableState<String>): String { return state.value }

private fun copySelectedMessages(
    model: ChatRoomViewModel,
    manager: ClipboardManager,
    state: MutableState<Set<Int>?>,
) {
    // With no selection nothing matches, so an empty string is copied.
    val getselectedmsgs = readSelectedIds(state) ?: setOf()
    manager.setText(AnnotatedString(model.messages.filter { it.id in (getselectedmsgs).orEmpty() }.map {
        // Messages without text fall back to an attachment label. Other types give an empty
        // string, which is dropped before joining with blank lines.
        it.message.ifEmpty {
            when (it.attachmentType) {
                ChatAttachmentType.Image -> "[Фото]"
                ChatAttachmentType.Voice -> "[Голосовое]"
                ChatAttachmentType.Circle -> "[Кружок]"
                ChatAttachmentType.Video -> "[Видео]"
                ChatAttachmentType.Audio -> "[Аудио]"
                else -> ""
            }
        }
    }.filter { it.isNotEmpty() }.joinToString("\n\n")))
    MasterToast.show("Скопировано")
    writeSelectedIds(state, null)
}

private fun selectParticipant(function: (Any?) -> Unit, state: MutableState<Boolean>, user: ChatParticipant) {
    setVisibleState(state, false)
    // Only Root maps to "root". Every other role is passed as "manager".
    function(DmContact(user.id, if (user.role == ChatSenderType.Root) "root" else "manager", participantName(user)))
}
