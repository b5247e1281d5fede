/*
 * Turns the generated AssistantMeta serializer into a nullable one. Encoding passes straight
 * through to that serializer, while decoding reads the whole JSON element and leaves building the
 * value to lenient.
 */
package ru.renberio.masters.features.chat

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

/**
 * Nullable wrapper around [AttachmentMeta.AssistantMeta]. Decoding works only
 * with a [JsonDecoder]; the element is handed to [lenient], any other decoder
 * yields null.
 */
internal object LenientAssistantSerializer : KSerializer<AttachmentMeta.AssistantMeta?> {
    /**
     * Nullable form of the generated descriptor, so the same structure is described but a JSON
     * null is allowed here.
     */
    override val descriptor: SerialDescriptor =
        AttachmentMeta.AssistantMeta.serializer().descriptor.nullable

    override fun serialize(encoder: Encoder, value: AttachmentMeta.AssistantMeta?) {
        // Null is written as JSON null; any other value goes through the generated serializer
        // unchanged.
        if (value == null) encoder.encodeNull()
        else encoder.encodeSerializableValue(AttachmentMeta.AssistantMeta.serializer(), value)
    }

    override fun deserialize(decoder: Decoder): AttachmentMeta.AssistantMeta? {
        val jd = decoder as? JsonDecoder ?: return null
        // Any element is read in one step, with no object check before lenient, so JsonNull or a
        // primitive is passed on too.
        val obj = jd.decodeJsonElement() ?: return null
        return lenient(obj, AttachmentMeta.AssistantMeta.serializer())
    }
}
