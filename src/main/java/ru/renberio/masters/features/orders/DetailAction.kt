/*
 * Enumerates seven order actions, from Accept through Refuse and Dobor.
 */
package ru.renberio.masters.features.orders

enum class DetailAction {
    Accept,
    EnRoute,
    OnPlace,
    Close,
    Diag,
    Refuse,
    Dobor,
}
