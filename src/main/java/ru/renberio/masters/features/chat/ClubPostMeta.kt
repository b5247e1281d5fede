/*
 * Holds a club post's metadata decoded with kotlinx.serialization; the post_id key maps to postId,
 * comments goes through RoundedIntSerializer, and defaults fill in any missing key.
 */
package ru.renberio.masters.features.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Metadata attached to a club post. */
@Serializable
data class ClubPostMeta(
    @SerialName("post_id") val postId: Int? = null,
    val kind: String = "",
    val label: String = "",
    val title: String = "",
    val body: String? = null,
    val direction: String = "",
    val sources: List<Source> = emptyList(),
    val video: Video? = null,
    @Serializable(with = RoundedIntSerializer::class)
    val comments: Int? = null,
) {
    @Serializable
    data class Source(val title: String? = null, val url: String = "")

    /**
     * Video attachment, null when absent; only url is non-null and defaults to empty.
     */
    @Serializable
    data class Video(
        val url: String = "",
        val title: String? = null,
        val author: String? = null,
        val thumb: String? = null,
    )
}
