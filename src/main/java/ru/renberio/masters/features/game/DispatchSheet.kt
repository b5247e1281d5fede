/*
 * Shows a modal bottom sheet listing contacts the master can call and their past calls, and starts
 * a call from either list. DispatchSheet opens DispatchSheetContent fully expanded. The content
 * keeps two nullable lists in state, where null means still loading, and seeds them from the
 * preview arguments. When no preview contacts are given, a one-time effect hands both state
 * holders to loadDispatchSheet. Each call button goes through the local call helper, which starts
 * the call via CallLauncher and then always closes the sheet.
 */
package ru.renberio.masters.features.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.coroutineScope

import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIconWord
import ru.renberio.masters.core.ui.design.RowSeparator
import ru.renberio.masters.core.ui.design.SectionLabel
import ru.renberio.masters.core.ui.design.hex
import ru.renberio.masters.core.ui.design.insetGroup
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.features.calls.CallHistoryEntry
import ru.renberio.masters.features.support.CallLauncher
import ru.renberio.masters.features.support.ChatParticipant
import ru.renberio.masters.features.support.ChatTimeFormat
import ru.renberio.masters.features.support.scaleClick

/**
 * Shared green used for the online dot, the call buttons, the incoming-call arrow and the answered
 * badge.
 */
private val GREEN = hex(0x34C759)

/**
 * "Диспетчерская связь" — лист звонка мастера:
 *  — «Кому позвонить»: контакты из его чатов — администратор и операторы;
 *  — «История вызовов»;
 *  — зелёная трубка → звонок через общий CallLauncher.
 * Кнопка звонка недоступна, пока уже идёт звонок.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DispatchSheet(
  onDismiss: () -> Unit,
  previewContacts: List<ChatParticipant>? = null,
  previewHistory: List<CallHistoryEntry>? = null,
) {
  // skipPartiallyExpanded = true makes the sheet open straight to full height, with no half-open
  // stop.
  ModalBottomSheet(
    onDismissRequest = onDismiss,
    sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp),
    containerColor = M.c.sheetBg,
  ) {
    // The content is a separate public composable, so it can also be shown without the modal
    // wrapper.
    DispatchSheetContent(onDismiss, previewContacts, previewHistory)
  }
}

/** Содержимое листа; трубка = [scaleClick] + contentDescription. */
@Composable
fun DispatchSheetContent(
  onDismiss: () -> Unit,
  previewContacts: List<ChatParticipant>? = null,
  previewHistory: List<CallHistoryEntry>? = null,
) {
  val c = M.c
  // remember has no key, so the state is seeded from the preview argument only once. A later
  // change to previewContacts does not reset what is shown.
  val contactsState = remember { mutableStateOf(previewContacts) }
  val historyState = remember { mutableStateOf(previewHistory) }
  // Reading through these delegates makes the lists below recompose whenever the state holders get
  // a new value.
  val contacts by contactsState
  val history by historyState

  /** Запустить звонок через общий лаунчер и закрыть лист. */
  fun call(peerType: String, peerId: Int, peerName: String) {
    // start is nullable. If it is unset, no call is launched, but the next line still dismisses
    // the sheet.
    CallLauncher.start?.invoke(peerType, peerId, peerName)
    onDismiss()
  }

  // The Unit key makes this run once each time the content enters composition. Only
  // previewContacts decides whether the loader is skipped.
  LaunchedEffect(Unit) {
    if (previewContacts != null) return@LaunchedEffect
    // мастер не имеет полной картины — собираем контакты из участников своих чатов;
    // пустой список → пояснение вместо вечной загрузки.
    coroutineScope { loadDispatchSheet(contactsState, historyState) }
  }
  // почти на весь экран
  Column(Modifier.fillMaxWidth().fillMaxHeight(0.94f)) {
    // The title is centred in a 56dp bar, and "Готово" sits at the end. pressedScale = 1f keeps
    // that label from shrinking when tapped.
    Box(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 16.dp)) {
      Text(
        "Диспетчерская связь", modifier = Modifier.align(Alignment.Center),
        style = mFont(17f, FontWeight.SemiBold, c.textPrimary),
      )
      Text(
        "Готово", modifier = Modifier.align(Alignment.CenterEnd)
        .scaleClick(pressedScale = 1f, onClick = onDismiss),
        style = mFont(17f, FontWeight.SemiBold, c.accent1),
      )
    }
    // The lists scroll under the fixed title bar. Navigation-bar padding keeps the last rows above
    // the system buttons.
    Column(
      Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
        .navigationBarsPadding().padding(bottom = 24.dp),
    ) {
      SectionLabel("Кому позвонить")
      Column(Modifier.fillMaxWidth().insetGroup()) {
        // Copying into a local val lets the when branches smart-cast. A delegated property cannot
        // be smart-cast.
        val list = contacts
        when {
          // загрузка контактов ещё идёт
          list == null -> Hint("Загрузка…")
          // пустой финальный результат — контактов нет
          list.isEmpty() -> Hint("Пока некому звонить — нет чатов с операторами")
          else -> list.forEachIndexed { i, contact ->
            if (i > 0) RowSeparator(72.dp)
            // The 72dp separator inset above equals 16dp row padding + 44dp avatar + 12dp spacing,
            // so the line starts under the name text. The tap passes the same sheetName the row
            // displays.
            ContactRow(contact) {
              call(contact.callType ?: "MANAGER", contact.id, contact.sheetName)
            }
          }
        }
      }

      SectionLabel("История вызовов")
      Column(Modifier.fillMaxWidth().insetGroup()) {
        val list = history
        when {
          list == null -> Hint("Загрузка…")
          list.isEmpty() -> Hint("Звонков пока не было")
          else -> list.forEachIndexed { i, entry ->
            if (i > 0) RowSeparator(48.dp)
            // peerType is turned into its enum name for the launcher. The 48dp separator inset
            // equals 16dp padding + 20dp arrow width + 12dp spacing.
            HistoryRow(entry) { call(entry.peerType.name, entry.peerId, entry.peerName) }
          }
        }
      }
    }
  }
}

/**
 * The 44dp minimum height keeps a loading or empty hint about as tall as a row.
 */
@Composable
private fun Hint(text: String) = Text(
  text, Modifier.fillMaxWidth().heightIn(min = 44.dp)
    .padding(horizontal = 16.dp, vertical = 12.dp),
  style = mFont(15f, color = M.c.textSecondary),
)

/** Строка «Кому позвонить»: контакт из чата. */
@Composable
private fun ContactRow(contact: ChatParticipant, onClick: () -> Unit) {
  val c = M.c
  val sheetName = contact.sheetName
  Row(
    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The outer 44dp box is the same size as the avatar, so the online dot can be aligned over its
    // bottom-end corner.
    Box(Modifier.size(44.dp), contentAlignment = Alignment.TopStart) {
      Box(
        Modifier.size(44.dp)
          .background(
            Brush.linearGradient(if (contact.isRoot)
              listOf(hex(0x2AABEE), hex(0x1D6FD1))
            else
              listOf(hex(0xA78BFA), hex(0x7C3AED))), CircleShape,
          ),
        contentAlignment = Alignment.Center,
      ) { Text(initials(sheetName), style = mFont(15f, FontWeight.Bold, Color.White)) }
      if (contact.isOnline) {
        // The background, then 2dp padding, then a second background draws an 8dp green dot inside
        // a 2dp ring in the surface colour.
        Box(Modifier.align(Alignment.BottomEnd).size(12.dp).background(c.surface, CircleShape).padding(2.dp)
          .background(GREEN, CircleShape))
      }
    }
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
      Text(
        sheetName, style = mFont(15f, FontWeight.SemiBold, c.textPrimary),
        maxLines = 1, overflow = TextOverflow.Ellipsis,
      )
      // This builds, for example, "В сети · Оператор" or "Не в сети · Администратор". The text
      // turns green only when online.
      Text(
        (if (contact.isOnline) "В сети" else "Не в сети") + " · " + (if (contact.isRoot) "Администратор" else "Оператор"),
        style = mFont(12.5f, color = if (contact.isOnline) GREEN else c.textSecondary),
      )
    }
    // A contact without callType gets no button, so its row cannot start a call.
    if (contact.callType != null) {
      CallButton(40.dp, filled = true, "Позвонить", description = "Позвонить: $sheetName", onClick = onClick)
    }
  }
}

/** Строка истории вызовов. */
@Composable
private fun HistoryRow(call: CallHistoryEntry, onClick: () -> Unit) {
  val c = M.c
  // Only calls that did not go out and have status MISSED are highlighted. An outgoing call with
  // status MISSED keeps normal colours.
  val missed = call.direction != "OUT" && call.status == "MISSED"
  Row(
    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The arrow shows direction. Its colour puts the missed state first, then outgoing, then
    // everything else as incoming.
    Text(
      if (call.direction == "OUT") "↗" else "↙",
      modifier = Modifier.width(20.dp),
      style = mFont(16f, FontWeight.SemiBold,
        when {
          missed -> c.statusCancel
          call.direction == "OUT" -> hex(0x2AABEE)
          else -> GREEN
        }),
    )
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
      Text(call.peerName, style = mFont(15f, FontWeight.SemiBold,
        if (missed) c.statusCancel else c.textPrimary), maxLines = 1,
        overflow = TextOverflow.Ellipsis)
      Text(subtitle(call), style = mFont(12.5f, color = c.textSecondary), maxLines = 1)
    }
    // бейдж статуса
    val badgeColor = if (call.status == "ANSWERED") GREEN else c.textSecondary
    // Only ANSWERED gets a green badge. Every other status uses the secondary colour on a 14% tint
    // of itself.
    Text(
      statusLabel(call.status),
      modifier = Modifier.background(badgeColor.copy(alpha = 0.14f), RoundedCornerShape(6.dp))
        .padding(horizontal = 7.dp, vertical = 3.dp),
      style = mFont(11f, FontWeight.Bold, badgeColor),
    )
    // перезвонить можно всем, кроме мастеров
    if (call.peerType.name != "MASTER") {
      // The smaller, unfilled variant, so redial stands out less than the contact call button.
      CallButton(
        34.dp, filled = false, "Перезвонить",
        description = "Перезвонить: ${call.peerName}", onClick = onClick,
      )
    }
  }
}

/** Кнопка-трубка со словом; недоступна (приглушена), пока уже идёт звонок. */
@Composable
private fun CallButton(diameter: Dp, filled: Boolean, word: String, description: String, onClick: () -> Unit) {
  // Busy state is read at composition time. While busy, the button is dimmed to 40% and its click
  // is disabled.
  val busy = CallLauncher.isBusy()
  Box(
    Modifier.height(diameter).widthIn(min = diameter).alpha(if (busy) 0.4f else 1f)
      .background(if (filled) GREEN else GREEN.copy(alpha = 0.18f), CircleShape)
      .scaleClick(enabled = !busy, onClick = onClick)
      .semantics { contentDescription = description }.padding(horizontal = 8.dp),
    contentAlignment = Alignment.Center,
  ) {
    // The icon is 34% of the diameter: 13.6dp on the 40dp contact button and about 11.6dp on the
    // 34dp redial button.
    MIconWord("phone", word, diameter * 0.34f, if (filled) Color.White else GREEN, 2.2f)
  }
}

/**
 * Splits on single spaces, drops empty pieces so repeated spaces do no harm, and takes the first
 * letter of up to two words. "анна мария петрова" becomes "АМ", and a blank name gives "?".
 */
private fun initials(name: String) =
  name.split(" ").filter { it.isNotEmpty() }.take(2).mapNotNull { it.firstOrNull() }
    .joinToString("").uppercase().ifEmpty { "?" }

/**
 * Any status not listed here, including null-like or new values, falls back to "Вызов".
 */
private fun statusLabel(status: String): String = when (status) {
  "ANSWERED" -> "Завершён"
  "MISSED" -> "Пропущен"
  "REJECTED" -> "Отклонён"
  "BUSY" -> "Занято"
  else -> "Вызов"
}

/**
 * Joins a start-time part and a duration part with " · ". If the time does not parse and the call
 * was not answered, the result is an empty string.
 */
private fun subtitle(call: CallHistoryEntry): String {
  val parts = mutableListOf<String>()
  ChatTimeFormat.parse(call.startedAt)?.let { t ->
    val hm = t.format(DateTimeFormatter.ofPattern("HH:mm"))
    // "Today" and "yesterday" come from LocalDate.now() in the device's default zone. Older calls
    // show day.month, for example "03.05, 09:15".
    val today = LocalDate.now()
    val day = t.toLocalDate()
    parts += when {
      day == today -> "Сегодня, $hm"
      day == today.minusDays(1) -> "Вчера, $hm"
      else -> t.format(DateTimeFormatter.ofPattern("dd.MM")) + ", $hm"
    }
  }
  if (call.status == "ANSWERED") {
    // The duration only shows for answered calls. 125 gives m = 2 and s = 5, so the text is "2 мин
    // 5 сек". 45 gives just "45 сек".
    val m = call.duration / 60
    val s = call.duration % 60
    parts += (if (m > 0) "$m мин " else "") + "$s сек"
  }
  return parts.joinToString(" · ")
}
