/*
 * Checks the master's shared state against the stub: ProfileService's profile and avatar calls,
 * MasterContext.refresh and BalanceGate.load. Plain service calls run under runBlocking.
 * MasterContext.refresh goes through onMain, which starts the block in MainScope, pumps the main
 * looper with waitFor until the Deferred is done, and only then awaits it. Each test signs in
 * first, and two of them end by logging out to show how failing requests leave the state.
 */
package ru.renberio.masters.core.state

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.renberio.masters.AppTest
import ru.renberio.masters.core.api.ApiConfig
import ru.renberio.masters.core.api.Session
import ru.renberio.masters.core.model.ProfileService
import ru.renberio.masters.stub.objs
import java.net.URL

/** The master's shared state against the stub: profile and avatar, MasterContext.refresh and BalanceGate.load. */
class MasterStateTest : AppTest() {
    /** Runs [block] on the main thread (where appScope resumes) while the main looper turns. */
    private fun <T> onMain(block: suspend () -> T): T {
        // Awaiting at once would block the very thread whose looper must turn for the block to
        // run. Once the block is complete, await returns immediately and rethrows any failure.
        val d = MainScope().async { block() }
        waitFor { d.isCompleted }
        return runBlocking { d.await() }
    }

    @Test fun profileAvatarUploadAndDelete() {
        signIn("master@example.com", "master123")
        val p = runBlocking { ProfileService.fetchProfile() }
        assertEquals("Петров", p.lastName)
        assertEquals(30.0, p.currentPercent?.value)

        val jpeg = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)
        // uploadAvatar returns a nullable URL, so !! fails the test on null. The URL is relative,
        // and mediaUrl prefixes it with the backend origin before the bytes are read back over
        // HTTP and compared.
        val url = runBlocking { ProfileService.uploadAvatar(jpeg) }!!
        assertArrayEquals(jpeg, URL(ApiConfig.mediaUrl(url)).readBytes())
        assertEquals(url, runBlocking { ProfileService.fetchProfile() }.avatarUrl)

        runBlocking { ProfileService.deleteAvatar() }
        assertNull(runBlocking { ProfileService.fetchProfile() }.avatarUrl)
    }

    @Test fun refreshLoadsProfileAllOrderPagesAndTheDispatchRoom() {
        signIn("master@example.com", "master123")
        // A page size of 3 makes refresh fetch the orders over several pages. The finally block
        // puts the size back to 20.
        backend.pageSize = 3
        try { onMain { MasterContext.refresh() } } finally { backend.pageSize = 20 }
        assertEquals("Иван Петров", MasterContext.fullName)
        // The initials take the first letters of the first and last names: Иван Петров gives ИП.
        assertEquals("ИП", MasterContext.initials)
        // The expected orders are the stub's orders whose nested master object has id 7. Both
        // sides are sorted because the order of the pages is not asserted.
        val mine = backend.db.objs("orders").filter { (it["master"] as Map<*, *>?)?.get("id") == 7 }.map { it["id"] }
        assertEquals(mine.sortedBy { it as Int }, MasterContext.orders.map { it.id }.sorted())
        assertTrue(MasterContext.ordersLoaded)
        assertEquals("BYN", MasterContext.currency)
        assertEquals("Диспетчерская", MasterContext.dispatchRoom?.name)

        // Signed out, every request fails: the previous values are kept.
        Session.logout()
        // After logout every call inside refresh fails, and the orders and profile from the
        // earlier refresh remain.
        onMain { MasterContext.refresh() }
        assertEquals(mine.size, MasterContext.orders.size)
        assertNotNull(MasterContext.profile)
    }

    @Test fun balanceGateLoadReadsTheProfileAndFailsOpen() {
        signIn("blocked@example.com", "master123")
        runBlocking { BalanceGate.load() }
        assertTrue(BalanceGate.isBlocked)
        assertNotNull(BalanceGate.commission)
        // load publishes the same commission to BalanceGate and to CommissionState.block.
        assertEquals(BalanceGate.commission, CommissionState.block)
        assertEquals(8, MasterContext.profile?.id)
        // While blocked, the Home tab is locked but the Orders tab is not.
        assertTrue(BalanceGate.locked(Tab.Home) && !BalanceGate.locked(Tab.Orders))

        signIn("master@example.com", "master123")
        runBlocking { BalanceGate.load() }
        // Loading for the unblocked master gives Loaded(false) and clears the commission left over
        // from the blocked one.
        assertEquals(BalanceGate.State.Loaded(false), BalanceGate.state)
        assertNull(BalanceGate.commission)

        Session.logout()
        runBlocking { BalanceGate.load() }
        // When load fails, the gate ends in Failed with isBlocked false, so nothing is locked.
        assertTrue(BalanceGate.state is BalanceGate.State.Failed)
        assertFalse(BalanceGate.isBlocked)
    }
}
