package ru.renberio.masters.features.auth

import kotlinx.serialization.Serializable

/** Город из меты онбординга; [country] — код страны ("by", "kz"). */
@Serializable
data class ObCity(val id: Int, val name: String = "", val country: String = "")
