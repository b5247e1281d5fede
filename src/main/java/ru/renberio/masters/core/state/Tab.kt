/*
 * Tabs with display titles and icon names, plus which tabs stay usable under commission or balance
 * blocks.
 */
package ru.renberio.masters.core.state

enum class Tab(val title: String, val icon: String) {
    Home("Главная", "house"),
    Orders("Заказы", "hammer"),
    Chat("Диспетчерская", "chats"),
    Analytics("Аналитика", "pulse"),
    Support("Помощь", "headset"),
    Game("Играть", "gamepad"),
    Profile("Профиль", "user");

    /**
     * Support counts as a chat tab too.
     */
    fun isChat(): Boolean = this == Chat || this == Support

    val allowedWhenCommissionBlocked: Boolean get() = this == Orders || this == Chat
    val allowedWhenBalanceBlocked: Boolean get() = this == Orders || this == Profile || this == Support
}
