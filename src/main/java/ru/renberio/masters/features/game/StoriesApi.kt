/*
 * Wraps the stories endpoints of Api as suspend calls. feed and claim decode the JSON reply, using
 * "{}" for a blank body so the data classes fall back to their defaults. seen, react and reply
 * ignore any reply. The calls share no state and need no order.
 */
package ru.renberio.masters.features.game

import kotlinx.serialization.Serializable
import ru.renberio.masters.core.api.Api

/** «Истории»: лента каналов. */
object StoriesApi {
    /** Лента = envelope со списком СГРУППИРОВАННЫХ каналов. */
    suspend fun feed(): List<StoryChannelGroup> =
        Api.json.decodeFromString<Feed>(
            Api.rawRequest("/masters/stories/feed/", "GET", null, false, 30L).ifBlank { "{}" },
        ).channels

    suspend fun seen(id: Int) { Api.requestVoid("/masters/stories/$id/seen/", "POST") }

    /** coins может не прийти (null). */
    suspend fun claim(id: Int): Claim = Api.json.decodeFromString(
        Claim.serializer(),
        Api.rawRequest("/masters/stories/$id/claim/", "POST", null, false, 30L).ifBlank { "{}" },
    )

    /**
     * The emoji is sent as a JSON body with a single emoji field.
     */
    suspend fun react(id: Int, emoji: String) {
        Api.rawRequest("/masters/stories/$id/react/", "POST",
            Api.encode(EmojiBody.serializer(), EmojiBody(emoji)), false, 30L)
    }

    suspend fun reply(id: Int, text: String) {
        Api.rawRequest("/masters/stories/$id/reply/", "POST",
            Api.encode(TextBody.serializer(), TextBody(text)), false, 30L)
    }

    /**
     * A reply with no channels key, or a blank reply, makes feed return an empty list.
     */
    @Serializable private data class Feed(val channels: List<StoryChannelGroup> = emptyList())

    /**
     * A blank claim reply yields reward 0 and coins null.
     */
    @Serializable data class Claim(val reward: Int = 0, val coins: Int? = null)

    @Serializable private data class EmojiBody(val emoji: String)
    @Serializable private data class TextBody(val text: String)
}
