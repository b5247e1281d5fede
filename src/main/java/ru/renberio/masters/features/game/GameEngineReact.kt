package ru.renberio.masters.features.game

/** Реакция: без ошибок назад. */
internal suspend fun GameEngine.react(item: StoryItem, emoji: String) {
    // Any failure is ignored, so a reaction never surfaces an error.
    runCatching { StoriesApi.react(item.id, emoji) }
}
