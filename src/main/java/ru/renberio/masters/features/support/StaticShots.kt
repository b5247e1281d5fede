/*
 * Holds one process-wide flag; volatile makes writes visible across threads.
 */
package ru.renberio.masters.features.support

object StaticShots {
    @Volatile
    var enabled: Boolean = false
}
