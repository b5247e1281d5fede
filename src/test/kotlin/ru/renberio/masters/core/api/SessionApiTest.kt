/*
 * Checks the session layer against the stub backend: the login state and stored tokens, the
 * registration form's round trip into the stub's database, and Api's handling of a 401. Session
 * and TokenStore are shared singletons, so each test first signs in or logs out to reach a known
 * state. The failure helper turns the ApiError a suspend call is expected to throw into a value,
 * so its status and user-facing message can be asserted.
 */
package ru.renberio.masters.core.api

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import ru.renberio.masters.AppTest
import ru.renberio.masters.core.model.ProfileService
import ru.renberio.masters.stub.objs

/** The session's network jobs against the stub: login, registration, and Api's refresh-once on a 401. */
class SessionApiTest : AppTest() {
    /**
     * JUnit's fail returns Unit, so the extra throw gives the try branch the type Nothing. The
     * AssertionError it raises is not an ApiError, so it escapes the catch and the test fails.
     */
    private fun failure(block: suspend () -> Unit): ApiError =
        try { runBlocking { block() }; fail("no error"); throw AssertionError() } catch (e: ApiError) { e }

    @Test fun loginWithRightPasswordGivesClaimsAndWrongOneAShowableError() {
        signIn("master@example.com", "master123")
        // The cast itself fails the test if the state is anything other than LoggedIn.
        val claims = (Session.state.value as Session.State.LoggedIn).claims
        assertEquals(7, claims.userId)
        assertEquals("MASTER", claims.role)
        assertEquals("Иван", claims.name)
        // exp is in epoch seconds, so the current time in milliseconds is divided by 1000 before
        // the comparison.
        assertTrue(claims.master == true && claims.exp > System.currentTimeMillis() / 1000)
        assertTrue(TokenStore.refresh != null)

        // Logging out first means the wrong-password attempt starts from LoggedOut, and the
        // asserts after it show that a failed login leaves the state there with no access token.
        Session.logout()
        val e = failure { Session.login("master@example.com", "wrong") }
        // "Ошибка" is only the fallback; the expected text is the server's own refusal message.
        assertEquals("Неверный email или пароль", userFacingMessage(e, "Ошибка"))
        assertEquals(Session.State.LoggedOut, Session.state.value)
        assertNull(TokenStore.access)
    }

    @Test fun registrationSendsTheFormForAListedCity() {
        val cities = runBlocking { Session.registrationCities() }
        // The stub lists the cities in this order, so index 1 is Алматы with KZT and index 2 is
        // Москва.
        assertEquals(listOf("Минск", "Алматы", "Москва"), cities.map { it.name })
        assertEquals("KZT", cities[1].currency)

        runBlocking { Session.register("new@example.com", "secret1", "Пётр", cities[2].id, "+79001234567", "base", listOf("pc")) }
        // single fails the test if the stub holds no request, or more than one, for this email.
        val saved = backend.db.objs("registration_requests").single { it["email"] == "new@example.com" }
        assertEquals(listOf(cities[2].id, "+79001234567", "base", listOf("pc")),
            listOf(saved["city"], saved["phone"], saved["learn_level"], saved["learn_courses"]))
        // A second request for the same email is refused with a message the form can show.
        val e = failure { Session.register("new@example.com", "secret1", "Пётр", cities[2].id) }
        assertEquals("Заявка с таким email уже есть", e.userFacingMessage("Ошибка"))
    }

    @Test fun expiredAccessIsRefreshedOnceAndTheRequestReplayed() {
        signIn("master@example.com", "master123")
        val old = TokenStore.access
        // Revoking makes the stored access token draw a 401. The profile call still returns id 7
        // because Api refreshes once and replays the request with a new access token.
        backend.revokeAccessTokens()
        assertEquals(7, runBlocking { ProfileService.fetchProfile() }.id)
        assertNotEquals(old, TokenStore.access)
        assertTrue(Session.state.value is Session.State.LoggedIn)

        // A replay that still gets 401 fails without signing out.
        backend.accessLifetimeSeconds = 0
        try {
            backend.revokeAccessTokens()
            assertEquals(401, failure { ProfileService.fetchProfile() }.status)
            // The refresh token and the LoggedIn state both survive a 401 on the replay.
            assertTrue(TokenStore.refresh != null && Session.state.value is Session.State.LoggedIn)
        } finally { backend.accessLifetimeSeconds = 900 }
    }

    @Test fun refusedRefreshSignsOut() {
        signIn("master@example.com", "master123")
        // The current access token is kept and the refresh token is swapped for one the stub does
        // not know, so the refresh after the 401 is refused.
        TokenStore.save(TokenStore.access!!, "rt-unknown")
        backend.revokeAccessTokens()
        assertEquals(401, failure { ProfileService.fetchProfile() }.status)
        // A refused refresh clears both tokens and moves the session to LoggedOut, while the
        // caller still sees the original 401.
        assertEquals(Session.State.LoggedOut, Session.state.value)
        assertNull(TokenStore.access)
        assertNull(TokenStore.refresh)
    }
}
