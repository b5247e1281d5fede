package ru.renberio.masters.core.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/** Значение может прийти числом, null'ом или пустой строкой (см. FlexNumberSerializer). */
internal fun JsonElement?.flexDouble(): Double? {
    // Non-primitives give null. JSON null has the content "null", so it also gives null.
    val primitive = this as? JsonPrimitive ?: return null
    return primitive.content.toDoubleOrNull()
}
