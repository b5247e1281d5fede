package ru.renberio.masters.features.support

/**
 * Колбэки, через которые хост поднимает звонок по запросу окна поддержки.
 */
object CallLauncher {
    /** Идёт ли уже звонок — чтобы не поднимать второй. */
    var isBusy: () -> Boolean = { false }

    /**
     * Поднять исходящий звонок по support-флоу: тип собеседника (ROOT/MANAGER/MASTER), его id и имя.
     */
    var start: ((type: String, id: Int, name: String) -> Unit)? = null
}
