package ru.renberio.masters.features.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ru.renberio.masters.core.ui.design.M

// Отображаемые названия статусов.
object StatusChip {
 val names =
 listOf(
 "Новый",
 "Принял",
 "В работе",
 "Сложная диагностика",
 "Готов",
 "Отмена мастером",
 "Отмена клиентом",
 )

 /**
 * Цвет статуса. Если статус непонятен — нейтральный серый.
 */
 @Composable
 fun color(status: String): Color {
 val c = M.c
 return when (status) {
 "Новый" -> c.statusNew

 "Принял" -> c.statusActive

 "В работе" -> c.statusActive

 "Сложная диагностика" -> c.statusDiag

 "Готов" -> c.statusDone

 "Отмена мастером" -> c.statusCancel

 "Отмена клиентом" -> c.statusCancel

 else -> c.textSecondary
 }
 }

 /**
  * MULTILINE makes $ a line end, so only the remainder of the first matching line is captured.
  */
 private val statusRegex =
 Regex(
 """Статус[:\s]+(.+?)\s*$""",
 RegexOption.MULTILINE,
 )
 /**
  * Matches only at the start of some line.
  */
 private val balanceRegex =
 Regex(
 """^Ваш баланс пополнен""",
 RegexOption.MULTILINE,
 )

 /**
 * Статус заказа из текста сообщения: «Статус: X» или чек
 * «Чистый чек:» → «Готов». X должен входить в известные статусы.
 */
 fun status(message: String): String? {
 val fromGroup =
 statusRegex.find(message)?.groupValues?.get(1)?.trim()
 // An explicit status line wins even when its value is unknown, so the receipt fallback never
 // applies and the result is null.
 val pick =
 fromGroup ?: if (message.contains("Чистый чек:")) "Готов" else null
 return pick?.takeIf { it in names }
 }

 /** Сообщение — уведомление о пополнении баланса. */
 fun isBalanceTopUp(message: String): Boolean = balanceRegex.containsMatchIn(message)
}
