package ru.renberio.masters.core.model

import kotlinx.serialization.Serializable

/** Город заказа. */
@Serializable
data class OrderCity(
    val id: Int,
    val name: String = "",
    /** Валюта города. */
    val currency: String? = null,
)
