package ru.renberio.masters.features.orders

import androidx.compose.runtime.MutableState

/** Корутина карточки оффера: открытие смены. */
private suspend fun runOpenShift(offer: DispatchOffer, busy: MutableState<Boolean>) = openShift(offer, busy)
