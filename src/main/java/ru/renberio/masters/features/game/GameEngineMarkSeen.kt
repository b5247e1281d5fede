/*
 * Reports a story as seen, silently ignoring any failure.
 */
package ru.renberio.masters.features.game

internal suspend fun GameEngine.markSeen(id: Int) {
    runCatching { StoriesApi.seen(id) }
}
