package ru.renberio.masters.features.push

/**
 * Notification permission state. [NOT_DETERMINED] means the user has not
 * decided yet; [GRANTED] and [DENIED] are the user's decision.
 */
enum class PushPermissionState {
    GRANTED,
    DENIED,
    NOT_DETERMINED,
}
