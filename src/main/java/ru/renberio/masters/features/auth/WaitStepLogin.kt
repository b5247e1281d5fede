/*
 * Signs in with the onboarding password, then clears the onboarding token and dismisses; any
 * exception instead sets an error message on the model.
 */
package ru.renberio.masters.features.auth

import androidx.compose.runtime.MutableState
import ru.renberio.masters.core.api.Session

private suspend fun waitStepLogin(
    login: String,
    creds: ObState.Creds,
    dismiss: () -> Unit,
    model: OnboardingModel,
    loggingIn: MutableState<Boolean>,
) {
    try {
        Session.login(login, creds.password)
        OnboardApi.token = null
        dismiss()
    } catch (e: Exception) {
        model.errorText = "Не получилось войти — попробуйте через минуту"
    }
    // Outside the try, so the in-progress flag clears after success or failure.
    loggingIn.value = false
}
