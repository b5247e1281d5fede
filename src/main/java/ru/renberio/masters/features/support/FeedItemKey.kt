package ru.renberio.masters.features.support

/** Feed item key: passes the index and the message to the key function. */
class FeedItemKey(
    private val key: (Int, SupportMessage) -> Any,
    private val messages: List<SupportMessage>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException for an index outside this same messages list.
     */
    override fun invoke(index: Int): Any {
        return key(index, messages[index])
    }
}
