package ru.renberio.masters.features.profile

/**
 * Коллбэк запуска звонка, задаётся извне.
 */
object ProfileCalls {
    /**
     * Stays null until assigned, so callers must handle an unset callback.
     */
    var startCall: ((callApi: String, appId: Int, clientId: String) -> Unit)? = null
}
