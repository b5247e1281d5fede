package ru.renberio.masters.features.chat

/**
 * Лимиты вложений чата.
 */
object ChatMediaLimits {
    // Картинки — 20 МБ, голосовые — 30 МБ на файл.
    const val IMAGE_MAX_BYTES: Long = 20L * 1024 * 1024
    /**
     * Binary megabytes: 30 × 1024 × 1024 = 31,457,280 bytes.
     */
    const val AUDIO_MAX_BYTES: Long = 30L * 1024 * 1024
    // Видео — 60 МБ на файл.
    const val VIDEO_MAX_BYTES: Long = 60L * 1024 * 1024
    // Не больше 10 вложений в одном сообщении.
    const val MAX_ITEMS: Int = 10

    /**
     * Параметры перекодирования видео для чата: длинная сторона кадра,
     * битрейт и максимальная длительность.
     */
    const val VIDEO_LONG_SIDE: Int = 1280
    /**
     * At this rate a 120-second video is about 37.5 MB before audio, within VIDEO_MAX_BYTES.
     */
    const val VIDEO_BITRATE: Int = 2_500_000 // ≈2.5 Мбит/с
    const val VIDEO_MAX_SEC: Int = 120

    // Порог размера видео, до которого исходный файл считается допустимым.
    const val RAW_VIDEO_OK_BYTES: Long = 20L * 1024 * 1024
}
