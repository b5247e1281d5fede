package ru.renberio.masters.features.profile

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.renberio.masters.features.chat.compressedJpegData

// Сжатие выбранного фото в JPEG (общий compressedJpegData из features.chat).
internal object PickedImage {
    // Сжатый JPEG выбранного фото, либо null, если файл не удалось прочитать.
    suspend fun jpeg(context: Context, uri: Uri): ByteArray? = withContext(Dispatchers.IO) {
        // Failures opening or reading the URI, or a null stream, all return null instead of
        // throwing.
        val bytes = runCatching {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull() ?: return@withContext null
        compressedJpegData(bytes)
    }
}
