package ru.renberio.masters.features.calls

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * Мик + удалённый поток -> m4a (AAC/MP4) файл записи звонка.
 * Микрофон и удалённый поток сводятся в один моно 48 kHz микс (оба буфера в общей
 * 48k-сетке, ресэмплинг int-div), кодируются MediaCodec AAC и пишутся
 * MediaMuxer’ом. Публичный API возвращает готовый файл или null.
 *
 * Кодирование и запись идут на выделенном single-thread executor’е; onMic/onRemote
 * только кладут сэмплы в кольца под lock и после сброса capturing в finish()
 * ничего больше не принимают.
 */
class CallRecorder(private val dir: File) {
    /** Подача сэмплов разрешена. Пишется ТОЛЬКО из writer-потока (набор до capture, сброс в finish). */
    @Volatile private var capturing = false

    private val lock = Object()
    private val playRing = SampleRing(24_000)   // удалённый поток, кадры 48 kHz (~0.5 с)
    private val mixRing = SampleRing(96_000)    // микс до кодека (~2 с)

    private val writer = Executors.newSingleThreadScheduledExecutor()
    private var timer: ScheduledFuture<*>? = null

    private var codec: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    private var track = -1
    private var muxerStarted = false
    private var framesWritten = 0L     // отдано кодеку кадров (длительность)
    private var framesQueued = 0L      // отправлено во входные буферы (PTS = framesQueued/48000)
    private var file: File? = null

    /** Поднимает m4a/AAC/MP4 и запускает дренаж раз в 250 мс. */
    fun beginCapture() {
        writer.execute {
            // Repeated beginCapture while a file is open does nothing.
            if (file != null) return@execute
            try {
                val f = File(dir, "call-${UUID.randomUUID()}.m4a")
                val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1).apply {
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setInteger(MediaFormat.KEY_BIT_RATE, 32_000)
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
                }
                val c = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
                c.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                c.start()
                // The codec is stored before MediaMuxer is built, so if the muxer throws, the
                // catch still releases the codec; file is still null then, so nothing is deleted.
                codec = c
                muxer = MediaMuxer(f.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                file = f
                framesWritten = 0L
                framesQueued = 0L
                synchronized(lock) {
                    playRing.clear(); mixRing.clear()
                    capturing = true   // ПОСЛЕ reset — иначе захваченный кадр мог бы пропасть
                }
                // Runs on the same single-thread writer, so periodic drains never overlap
                // finish().
                timer = writer.scheduleWithFixedDelay({ drain(false) }, 250, 250, TimeUnit.MILLISECONDS)
            } catch (_: Exception) {
                releaseCodec(); file?.delete(); file = null
            }
        }
    }

    /** Подача чанка с микрофона. */
    fun onMic(data: ByteArray, sampleRate: Int, channels: Int) {
        if (!capturing) return   // до beginCapture молчим, поток мика не накапливаем
        val sb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        // Bytes / 2 per 16-bit sample / channels; e.g. 1920 bytes stereo gives 480 frames (10 ms
        // at 48 kHz).
        val micFrames = data.size / 2 / max(1, channels)
        synchronized(lock) {
            if (!capturing) return   // finish() уже снял флаг после этого callback — гонка вылетит сюда

            // A non-positive rate is treated as 48 kHz, with no resampling.
            if (sampleRate == SAMPLE_RATE || sampleRate <= 0) {
                for (i in 0 until micFrames) {
                    var s = 0; for (c in 0 until channels) s += sb.getShort((i * channels + c) * 2)
                    val mono = s / max(1, channels)
                    // Each mic frame pops one remote frame, so the mic pace drives the mix and
                    // remote audio waits in playRing.
                    mixRing.push((mono + playRing.pop()).coerceIn(-32768, 32767).toShort())
                }
            } else {
                // микрофонный кадр в общей 48k-сетке, ресэмплинг int-div
                val n = (micFrames * SAMPLE_RATE.toLong() / sampleRate).toInt()
                for (j in 0 until n) {
                    // Picks input j*16000/48000 = j/3 (each input repeated three times); min keeps
                    // the last index in range.
                    val i = min(micFrames - 1, (j * sampleRate.toLong() / SAMPLE_RATE).toInt())
                    var s = 0; for (c in 0 until channels) s += sb.getShort((i * channels + c) * 2)
                    val mono = s / max(1, channels)
                    mixRing.push((mono + playRing.pop()).coerceIn(-32768, 32767).toShort())
                }
            }
        }
    }

    /** Подача чанка удалённого потока. */
    fun onRemote(data: ByteBuffer, bitsPerSample: Int, sampleRate: Int, channels: Int, frames: Int) {
        if (!capturing || bitsPerSample != 16) return
        // Little-endian order is set on a duplicate, so the caller's buffer keeps its own order
        // and position.
        val d = data.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        val base = d.position()    // буфер может начинаться со смещения: абсолютные чтения учитывают базу
        synchronized(lock) {
            if (!capturing) return
            if (sampleRate == SAMPLE_RATE || sampleRate <= 0) {
                for (j in 0 until frames) {
                    var s = 0; for (c in 0 until channels) s += d.getShort(base + (j * channels + c) * 2)
                    playRing.push((s / max(1, channels)).toShort())
                }
            } else {
                val n = (frames * SAMPLE_RATE.toLong() / sampleRate).toInt()
                for (j in 0 until n) {
                    val i = min(frames - 1, (j * sampleRate.toLong() / SAMPLE_RATE).toInt())
                    var s = 0; for (c in 0 until channels) s += d.getShort(base + (i * channels + c) * 2)
                    playRing.push((s / max(1, channels)).toShort())
                }
            }
        }
    }

    /**
     * Останавливает захват, финализирует m4a и отдаёт файл либо null
     * (нужна >= 1 полная секунда записи). Блокирует вызывающий поток до
     * завершения writer’а, но не дольше 10 с; при таймауте или ошибке — null.
     */
    fun finish(): File? {
        return try {
            writer.submit(Callable<File?> {
                // Cleared under the lock: a producer already past its first check sees false
                // inside the lock and pushes nothing more.
                synchronized(lock) { capturing = false }
                timer?.cancel(false); timer = null
                // Every sample must reach the muxer before stop(), so the drain comes first.
                drain(true)          // сбрасываем остаток микса + кодек, пишем EOS
                runCatching { if (muxerStarted) muxer?.stop() }
                runCatching { muxer?.release() }
                muxer = null
                releaseCodec()
                val f = file; file = null
                if (f == null) return@Callable null
                // меньше секунды записи или без дорожки — файл удаляется
                if (framesWritten < SAMPLE_RATE.toLong() || !muxerStarted) { f.delete(); null } else f
            }).get(10, TimeUnit.SECONDS)
        } catch (_: Exception) {
            null
        } finally {
            // After this the executor rejects new tasks, so a recorder cannot be started again;
            // shutdown does not interrupt a task still running after a timeout.
            writer.shutdown()
        }
    }

    /**
     * Дренирует микс в AAC. endOfStream=false — периодический сброс накопленного.
     * Весь mixRing уходит В КОДЕК: дожимает остаток до EOS при
     * endOfStream=true. Зовётся только из writer-потока (единый владелец codec/muxer).
     */
    private fun drain(endOfStream: Boolean) {
        val c = codec ?: return
        try {
            while (true) {
                val available = synchronized(lock) { mixRing.count }
                // With endOfStream, an empty ring still goes on to queue a zero-length EOS buffer.
                if (available == 0 && !endOfStream) break   // нечего слать, ждём следующий тик

                val inIndex = c.dequeueInputBuffer(10_000)
                // No input buffer within 10 ms: the rest stays in mixRing for the next tick.
                if (inIndex < 0) break
                val ib = c.getInputBuffer(inIndex) ?: break
                ib.clear(); ib.order(ByteOrder.LITTLE_ENDIAN)
                // 4800 frames is 100 ms at 48 kHz; a mono sample takes 2 bytes.
                val take = minOf(available, ib.capacity() / 2, 4_800)   // ≤ 100 мс на буфер
                // Only this thread pops mixRing, so count cannot drop below take between the two
                // locks.
                synchronized(lock) { for (i in 0 until take) ib.putShort(mixRing.pop()) }

                // Stamped before adding take; e.g. after 96000 frames, PTS is 2,000,000 µs.
                val ptsUs = framesQueued * 1_000_000L / SAMPLE_RATE
                framesQueued += take
                val eos = endOfStream && synchronized(lock) { mixRing.count } == 0
                c.queueInputBuffer(inIndex, 0, take * 2, ptsUs,
                    if (eos) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                framesWritten += take
                drainOutput(c, false)   // мягко сливаем готовые пакеты
                if (eos) break
            }
            drainOutput(c, endOfStream)
        } catch (_: Exception) { /* кодек в плохом состоянии: чанк теряется */ }
    }

    /** Забирает закодированные пакеты и пишет их в muxer. При untilEos — до END_OF_STREAM. */
    private fun drainOutput(c: MediaCodec, untilEos: Boolean) {
        val info = MediaCodec.BufferInfo()
        var idleRetries = 0
        while (true) {
            // Blocks 10 ms per poll only while waiting for EOS; periodic drains just poll.
            val outIndex = c.dequeueOutputBuffer(info, if (untilEos) 10_000L else 0L)
            when {
                outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // Packets before the first format change are dropped by the muxerStarted check
                    // below.
                    track = muxer?.addTrack(c.outputFormat) ?: return
                    muxer?.start()
                    muxerStarted = true
                }
                outIndex >= 0 -> {
                    val ob = c.getOutputBuffer(outIndex)
                    // Config buffers are skipped; the muxer gets codec data from outputFormat in
                    // addTrack.
                    val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    if (ob != null && info.size > 0 && muxerStarted && !isConfig) {
                        ob.position(info.offset); ob.limit(info.offset + info.size)
                        muxer?.writeSampleData(track, ob, info)
                    }
                    c.releaseOutputBuffer(outIndex, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
                else -> {
                    // While waiting for EOS, gives up after 100 empty polls of 10 ms (about 1 s).
                    if (!untilEos || ++idleRetries > 100) break
                }
            }
        }
    }

    private fun releaseCodec() {
        // Each step is wrapped, so release still runs if stop throws.
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        codec = null
    }

    companion object {
        const val SAMPLE_RATE = 48_000
    }
}
