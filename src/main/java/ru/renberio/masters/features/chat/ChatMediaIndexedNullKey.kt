package ru.renberio.masters.features.chat

class ChatMediaIndexedNullKey(
    private val `$items`: List<PickedChatMedia>,
) : Function1<Int, Any?> {
    /**
     * An out-of-range index throws here, just as in the keyed variant.
     */
    override operator fun invoke(index: Int): Any? {
        // Item is read only for its bounds check; no content type is set
        `$items`[index]
        return null
    }
}
