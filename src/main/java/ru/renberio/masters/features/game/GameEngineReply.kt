/*
 * Sends a reply to a story and tells the player by toast whether it went through.
 */
package ru.renberio.masters.features.game

// === Ответ на историю в диспетчерскую ===
internal suspend fun GameEngine.sendReply(id: Int, text: String) {
    try {
        StoriesApi.reply(id, text)
        showToast("Ответ отправлен в диспетчерскую", "✉️")
    } catch (_: Throwable) {
        // Any error from the call is caught here, so the caller only sees this toast.
        showToast("Не удалось отправить ответ", "⚠️")
    }
}
