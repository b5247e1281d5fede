/*
 * Encodes ChatSenderType as one plain string and decodes it back, so the enum travels as its raw
 * role text.
 */
package ru.renberio.masters.features.chat

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

// Неизвестное значение ⇒ System.
object ChatSenderTypeSerializer : KSerializer<ChatSenderType> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("ChatSenderType", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: ChatSenderType) = encoder.encodeString(value.raw)
    /**
     * Decoding goes through of(), so "MANAGER_LIMITED" becomes Manager and re-encodes as
     * "MANAGER", not as the original text.
     */
    override fun deserialize(decoder: Decoder): ChatSenderType = ChatSenderType.of(decoder.decodeString())
}
