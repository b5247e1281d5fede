/*
 * One conference invite; absent name or status decode as empty strings.
 */
package ru.renberio.masters.features.conference

import kotlinx.serialization.Serializable

@Serializable data class ConfInvite(val name: String = "", val status: String = "")
