/*
 * Draws the "trash" icon at 20 dp, tinted with the given palette's statusCancel color.
 */
package ru.renberio.masters.features.profile

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import ru.renberio.masters.core.ui.design.MColors
import ru.renberio.masters.core.ui.design.MIcon

@Composable
internal fun DeleteIcon(c: MColors) = MIcon("trash", 20.dp, c.statusCancel)
