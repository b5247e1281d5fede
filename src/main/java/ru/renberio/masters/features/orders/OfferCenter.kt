package ru.renberio.masters.features.orders

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * App-scoped owner of the polled offer list, the fresh-offer tick and the
 * per-offer countdown totals.
 */
object OfferCenter {
    val pushTypes: Set<String> = setOf(
        "dispatch_offer", "dispatch_wakeup", "dispatch_offer_cancel",
    )

    /**
     * The main dispatcher runs load on the main thread, where the plain sets and state are
     * written.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var timer: Job? = null
    private val seen = HashSet<Int>()
    private val hidden = HashSet<Int>() // removed locally — never re-listed

    var offers by mutableStateOf<List<DispatchOffer>>(emptyList()); private set
    /** Bumped when a fresh id lands. */
    var freshTick by mutableIntStateOf(0); private set
    /** Seconds until expiry (at least 1) when each offer was first seen. */
    val totals = HashMap<Int, Double>()

    /** Polls the offer list every 8 seconds until stopped. */
    fun startPolling() {
        if (timer != null) return
        // Started only once timer is set, so the first load is not skipped as stopped.
        timer = scope.launch(start = CoroutineStart.LAZY) {
            while (isActive) { load(); delay(8_000) }
        }
        timer?.start()
    }

    fun stopPolling() {
        timer?.cancel()
        timer = null
    }

    /** Fetches the offer list once, right away. */
    fun refreshNow() { scope.launch { load() } }

    /**
     * Also reached through refreshNow, which therefore fetches nothing while polling is stopped.
     */
    suspend fun load() {
        if (timer == null) return // polling stopped — skip the fetch
        // A failed fetch keeps the previous list.
        val fresh = runCatching { OffersApi.mine() }.getOrNull() ?: return
        val visible = fresh.filter { it.id !in hidden }
        var hasFresh = false
        visible.forEach { o ->
            if (seen.add(o.id)) {
                // Set only on first sighting: expiry 12.5 s away gives 12.5, and an expired offer
                // gives 1.0.
                totals[o.id] = maxOf(1.0, (o.expiresMillis - System.currentTimeMillis()) / 1000.0)
                hasFresh = true
            }
        }
        offers = visible
        // One bump per poll, however many ids are new.
        if (hasFresh) freshTick++
    }

    /** Hides this offer now and keeps it out of later polls. */
    fun remove(id: Int) {
        hidden += id
        offers = offers.filter { it.id != id }
    }

    fun reset() {
        stopPolling()
        offers = emptyList()
        // After reset, ids seen before count as fresh again.
        seen.clear()
        hidden.clear()
        totals.clear()
    }

}
