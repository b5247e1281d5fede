package ru.renberio.masters.features.home

import java.time.LocalTime

import ru.renberio.masters.core.model.MStatus
import ru.renberio.masters.core.model.MasterMoney
import ru.renberio.masters.core.model.MasterProfile
import ru.renberio.masters.core.model.Order
import ru.renberio.masters.core.model.OrderDates
import ru.renberio.masters.core.model.OrderStatus
import ru.renberio.masters.core.model.OrderTypeGroup

/** Состояние главного экрана: профиль, заказы и сопутствующие данные. */
data class HomeData(
    val profile: MasterProfile?,
    val orders: List<Order>,
    val ordersLoaded: Boolean,
    val dispatchRoom: HomeChatRoom? = null,
    val dispatchUnread: Int = 0,
    val week: WeekStatsDTO? = null,
    val keysInStock: Int? = null,
    val needsSchedule: Boolean = false,
    val masterCoins: Int? = null,
    val now: LocalTime = LocalTime.now(),
) {
    companion object {
        /** Статусы активных заказов. */
        val ACTIVE = listOf(OrderStatus.New, OrderStatus.NotDistributed, OrderStatus.Accepted, OrderStatus.InProgress)
    }

    /** % мастера (для расчёта дохода). */
    val percent: Double? get() = profile?.currentPercent?.value

    /** Валюта — первая найденная у городов заказов. */
    val currency: String? get() = orders.firstNotNullOfOrNull { it.city?.currency }
    /** Город — первый попавшийся с именем (subtitle «Спец · Город · класс мастера»). */
    val cityName: String? get() = orders.firstNotNullOfOrNull { it.city?.name }

    /** Имя, иначе никнейм. */
    val firstName: String get() = profile?.name?.takeIf { it.isNotEmpty() } ?: (profile?.nickname ?: "")

    /** Инициалы (первые буквы до двух слов), иначе «?». */
    val initials: String get() {
        // Name and last name, then the nickname, then "Мастер"; "?" is returned only when the
        // nickname is an empty string.
        val raw = listOfNotNull(profile?.name, profile?.lastName)
            .filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { profile?.nickname ?: "Мастер" }
        // "Иван Петров" gives "ИП". Empty pieces from doubled spaces still count toward the two
        // words but add no letter.
        val parts = raw.split(" ").take(2).mapNotNull { it.firstOrNull() }
        return parts.joinToString("").uppercase().ifEmpty { "?" }
    }

    /** Заказы на сегодня (по дню визита). */
    val todayOrders: List<Order> get() = orders.filter { OrderDates.isToday(OrderDates.visitDay(it)) }
    /** Закрыто сегодня. */
    val doneToday: List<Order> get() = orders.filter {
        // Only orders with status Ready whose closing day is today count, so earned covers only
        // these.
        it.status == OrderStatus.Ready && OrderDates.isToday(OrderDates.closedDay(it))
    }
    /** Активные сегодня. */
    val activeToday: List<Order> get() = todayOrders.filter { it.status in ACTIVE }

    /** Заработано сегодня с учётом percent. */
    val earned: Double get() = doneToday.sumOf { MasterMoney.income(it, percent) }

    /** «В работе сейчас»: InProgress, иначе Accepted на сегодня, иначе срочные на сегодня. */
    val current: Order? get() =
        orders.firstOrNull { it.status == OrderStatus.InProgress }
            ?: todayOrders.firstOrNull { it.status == OrderStatus.Accepted }
            ?: todayOrders.firstOrNull { MStatus.isUrgent(it.status) }

    /** Остальные активные сегодня (кроме current), по времени; без времени — первыми. */
    val rest: List<Order> get() {
        // Read once, because current is recomputed on every access.
        val cur = current
        return activeToday.filter { cur == null || it.id != cur.id }
            .sortedBy { OrderDates.time(it).replace("—", "") }   // time() gives "—" for none: that one first
    }

    /**
     * The ranges cover every hour: 23 and 0 to 4 fall to the night greeting. now is fixed when the
     * object is built.
     */
    val greeting: String get() = when (now.hour) {
        in 5..11 -> "Доброе утро"
        in 12..17 -> "Добрый день"
        in 18..22 -> "Добрый вечер"
        else -> "Доброй ночи"
    }
    /** «Специализация · Город · класс мастера». */
    val subtitle: String get() {
        val parts = mutableListOf<String>()
        profile?.specialization?.takeIf { it.isNotEmpty() }?.let {
            val label = OrderTypeGroup.of(it).label
            // When the specialization falls into the "Мастер на час" group without being that
            // exact text, the raw specialization is shown instead of the group label.
            parts += if (label == "Мастер на час" && it != "Мастер на час") it else label
        }
        cityName?.let { parts += it }
        profile?.masterClass?.takeIf { it.isNotEmpty() }?.let { parts += "класс $it" }
        // Each missing or empty part is skipped.
        return if (parts.isEmpty()) "мастер" else parts.joinToString(" · ")
    }
}
