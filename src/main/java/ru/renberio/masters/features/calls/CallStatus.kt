/*
 * Enumerates call states: idle, outgoing, incoming, connecting and in-call.
 */
package ru.renberio.masters.features.calls

enum class CallStatus { IDLE, OUTGOING, INCOMING, CONNECTING, IN_CALL }
