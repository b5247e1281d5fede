package ru.renberio.masters.features.chat

/** Занято ли аудио: идёт звонок, активен ассистент или открыта конференция. */
object MediaAudio {
    /**
     * A conference counts as busy from successful join until closeSession.
     */
    val busy: Boolean
        get() = !ChatHooks.callIdle() || SpecialCallState.assistantActive || MasterConferences.session != null
}
