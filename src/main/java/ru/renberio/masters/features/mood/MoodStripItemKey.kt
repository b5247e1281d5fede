package ru.renberio.masters.features.mood

// Ключ ячейки по индексу: ключ элемента списка.
internal class MoodStripItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<MoodAuthor>,
) : Function1<Int, Any> {
    /**
     * Index must be within items; returns that item's non-null key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
