package ru.renberio.masters.features.chat

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject

/**
 * Nullable wrapper for [ClubPostMeta]. Anything other than a JSON object
 * (or a non-JSON decoder) decodes to null; objects are handed to [lenient].
 */
object LenientClubPostSerializer : KSerializer<ClubPostMeta?> {
    /**
     * The descriptor is marked nullable to match the nullable ClubPostMeta type this serializer
     * handles.
     */
    override val descriptor: SerialDescriptor =
        ClubPostMeta.serializer().descriptor.nullable

    override fun serialize(encoder: Encoder, value: ClubPostMeta?) {
        if (value == null) encoder.encodeNull()
        else encoder.encodeSerializableValue(ClubPostMeta.serializer(), value)
    }

    override fun deserialize(decoder: Decoder): ClubPostMeta? {
        val jd = decoder as? JsonDecoder ?: return null
        // Arrays, primitives and JSON null fail this cast and become null instead of raising a
        // decode error.
        val obj = jd.decodeJsonElement() as? JsonObject ?: return null
        return lenient(obj, ClubPostMeta.serializer())
    }
}
