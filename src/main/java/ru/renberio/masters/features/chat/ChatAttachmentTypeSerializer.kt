/*
 * Converts ChatAttachmentType to and from its raw string, so kotlinx.serialization stores the type
 * as a plain string value.
 */
package ru.renberio.masters.features.chat

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ChatAttachmentTypeSerializer : KSerializer<ChatAttachmentType> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("ChatAttachmentType", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: ChatAttachmentType) {
        // Writes the same raw field that deserialize matches on, so a value written here reads
        // back as the same entry.
        encoder.encodeString(value.raw)
    }

    override fun deserialize(decoder: Decoder): ChatAttachmentType {
        val raw = decoder.decodeString()
        // An unrecognised string becomes None rather than throwing, and if two entries share a raw
        // value the first one in declaration order wins.
        return ChatAttachmentType.entries.firstOrNull { it.raw == raw } ?: ChatAttachmentType.None
    }
}
