package ru.renberio.masters.features.chat

class ChatMediaIndexedKey(
    private val `$key`: Function2<Int, PickedChatMedia, Any>,
    private val `$items`: List<PickedChatMedia>,
) : Function1<Int, Any> {
    /**
     * An out-of-range index throws on lookup before the key function runs.
     */
    override operator fun invoke(index: Int): Any = `$key`.invoke(index, `$items`[index])
}
