/*
 * Collects room events and calls the session's bump once for each one, ignoring the event's
 * content.
 */
package ru.renberio.masters.features.conference

import io.livekit.android.events.RoomEvent
import kotlinx.coroutines.flow.FlowCollector

private class RoomEventBumpCollector<T>(private val session: ConferenceSession) : FlowCollector<RoomEvent> {
    override suspend fun emit(event: RoomEvent) { session.bump() }
}
