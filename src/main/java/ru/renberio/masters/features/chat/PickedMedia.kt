package ru.renberio.masters.features.chat

import ru.renberio.masters.core.api.MultipartFile

/** Media picked for a message, held in memory. */
class PickedMedia(val filename: String, val mimeType: String, val data: ByteArray) {
    /**
     * The field name varies per request; filename, MIME type and bytes come from this item.
     */
    fun asMultipartFile(fieldName: String) = MultipartFile(fieldName, filename, mimeType, data)
}
