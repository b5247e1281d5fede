package ru.renberio.masters.features.support

/**
 * Колбэки, через которые хост поднимает звонок по запросу окна поддержки.
 */
object CallLauncher {
    /** Идёт ли уже звонок — чтобы не поднимать второй. */
    var isBusy: () -> Boolean = { false }

    /**
     * Поднять исходящий звонок по support-флоу; [partnerRole] — роль собеседника.
     */
    var start: ((channelId: String, chatId: Int, partnerRole: String) -> Unit)? = null
}
