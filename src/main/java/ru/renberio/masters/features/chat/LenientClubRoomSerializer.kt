package ru.renberio.masters.features.chat

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject

/**
 * Nullable wrapper for [ClubRoomInfo]. Anything other than a JSON object
 * (or a non-JSON decoder) decodes to null; objects are handed to [lenient].
 */
object LenientClubRoomSerializer : KSerializer<ClubRoomInfo?> {
    /**
     * The descriptor is marked nullable to match the nullable ClubRoomInfo type this serializer
     * handles.
     */
    override val descriptor: SerialDescriptor =
        ClubRoomInfo.serializer().descriptor.nullable

    override fun serialize(encoder: Encoder, value: ClubRoomInfo?) {
        if (value == null) encoder.encodeNull()
        else encoder.encodeSerializableValue(ClubRoomInfo.serializer(), value)
    }

    override fun deserialize(decoder: Decoder): ClubRoomInfo? {
        val jd = decoder as? JsonDecoder ?: return null
        // Arrays, primitives and JSON null fail this cast and become null instead of raising a
        // decode error.
        val obj = jd.decodeJsonElement() as? JsonObject ?: return null
        return lenient(obj, ClubRoomInfo.serializer())
    }
}
