/*
 * Streams a file as an OkHttp request body in chunks. It checks the cancel callback before each
 * read and reports the running byte count after each write.
 */
package ru.renberio.masters.features.chat

import java.io.File
import java.io.IOException
import kotlin.io.use
import kotlin.ranges.coerceAtLeast
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.source

/**
 * Generic RequestBody with upload progress callback.
 * Reports bytes written and total via [onProgress] and can cancel via [cancelled].
 */
class ChatProgressFileBody(
    private val file: File,
    private val type: MediaType,
    private val cancelled: () -> Boolean,
    private val onProgress: (bytes: Long, total: Long) -> Unit,
) : RequestBody() {

    override fun contentType(): MediaType = type

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        // Clamped to at least 1, so an empty file still reports a non-zero total, while
        // contentLength keeps the real length.
        val total = file.length().coerceAtLeast(1L)
        file.source().use { source ->
            val buffer = Buffer()
            var weritten = 0L
            while (true) {
                // Throwing aborts the request through OkHttp's IOException path, and use still
                // closes the file source.
                if (cancelled()) throw IOException("cancelled")
                // Reads at most 64 * 1024 = 65536 bytes at a time. Each write drains the buffer,
                // so it never grows past one chunk.
                val read = source.read(buffer, 64 * 1024L)
                if (read == -1L) break
                sink.write(buffer, read)
                weritten += read
                onProgress(weritten, total)
            }
        }
    }
}
