package ru.renberio.masters.features.calls

import kotlinx.serialization.Serializable

/** Тип пользователя-участника звонка; в сигналинге и истории — имя константы ("MASTER"…). */
@Serializable
enum class CallUserType { MASTER, ROOT, MANAGER }
