/*
 * Holds an optional callback that the lock screen uses to call an administrator by id and name.
 */
package ru.renberio.masters.features.locked

object LockedHooks {
    var startAdminCall: ((Int, String) -> Unit)? = null
}
