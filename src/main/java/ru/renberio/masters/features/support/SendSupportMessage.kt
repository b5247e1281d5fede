package ru.renberio.masters.features.support

/** Sends the message through the support view model. */
internal suspend fun sendSupportMessage(model: SupportViewModel) {
    // Declared suspend, so it can only be called from a coroutine.
    model.send()
}
