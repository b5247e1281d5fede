package ru.renberio.masters.features.game

/** Оформление историй: иконки и полные названия каналов, градиенты фона. */
object StoryStyle {
    /**
     * Keys match fullName; any other channel string gets null from either map, so callers need a
     * fallback.
     */
    val avatar = mapOf("URGENT" to "⚡", "HQ" to "📢", "BONUS" to "🎁", "REVIEW" to "🛡️")
    val fullName = mapOf(
        "URGENT" to "Срочные заказы", "HQ" to "Новости штаба",
        "BONUS" to "Бонусы и акции", "REVIEW" to "Разбор работ",
    )
    // Градиенты фона истории (3 цвета RGB Long, без альфа-канала).
    val gradients = mapOf(
        "blue" to listOf(0x0284C7L, 0x1D4ED8L, 0x1E1B4BL),
        "orange" to listOf(0xF59E0BL, 0xEA580CL, 0x450A0AL),
        "green" to listOf(0x10B981L, 0x0F766EL, 0x020617L),
        "purple" to listOf(0x9333EAL, 0xA21CAFL, 0x020617L),
    )
}
