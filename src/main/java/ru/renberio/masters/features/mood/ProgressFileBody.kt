/*
 * Upload body whose writeTo copies the file into the sink in 64 KiB reads and calls the progress
 * callback after every chunk written.
 */
package ru.renberio.masters.features.mood

import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.source

/** OkHttp RequestBody that streams a file from disk and reports upload progress (0..1). */
internal class ProgressFileBody(
    val file: File,
    val type: MediaType,
    val onProgress: (Float) -> Unit,
) : RequestBody() {
    override fun contentType() = type
    override fun contentLength() = file.length()
    override fun writeTo(sink: BufferedSink) {
        // Clamped to at least 1 so the division below can't be by zero; an empty file makes the
        // first read return -1 and reports no progress.
        val total = file.length().coerceAtLeast(1)
        file.source().use { source ->
            var written = 0L
            val buffer = Buffer()
            var read = source.read(buffer, 64 * 1024)
            while (read != -1L) {
                sink.write(buffer, read)
                written += read
                // E.g. 65536 of 131072 bytes gives 0.5; the clamp holds the value at 1 if the file
                // grew after its length was read.
                onProgress((written / total.toFloat()).coerceIn(0f, 1f))
                read = source.read(buffer, 64 * 1024)
            }
        }
    }
}
