package ru.renberio.masters.features.support

/** Feed item content type; every item shares the same (null) type. */
class FeedItemType(
    private val messages: List<SupportMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the element makes an out-of-range index throw, like the key function.
        messages[index]
        return null
    }
}
