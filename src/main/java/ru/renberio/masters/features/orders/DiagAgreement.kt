package ru.renberio.masters.features.orders

/**
 * Условия диагностики. Все поля опциональны.
 */
data class DiagAgreement(
    val prepayment: Double? = null,   // вносит аванс
    val price: Double? = null,        // стоимость диагностики
    val note: String = "",            // согласованные условия
) {
    companion object {
        /** Оставляет в строке только цифры и точки (запятая → точка) и разбирает как Double. */
        fun amount(s: String): Double? {
            // Example: "1 500,50 ₽" becomes "1500.50", giving 1500.5; "1.2.3" fails to parse and
            // gives null.
            val cleaned = s.replace(",", ".").filter { it.isDigit() || it == '.' }
            return if (cleaned.isEmpty()) null else cleaned.toDoubleOrNull()
        }
    }
}
