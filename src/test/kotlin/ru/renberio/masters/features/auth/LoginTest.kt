/*
 * Drives the login form from a logged-out start that @Before sets up by logging out and then
 * launching the app. Fields are found by their position among the text inputs, and buttons are
 * pressed through the semantics click action. A sign-in is recognised by the greeting ", Иван"
 * appearing on screen.
 */
package ru.renberio.masters.features.auth

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import ru.renberio.masters.AppTest
import ru.renberio.masters.core.api.Session

/** The login form's paths beyond the shell's: the keyboard's Go, a server failure, the register link. */
class LoginTest : AppTest() {
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Text inputs are indexed in composition order: 0 is the email and 1 is the password.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]
    /**
     * The click goes straight through the semantics action, with no touch gesture.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    @Before fun loggedOut() {
        Session.logout()
        launch()
    }

    @Test fun keyboardGoSignsInButNotWithAnEmptyPassword() {
        field(0).performTextInput("master@example.com")
        // Go with the password still empty sends no login: after a second of settling the state is
        // LoggedOut and no wrong-password message appears.
        field(1).performImeAction()
        settle(1000)
        assertTrue(Session.state.value is Session.State.LoggedOut)
        assertFalse(shows("Неверный email или пароль"))
        field(1).performTextInput("master123")
        field(1).performImeAction()
        waitFor { shows(", Иван") }
        assertTrue(Session.state.value is Session.State.LoggedIn)
    }

    @Test fun serverFailureShowsTheFallbackAndASecondTrySignsIn() {
        field(0).performTextInput("master@example.com")
        field(1).performTextInput("master123")
        // Putting a string where the users table should be makes the stub fail the login. put
        // returns the previous table so it can be restored.
        val users = synchronized(backend.lock) { backend.db.put("users", "unreadable") }
        try {
            tap("Войти")
            waitFor { shows("Не удалось войти. Проверьте соединение и попробуйте ещё раз.") }
        } finally {
            // The users table is restored in finally, so the second attempt and later tests see it
            // even if the wait above times out.
            synchronized(backend.lock) { backend.db["users"] = users }
        }
        assertTrue(Session.state.value is Session.State.LoggedOut)
        // The fields still hold the same credentials, so this second tap signs in and the fallback
        // message goes away.
        tap("Войти")
        waitFor { shows(", Иван") }
        assertFalse(shows("Не удалось войти"))
    }

    @Test fun registerLinkOpensItsSheet() {
        // The link opens a sheet and the session stays LoggedOut.
        tap("Нет аккаунта? Зарегистрироваться")
        waitFor { shows("Регистрация — в следующем релизе.") }
        assertTrue(Session.state.value is Session.State.LoggedOut)
    }
}
