package ru.renberio.masters.features.calls

/**
 * Собеседник звонка.
 */
data class CallPeer(val type: CallUserType, val id: Int, val name: String)
