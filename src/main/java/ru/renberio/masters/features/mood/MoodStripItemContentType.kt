package ru.renberio.masters.features.mood

// Тип контента ячейки по индексу: тип контента элемента списка.
internal class MoodStripItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<MoodAuthor>,
) : Function1<Int, Any?> {
    /**
     * Index must be within items; a null type passes through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
