/*
 * Holds attachment metadata as kotlinx.serialization data classes. Every top-level field defaults
 * to null, so keys that are absent simply decode as null. Snake_case JSON keys are mapped onto
 * camelCase properties through SerialName.
 */
package ru.renberio.masters.features.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Parsed form of an attachment's `meta` blob. Every field is optional; the nested blocks are
 * decoded through lenient serializers.
 */
@Serializable
data class AttachmentMeta(
    val w: Int? = null,
    val h: Int? = null,
    val blurhash: String? = null,
    @Serializable(with = LenientCircleSerializer::class)
    val circle: CircleMeta? = null,
    @Serializable(with = LenientAssistantSerializer::class)
    val assistant: AssistantMeta? = null,
    val duration: Double? = null,
    val poster: String? = null,
    val size: Double? = null,
    val name: String? = null,
    val album: String? = null,
    @SerialName("album_index") val albumIndex: Int? = null,
    val processing: Boolean? = null,
    val failed: Boolean? = null,
    val expired: Boolean? = null,
    @Serializable(with = LenientClubPostSerializer::class)
    val club: ClubPostMeta? = null,
    @SerialName("club_ai") val clubAi: Boolean? = null,
) {
    /**
     * Shape of the circle block. As in the outer class, every field defaults to null, so an empty
     * object decodes to all nulls.
     */
    @Serializable
    data class CircleMeta(
        val url: String? = null,
        /** Decoded through [RoundedIntSerializer]. */
        @Serializable(with = RoundedIntSerializer::class)
        val duration: Int? = null,
        val expired: Boolean? = null,
    )

    /**
     * Every key is optional here. order_id, conference_id and scheduled_at arrive in snake_case
     * and are renamed. scheduledAt stays a raw string, with no date parsing in this class.
     */
    @Serializable
    data class AssistantMeta(
        val kind: String? = null,
        @SerialName("order_id") val orderId: Int? = null,
        val buttons: List<AssistantButton>? = null,
        @SerialName("conference_id") val conferenceId: Int? = null,
        val title: String? = null,
        @SerialName("scheduled_at") val scheduledAt: String? = null,
    )

    /**
     * Unlike the other classes, id and title have no defaults, so the generated serializer rejects
     * any button object that lacks either one.
     */
    @Serializable
    data class AssistantButton(
        val id: String,
        val title: String,
        val tone: String? = null,
    )
}
