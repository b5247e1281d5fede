package ru.renberio.masters.features.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import ru.renberio.masters.core.api.Session
import ru.renberio.masters.core.api.userFacingMessage

/** Форма входа: email и пароль, вход через [Session.login]. */
class LoginViewModel : ViewModel() {
    var email by mutableStateOf("")
    var password by mutableStateOf("")
    var isSubmitting by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    /** On success Session switches to LoggedIn and the root leaves this screen. */
    suspend fun submit() {
        isSubmitting = true
        errorMessage = null
        try {
            Session.login(email, password)
        } catch (e: Exception) {
            errorMessage = userFacingMessage(e, "Не удалось войти. Проверьте соединение и попробуйте ещё раз.")
        } finally {
            isSubmitting = false
        }
    }
}
