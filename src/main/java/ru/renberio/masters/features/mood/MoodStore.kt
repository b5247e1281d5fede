package ru.renberio.masters.features.mood

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * In-memory mood feed with optimistic local updates for the reaction /
 * viewed / remove actions so the UI is instant.
 */
object MoodStore {
    var feed by mutableStateOf<MoodFeed?>(null)
        private set

    suspend fun refresh() {
        // A failed fetch is swallowed, so the previous feed stays on screen.
        runCatching { MoodApi.feed() }.onSuccess { feed = it }
    }

    /** Apply [change] to the story with [storyId], recomputing hasUnseen on its author. */
    private fun update(storyId: Int, change: (MoodStory) -> MoodStory) {
        // Until a refresh succeeds there is no feed, so local changes are ignored.
        val cur = feed ?: return
        val authors = cur.authors.map { a ->
            if (a.stories.none { it.id == storyId }) a
            else {
                val stories = a.stories.map { s -> if (s.id == storyId) change(s) else s }
                // Recomputed from the updated stories: marking an author's only unseen story seen
                // turns hasUnseen false.
                a.copy(hasUnseen = stories.any { !it.seen }, stories = stories)
            }
        }
        feed = cur.copy(authors = authors)
    }

    fun markSeenLocal(storyId: Int) = update(storyId) { it.copy(seen = true) }
    fun setReactionLocal(storyId: Int, emoji: String) = update(storyId) { it.copy(reaction = emoji) }

    fun removeLocal(storyId: Int) {
        val cur = feed ?: return
        // An author whose last story is removed is dropped from the feed entirely.
        val authors = cur.authors.mapNotNull { a ->
            val stories = a.stories.filter { it.id != storyId }
            if (stories.isEmpty()) null
            else a.copy(stories = stories)
        }
        feed = cur.copy(authors = authors)
    }
}
