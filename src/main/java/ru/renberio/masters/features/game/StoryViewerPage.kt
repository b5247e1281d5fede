/*
 * Holds every argument for a story viewer screen and, when invoked in composition, passes them
 * unchanged to StoryViewerContent. The tap, press, close, next, previous and replay callbacks are
 * forwarded without wrapping.
 */
package ru.renberio.masters.features.game

import androidx.compose.runtime.Composable

internal class StoryViewerPage(
    private val group: StoryChannelGroup, 
    private val item: StoryItem, 
    private val index: Int, 
    private val progress: Float, 
    private val paused: Boolean, 
    private val stories: List<StoryItem>, 
    private val onTap: (Boolean) -> Unit, 
    private val onPress: (Boolean) -> Unit, 
    private val onClose: () -> Unit, 
    private val onNext: () -> Unit, 
    private val onPrevious: () -> Unit, 
    private val onReplay: () -> Unit, 
    private val channelIndex: Int, 
    private val storyCount: Int
) {
    @Composable
    operator fun invoke() {
        // The arguments are positional, so their order must match the parameter order of
        // StoryViewerContent.
        StoryViewerContent(
            group,
            item,
            index,
            progress,
            paused,
            stories,
            onTap,
            onPress,
            onClose,
            onNext,
            onPrevious,
            onReplay,
            channelIndex,
            storyCount
        )
    }
}
