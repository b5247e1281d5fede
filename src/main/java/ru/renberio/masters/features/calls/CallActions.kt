/*
 * Defines five call controls with two implementations: Engine passes each straight to the matching
 * CallEngine function, while None ignores every call, so a caller can keep a CallActions whether
 * or not a real call exists.
 */
package ru.renberio.masters.features.calls

interface CallActions {
    fun accept()
    fun reject()
    fun hangUp()
    fun toggleMute()
    fun toggleSpeaker()

    /** Реальные действия — поверх подключённого [CallEngine]. */
    object Engine : CallActions {
        override fun accept() = CallEngine.acceptCall()
        override fun reject() = CallEngine.rejectCall()
        override fun hangUp() = CallEngine.hangUp()
        override fun toggleMute() = CallEngine.toggleMute()
        override fun toggleSpeaker() = CallEngine.toggleSpeaker()
    }

    /** Заглушки (нет настоящего звонка). */
    object None : CallActions {
        override fun accept() {}
        override fun reject() {}
        override fun hangUp() {}
        override fun toggleMute() {}
        override fun toggleSpeaker() {}
    }
}
