/*
 * Draws the copy icon at 20 dp, tinted with the primary text color from the given palette.
 */
package ru.renberio.masters.features.support

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import ru.renberio.masters.core.ui.design.MColors
import ru.renberio.masters.core.ui.design.MIcon

/** Copy icon for the context menu. */
@Composable
internal fun SupportCopyIcon(
    c: MColors
) {
    MIcon("copy", 20.dp, c.textPrimary, 1.7f)
}
