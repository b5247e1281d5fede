package ru.renberio.masters.core.model

object MasterMoney {
    /**
     * A null currency is treated like an empty one and shows ₸. Unknown codes are shown as they
     * are.
     */
    fun symbol(currency: String?): String = when (currency ?: "") {
        "RUB" -> "₽"
        "KZT", "" -> "₸"
        "BYN" -> "Br"
        else -> currency ?: ""
    }

    fun format(value: Double, currency: String?): String =
        "${Formatting.money(value)} ${symbol(currency)}"

    fun clean(o: Order): Double = o.cleanReceipt?.toDoubleOrNull() ?: 0.0

    /** Доход мастера с заказа: чистый приход минус `profit` (не меньше нуля),
     *  иначе — процент от чистого прихода, если он задан, или весь чистый приход. */
    fun income(o: Order, percent: Double?): Double {
        val clean = clean(o)
        // profit takes priority over percent, e.g. clean 5000 with profit 6000 gives 0.
        o.profit?.value?.let { return maxOf(0.0, clean - it) }
        // A percent of zero or less falls through to the full amount; 5000 at 30 gives 1500.
        if (percent != null && percent > 0) return clean * percent / 100
        return clean
    }
}
