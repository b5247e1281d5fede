package ru.renberio.masters.features.chat

/** Карточка конференции с данными для подключения. */
data class ConferenceSessionItem(
    val conferenceId: Int,
    val title: String,
    val join: ConfJoin,
)
