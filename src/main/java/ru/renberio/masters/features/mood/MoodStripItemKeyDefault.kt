package ru.renberio.masters.features.mood

// Ключ ячейки по умолчанию: всегда null.
internal object MoodStripItemKeyDefault : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, including a null item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
