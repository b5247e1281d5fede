/*
 * Holds the master's profile, orders and chosen dispatch room as Compose observable state, so
 * screens recompose whenever a refresh replaces them. refresh loads all three concurrently on
 * appScope and assigns each one only if its request succeeded. startPolling runs refresh once,
 * then every 30 seconds until stopPolling cancels the job. Derived getters such as fullName,
 * initials and currentOrder recompute from this state on each read. update and applyProfile change
 * state locally without a request.
 */
package ru.renberio.masters.core.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import ru.renberio.masters.core.api.Api
import ru.renberio.masters.core.api.FlexiblePage
import ru.renberio.masters.core.model.MStatus
import ru.renberio.masters.core.model.MasterProfile
import ru.renberio.masters.core.model.Order
import ru.renberio.masters.core.model.OrderDates
import ru.renberio.masters.core.model.OrderStatus
import ru.renberio.masters.core.model.ProfileService
import kotlinx.serialization.json.JsonArray

/**
 * Shared master state: profile, orders and dispatch room, kept up to date
 * by one polling job and observed by the screens.
 */
object MasterContext {
    var profile by mutableStateOf<MasterProfile?>(null)
        private set
    var orders by mutableStateOf<List<Order>>(emptyList())
        private set
    /**
     * Tells an empty order list apart from one not yet loaded; it turns true after the first
     * successful order fetch and is never reset here.
     */
    var ordersLoaded by mutableStateOf(false)
        private set
    var dispatchRoom by mutableStateOf<RoomSummary?>(null)
        private set

    /** Tab to return to. */
    var backTab by mutableStateOf(Tab.Home)

    val percent: Double? get() = profile?.currentPercent?.value
    /**
     * Taken from the first order that has a city, so it stays null until orders with a city are
     * loaded.
     */
    val currency: String? get() = orders.firstNotNullOfOrNull { it.city?.currency }
    val cityName: String? get() = orders.firstNotNullOfOrNull { it.city?.name }

    /**
     * Example: name "Ivan" and lastName "" give "Ivan"; if both are empty it falls back to
     * nickname, then to "Мастер".
     */
    val fullName: String
        get() = listOfNotNull(profile?.name, profile?.lastName)
            .filter { it.isNotEmpty() }.joinToString(" ")
            .ifEmpty { profile?.nickname ?: "Мастер" }

    val firstName: String get() = profile?.name?.takeIf { it.isNotEmpty() } ?: profile?.nickname ?: ""
    /**
     * Uses the first letters of up to two words: "Ivan Petrov" gives "IP", and an empty name gives
     * "?".
     */
    val initials: String
        get() = fullName.split(" ").take(2)
            .mapNotNull { it.firstOrNull() }.joinToString("").uppercase().ifEmpty { "?" }

    val dispatchUnread: Int get() = dispatchRoom?.unreadCount ?: 0

    /** Current order: one in progress, otherwise today's accepted or urgent one. */
    val currentOrder: Order?
        get() {
            // An in-progress order from any day wins; only the accepted and urgent fallbacks are
            // limited to today's visits.
            val today = orders.filter { OrderDates.isToday(OrderDates.visitDay(it)) }
            return orders.firstOrNull { it.status == OrderStatus.InProgress }
                ?: today.firstOrNull { it.status == OrderStatus.Accepted }
                ?: today.firstOrNull { MStatus.isUrgent(it.status) }
        }

    private var pollJob: Job? = null

    /**
     * Follows pagination: a bare JSON array is the whole list, otherwise the page's next URL is
     * requested until it is null. Any request or parse error propagates to the caller.
     */
    suspend fun listOrders(): List<Order> {
        val all = mutableListOf<Order>()
        var next: String? = "/orders/"
        while (next != null) {
            val raw = Api.rawRequest(next, "GET", null, false, 30L)
            val page = Api.json.parseToJsonElement(raw)
            if (page is JsonArray) {
                all += Api.json.decodeFromJsonElement(ListSerializer(Order.serializer()), page)
                next = null
            } else {
                val p = Api.json.decodeFromJsonElement(FlexiblePage.serializer(Order.serializer()), page)
                all += p.results
                next = p.next
            }
        }
        return all
    }

    suspend fun listRooms(): List<RoomSummary> {
        val raw = Api.rawRequest("/chat/room", "GET", null, false, 30L)
        // A blank body is read as an empty room list.
        return Api.json.decodeFromString(ListSerializer(RoomSummary.serializer()), raw.ifBlank { "[]" })
    }

    /** Dispatch room: first non-private non-club room, otherwise any non-club one, otherwise the first. */
    private fun pickDispatch(rooms: List<RoomSummary>): RoomSummary? =
        rooms.firstOrNull { !it.isPrivate && !it.isClub }
            ?: rooms.firstOrNull { !it.isClub }
            ?: rooms.firstOrNull()

    /** Reloads profile, orders and rooms; a failed request keeps the previous value. */
    suspend fun refresh() {
        // All three requests start before any await, so they run in parallel; runCatching inside
        // each one keeps a single failure from affecting the others.
        val p = appScope.async { runCatching { ProfileService.fetchProfile() }.getOrNull() }
        val o = appScope.async { runCatching { listOrders() }.getOrNull() }
        val r = appScope.async { runCatching { listRooms() }.getOrNull() }
        p.await()?.let { profile = it }
        o.await()?.let { orders = it; ordersLoaded = true }
        r.await()?.let { dispatchRoom = pickDispatch(it) }
    }

    /** Reloads only the rooms to update the dispatch room. */
    suspend fun refreshRooms() {
        runCatching { listRooms() }.getOrNull()?.let { dispatchRoom = pickDispatch(it) }
    }

    suspend fun refreshOrders() {
        runCatching { listOrders() }.getOrNull()?.let { orders = it; ordersLoaded = true }
    }

    /** Replaces the order with the same id or appends it. */
    fun update(order: Order) {
        // Every order with a matching id is replaced, and the list order is kept.
        orders = if (orders.any { it.id == order.id })
            orders.map { if (it.id == order.id) order else it }
        else orders + order
    }

    fun applyProfile(p: MasterProfile) { profile = p }

    fun startPolling() {
        // A second call does nothing while a job exists.
        if (pollJob != null) return
        pollJob = appScope.launch {
            refresh()
            // delay is cancellable, so stopPolling ends the loop during the wait.
            while (isActive) { delay(30_000); refresh() }
        }
    }

    /**
     * Clearing the job lets a later startPolling start a new loop.
     */
    fun stopPolling() { pollJob?.cancel(); pollJob = null }
}
