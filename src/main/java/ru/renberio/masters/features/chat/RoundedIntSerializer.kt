/*
 * Turns a JSON number or numeric string into the nearest Int, and returns null for anything it
 * cannot parse; encoding writes the Int or null as is.
 */
package ru.renberio.masters.features.chat

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

object RoundedIntSerializer : KSerializer<Int?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("RoundedInt", PrimitiveKind.DOUBLE).nullable

    override fun serialize(encoder: Encoder, value: Int?) {
        if (value == null) encoder.encodeNull() else encoder.encodeInt(value)
    }

    override fun deserialize(decoder: Decoder): Int? {
        return if (decoder is JsonDecoder) {
            val element = decoder.decodeJsonElement()
            val prim = element as? JsonPrimitive ?: return null
            val d = prim.content.toDoubleOrNull() ?: return null
            // Math.round rounds half up, so "4.6" gives 5 and -2.5 gives -2.
            Math.round(d).toInt()
        } else {
            // Other formats read a plain Int, and any failure there becomes null.
            decoder.runCatching { decodeInt() }.getOrNull()
        }
    }
}
