package ru.renberio.masters.features.game

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import kotlin.random.Random

/**
 * Локальные таблицы «Джекпота мастера»: символы слотов, сектора колеса, призы магазина,
 * ставки и звёзды по умолчанию (пока сервер не прислал свои), фразы проигрыша и форматирование
 * сумм. Индексы символов и секторов совпадают с теми, что присылает сервер.
 */
object JackpotData {
    /** Ставки, пока кошелёк не пришёл с сервера. */
    val bets = listOf(50, 100, 250, 500, 1000)

    val starDefaults = GameStars()

    /** Символы барабанов; [SlotSymbol.mult] — множитель ставки за три в ряд, weight — частота. */
    val symbols = listOf(
        SlotSymbol("💰", "Жирный заказ", 50, 2),
        SlotSymbol("👑", "VIP-клиент", 25, 4),
        SlotSymbol("⚡", "Срочный вызов", 15, 6),
        SlotSymbol("🔧", "Гаечный ключ", 10, 10),
        SlotSymbol("🔨", "Молоток", 6, 14),
        SlotSymbol("🪛", "Отвёртка", 4, 18),
        SlotSymbol("🧰", "Чемоданчик", 3, 22),
    )

    /** Случайный символ с учётом веса — только для анимации барабанов. */
    fun randomSymbol(): SlotSymbol {
        var r = Random.nextInt(symbols.sumOf { it.weight })
        for (s in symbols) { r -= s.weight; if (r < 0) return s }
        return symbols.last()
    }

    data class WheelSector(val icon: String, val label: String, val desc: String)

    /** Колесо «Кто откроет дверь»: 8 секторов по часовой стрелке от указателя. */
    val wheel = listOf(
        WheelSector("🥧", "Щедрый клиент", "Клиент доволен и оставил чаевые!"),
        WheelSector("🚪", "Не открыли", "Дверь никто не открыл… Бывает."),
        WheelSector("🏅", "Премия штаба", "Штаб выписал премию за скорость!"),
        WheelSector("📵", "Ложный вызов", "Ложный вызов — едем обратно."),
        WheelSector("🤝", "Постоянник", "Постоянный клиент позвал снова!"),
        WheelSector("🚦", "Пробка", "Застряли в пробке, заказ ушёл другому."),
        WheelSector("💎", "Объект мечты", "Объект мечты: большой ремонт под ключ!"),
        WheelSector("🙅", "Отмена", "Клиент передумал в последний момент."),
    )

    data class ShopItem(val id: Int, val price: Int, val icon: String, val name: String)

    /** Призы магазина; цена сервера ([GamePrices.shop]) главнее [ShopItem.price]. */
    val shop = listOf(
        ShopItem(1, 5000, "☕", "Термокружка мастера"),
        ShopItem(2, 12000, "🧤", "Рабочие перчатки"),
        ShopItem(3, 20000, "🔦", "Налобный фонарь"),
        ShopItem(4, 35000, "🧰", "Кейс для инструмента"),
        ShopItem(5, 60000, "🪛", "Набор отвёрток"),
        ShopItem(6, 100000, "🎧", "Беспроводные наушники"),
    )

    val losePhrases = listOf(
        "Клиента не было дома. Попробуй ещё!",
        "Заказ ушёл другому мастеру…",
        "Не тот ключ — крути ещё раз!",
        "Пустой выезд. Следующий будет жирным!",
        "Диспетчер молчит. Жми «Играть»!",
    )

    private val symbolsRu = DecimalFormatSymbols().apply { groupingSeparator = ' '; decimalSeparator = '.' }

    /** 25000 → «25 000». */
    fun grouped(value: Int): String = DecimalFormat("#,##0", symbolsRu).format(value)

    /** 0.2 → «0.2», 1.0 → «1». */
    fun decimal(value: Double): String = DecimalFormat("0.##", symbolsRu).format(value)

    /** 1164.23 и «BYN» → «1 164.23 BYN». */
    fun money(amount: Double, currency: String): String =
        DecimalFormat("#,##0.00", symbolsRu).format(amount) + " " + currency
}
