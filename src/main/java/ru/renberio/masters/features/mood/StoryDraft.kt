/*
 * Holds a captured story file with its kind, MIME type and optional duration.
 */
package ru.renberio.masters.features.mood

import java.io.File

internal class StoryDraft(
    val kind: String,
    val file: File,
    val mime: String,
    val duration: Double?,
)
