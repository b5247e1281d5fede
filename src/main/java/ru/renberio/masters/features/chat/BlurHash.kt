/*
 * Turns a BlurHash string into an opaque 32×32 bitmap. Base-83 digits give the component grid, an
 * AC scale, one DC colour and the AC colours. These are summed as cosine basis functions at each
 * pixel and converted from linear light back to sRGB. Results, null included, are cached per hash
 * string in a map guarded by its own lock.
 */
package ru.renberio.masters.features.chat

import android.graphics.Bitmap

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow

/**
 * Декодер BlurHash — размытая картинка-заставка,
 * пока грузится настоящее фото. Компоновка: [0] sizeFlag, [1] maxAC, [2..5] DC, далее AC.
 */
object BlurHash {
    private const val CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz#\$%*+,-.:;=?@[]^_{|}~"
    /**
     * Null results are cached too, so a hash that failed to decode is not tried again.
     */
    private val cache = HashMap<String, Bitmap?>()

    /**
     * Digits are read most significant first, and an unknown character counts as 0; for example
     * "10" gives 1*83+0 = 83.
     */
    private fun decode83(s: String): Int = s.fold(0) { acc, ch -> acc * 83 + maxOf(0, CHARS.indexOf(ch)) }
    private fun toLinear(v: Int): Double {
        val d = v / 255.0
        return if (d <= 0.04045) d / 12.92 else ((d + 0.055) / 1.055).pow(2.4)
    }
    private fun toSRGB(v: Double): Int {
        val c = v.coerceIn(0.0, 1.0)
        val res = (if (c <= 0.0031308) c * 12.92 else 1.055 * c.pow(1 / 2.4) - 0.055) * 255 + 0.5
        return res.toInt().coerceIn(0, 255)
    }
    private fun Double.signPow(e: Double) = if (this < 0) -(-this).pow(e) else pow(e)

    /** Возвращает декодированный BlurHash → Bitmap 32×32, либо null если хэш битый/пустой. */
    fun image(hash: String?): Bitmap? {
        if (hash == null || hash.length < 6) return null
        synchronized(cache) { if (cache.containsKey(hash)) return cache[hash] }
        val bmp = try { decode(hash) } catch (e: Exception) { null }
        synchronized(cache) { cache[hash] = bmp }
        return bmp
    }

    private fun decode(hash: String): Bitmap? {
        val sizeFlag = decode83(hash.substring(0, 1))
        // For example, sizeFlag 21 gives numX 4 and numY 3, so the hash must be 4 + 2*12 = 28
        // characters long.
        val numX = sizeFlag % 9 + 1
        val numY = sizeFlag / 9 + 1
        if (hash.length != 4 + 2 * numX * numY) return null
        // The digit 0..82 maps to (q+1)/166, so 82 gives 0.5.
        val maxValue = (decode83(hash.substring(1, 2)) + 1) / 166.0
        val colors = ArrayList<DoubleArray>()
        // The DC colour is four digits packed as 24-bit RGB, one byte per channel.
        colors.add(
            decode83(hash.substring(2, 6)).let { v ->
                doubleArrayOf(toLinear(v shr 16), toLinear((v shr 8) and 255), toLinear(v and 255))
            },
        )
        for (i in 1 until numX * numY) {
            val v = decode83(hash.substring(4 + i * 2, 6 + i * 2))
            // Each two-digit AC value holds three base-19 numbers. Each is centred to -9..9,
            // scaled to -1..1, squared with its sign kept, and then multiplied by maxValue; v = 0
            // gives -maxValue on every channel.
            colors.add(
                doubleArrayOf(
                    maxValue * (((v / 361) - 9).toDouble() / 9).signPow(2.0),
                    maxValue * (((v / 19 % 19) - 9).toDouble() / 9).signPow(2.0),
                    maxValue * (((v % 19) - 9).toDouble() / 9).signPow(2.0),
                ),
            )
        }
        val w = 32; val h = 32
        val pixels = IntArray(w * h)
        for (j in 0 until h) {
            for (i in 0 until w) {
                var r = 0.0; var g = 0.0; var b = 0.0
                for (jj in 0 until numY) {
                    for (ii in 0 until numX) {
                        val basis = cos(PI * i * ii / w) * cos(PI * j * jj / h)
                        // Colours are stored row-major, so component (ii, jj) sits at ii +
                        // jj*numX, with the DC at index 0.
                        val c = colors[ii + jj * numX]
                        r += c[0] * basis; g += c[1] * basis; b += c[2] * basis
                    }
                }
                // Alpha is always 0xFF, so the result has no transparency.
                pixels[j * w + i] = (0xFF shl 24) or (toSRGB(r) shl 16) or (toSRGB(g) shl 8) or toSRGB(b)
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }
}
