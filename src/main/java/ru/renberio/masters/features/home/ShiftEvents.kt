/*
 * Payload-free signal that shift status changed; two extra buffer slots let emits proceed without
 * suspending while collectors lag.
 */
package ru.renberio.masters.features.home

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Событие «статус смены изменился».
 */
object ShiftEvents {
  val changed = MutableSharedFlow<Unit>(extraBufferCapacity = 2)
}
