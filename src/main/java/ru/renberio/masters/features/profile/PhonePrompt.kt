package ru.renberio.masters.features.profile

// Признак того, что подсказка «указать телефон» уже показана. Флаг живёт только в памяти процесса,
// поэтому после перезапуска приложения сбрасывается.
internal object PhonePrompt {
    /**
     * Read and set only by ProfileScreen's phone prompt.
     */
    var shown: Boolean = false
}
