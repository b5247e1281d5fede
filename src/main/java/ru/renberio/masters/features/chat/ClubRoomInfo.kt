package ru.renberio.masters.features.chat

import kotlinx.serialization.Serializable

/** Инфо о комнате клуба: тип, направление, пара. */
@Serializable
data class ClubRoomInfo(
    val kind: String = "", // "channel" для канала
    val direction: String = "", // "pc" | "home"
    val title: String = "",
    val pair: Int? = null,
) {
    val isChannel: Boolean get() = kind == "channel"
    /**
     * Known directions get fixed labels; any other value, including the empty default, falls back
     * to title.
     */
    val short: String
        get() = when {
            direction == "pc" -> "Компьютеры"
            direction == "home" -> "Бытовая техника"
            else -> title
        }
}
