/*
 * Reads a FlexNumber from a JSON number, a numeric string or null, and turns anything unparsable
 * into a null value instead of failing. It writes the value back as a number, or as an empty
 * string when null.
 */
package ru.renberio.masters.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

object FlexNumberSerializer : KSerializer<FlexNumber> {
    /**
     * Declared as a string primitive, so non-JSON formats exchange the value as text.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("FlexNumber", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): FlexNumber {
        if (decoder is JsonDecoder) {
            val element = decoder.decodeJsonElement()
            return when {
                element is JsonNull -> FlexNumber(null)
                // A quoted "12.5" yields 12.5, while "" or "abc" yield null.
                element is JsonPrimitive ->
                    FlexNumber(element.doubleOrNull ?: element.content.toDoubleOrNull())
                else -> FlexNumber(null)
            }
        }
        return FlexNumber(decoder.decodeString().toDoubleOrNull())
    }

    override fun serialize(encoder: Encoder, value: FlexNumber) {
        if (encoder is JsonEncoder) {
            // A null value is written as an empty string, which deserialize reads back as null.
            value.value?.let { encoder.encodeDouble(it) } ?: encoder.encodeString("")
        } else {
            encoder.encodeString(value.value?.toString() ?: "")
        }
    }
}
