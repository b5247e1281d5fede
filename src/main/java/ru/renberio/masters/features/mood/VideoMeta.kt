/*
 * Carries a video's duration in milliseconds, pixel size and MIME type.
 */
package ru.renberio.masters.features.mood

internal class VideoMeta(val durationMs: Long, val width: Int, val height: Int, val mime: String)
