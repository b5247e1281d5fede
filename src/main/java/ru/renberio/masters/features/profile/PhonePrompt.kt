package ru.renberio.masters.features.profile

// Признак того, что подсказка «указать телефон» уже показана. Флаг живёт только в памяти процесса,
// поэтому после перезапуска приложения сбрасывается.
private object PhonePrompt {
    /**
     * Private to this file, so only code here can read or reset the flag.
     */
    var shown: Boolean = false
}
