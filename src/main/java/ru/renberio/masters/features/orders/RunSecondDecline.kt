package ru.renberio.masters.features.orders

import androidx.compose.runtime.MutableState

/** Корутина карточки оффера: отклонение оффера (вторая кнопка). */
internal suspend fun runSecondDecline(offer: DispatchOffer, busy: MutableState<Boolean>) =
    answer(offer, busy, false)
