package ru.renberio.masters.core.api

import kotlinx.serialization.Serializable

/** The `{results, next}` page envelope that [Api.fetchAllPages] follows. */
@Serializable
data class FlexiblePage<E>(val results: List<E> = emptyList(), val next: String? = null)

/** One file part of a multipart request. */
class MultipartFile(val fieldName: String, val filename: String, val mimeType: String, val data: ByteArray)

/** A city offered at registration; its currency ties it to a country. */
@Serializable
data class RegistrationCity(val id: Int, val name: String = "", val currency: String = "")
