/*
 * Holds one user's onboarding progress as a single kotlinx.serialization value: contact and
 * location details, training choices, step-completion flags, contract and review fields, plus the
 * nested Pd and Creds records.
 */
package ru.renberio.masters.features.auth

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any of them; an empty object
 * yields status "" and learnLevel "experienced".
 */
@Serializable
data class ObState(
    val status: String = "",
    val fullName: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val emailVerified: Boolean = false,
    val country: String? = null,
    val cityId: Int? = null,
    val cityName: String? = null,
    val specialization: String? = null,
    val learnLevel: String = "experienced",
    val learnCourses: List<String> = emptyList(),
    val pdDone: Boolean = false,
    val pd: Pd? = null,
    val videoDone: Boolean = false,
    val selfDone: Boolean = false,
    val contractNo: String? = null,
    val signedAt: String? = null,
    val reviewNote: String? = null,
    val credentials: Creds? = null,
    val codeSentAt: String? = null,
) {
    /**
     * All fields are non-null strings defaulting to "", so an absent field reads as empty, not
     * null.
     */
    @Serializable data class Pd(
        val birth: String = "", val taxId: String = "",
        val docNumber: String = "", val docIssued: String = "", val address: String = "",
    )
    /**
     * login may be null, while password always holds a string.
     */
    @Serializable data class Creds(val login: String? = null, val password: String = "")
}
