package ru.renberio.masters.features.orders

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Корутина карточки оффера: открытие смены; открытая смена убирает карточку. */
internal suspend fun runOpenShift(offer: DispatchOffer, busy: MutableState<Boolean>) {
    val shift = mutableStateOf<MasterShiftState?>(null)
    openShift(busy, shift)
    if (shift.value?.open == true) OfferCenter.remove(offer.id)
}
