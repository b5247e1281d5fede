package ru.renberio.masters.features.orders

import androidx.compose.runtime.MutableState

/** Корутина карточки оффера: принятие оффера. */
internal suspend fun runAccept(offer: DispatchOffer, busy: MutableState<Boolean>) =
    answer(offer, busy, true)
