package ru.renberio.masters.features.profile

/**
 * Коллбэк запуска звонка, задаётся извне.
 */
object ProfileCalls {
    /**
     * Stays null until assigned, so callers must handle an unset callback.
     */
    var startCall: ((type: String, id: Int, name: String) -> Unit)? = null
}
