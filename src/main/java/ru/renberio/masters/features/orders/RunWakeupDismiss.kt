package ru.renberio.masters.features.orders

import androidx.compose.runtime.MutableState

/** Корутина карточки оффера: отклонение оффера кнопкой «Не сейчас». */
internal suspend fun runWakeupDismiss(offer: DispatchOffer, busy: MutableState<Boolean>) =
    answer(offer, busy, false)
