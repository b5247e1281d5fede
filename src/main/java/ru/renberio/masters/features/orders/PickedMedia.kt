package ru.renberio.masters.features.orders

import ru.renberio.masters.core.api.MultipartFile

/**
 * One attached photo/video, with its raw bytes.
 */
class PickedMedia(
    val filename: String,
    val mimeType: String,
    val data: ByteArray,
) {
    /** Monotonic id of this item. */
    val id: Long = nextId++

    fun asMultipartFile(fieldName: String): MultipartFile =
        MultipartFile(fieldName, filename, mimeType, data)

    /**
     * Shared by all instances: ids start at 1 and rise by one per construction.
     */
    private companion object {
        var nextId: Long = 1
    }
}
