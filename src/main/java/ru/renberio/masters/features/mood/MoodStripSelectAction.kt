/*
 * A reusable click callback that opens the story viewer by writing the authors list and the
 * selected author's indexOf position into viewerState.
 */
package ru.renberio.masters.features.mood

import androidx.compose.runtime.MutableState

import kotlin.Pair

internal class MoodStripSelectAction(
    private val authors: List<MoodAuthor>,
    private val author: MoodAuthor,
    private val viewerState: MutableState<Pair<List<MoodAuthor>, Int>?>,
) : () -> Unit {
    override fun invoke() {
        viewerState.value = authors to authors.indexOf(author)
    }
}
