package ru.renberio.masters.features.orders

import androidx.compose.runtime.MutableState

/** Корутина карточки оффера: отклонение оффера. */
internal suspend fun runDecline(offer: DispatchOffer, busy: MutableState<Boolean>) =
    answer(offer, busy, false)
