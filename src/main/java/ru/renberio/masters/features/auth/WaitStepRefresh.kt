/*
 * Hands the onboarding status refresh to the model and adds no logic of its own.
 */
package ru.renberio.masters.features.auth

private suspend fun waitStepRefresh(model: OnboardingModel) {
    model.refreshStatus()
}
