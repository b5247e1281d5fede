package ru.renberio.masters.core.model

import kotlinx.serialization.Serializable

/**
 * Число, которое может прийти строкой, числом или null (fail-soft).
 */
@Serializable(with = FlexNumberSerializer::class)
data class FlexNumber(val value: Double?)
