package ru.renberio.masters.features.chat

import kotlinx.serialization.Serializable

// Тип отправителя в чате (бэкенд шлёт role). Сериализуется строкой (raw);
// неизвестные роли ChatSenderType.of() сводит к System.
@Serializable(with = ChatSenderTypeSerializer::class)
enum class ChatSenderType(val raw: String) {
    Master("MASTER"),
    Manager("MANAGER"),
    Root("ROOT"),
    System("SYSTEM");

    companion object {
        /**
         * MANAGER_LIMITED also maps to Manager; null and any unrecognised role fall back to
         * System.
         */
        fun of(role: String?): ChatSenderType = when (role) {
            "MASTER" -> Master
            "MANAGER", "MANAGER_LIMITED" -> Manager
            "ROOT" -> Root
            else -> System
        }

        /**
         * Unlike of(), this returns null for null or unknown input and does not accept
         * MANAGER_LIMITED.
         */
        fun strict(raw: String?): ChatSenderType? = entries.firstOrNull { it.raw == raw }
    }
}
