package ru.renberio.masters.core.api

/** A non-2xx reply: its HTTP status and raw body (read by [serverMessage]). */
class ApiError(val status: Int, val body: String?) : Exception("HTTP $status")
