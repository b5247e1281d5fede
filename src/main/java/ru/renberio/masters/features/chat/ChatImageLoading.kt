package ru.renberio.masters.features.chat

import android.graphics.Bitmap

/**
 * Global switches for image loading in the chat.
 */
object ChatImageLoading {
    /** `true` enables loading of chat images. */
    var enabled = true

    /** `true` shows animated images as static ones. */
    var staticAnimations = false

    /** Bitmap set by tests; `null` by default. */
    var testBitmap: Bitmap? = null
}
