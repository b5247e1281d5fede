/*
 * Shows the fixed copy label at font size 17, colored with the palette's primary text color.
 */
package ru.renberio.masters.features.support

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.renberio.masters.core.ui.design.MColors
import ru.renberio.masters.core.ui.design.mFont

/** Copy text label for the context menu. */
@Composable
internal fun SupportCopyLabel(
    c: MColors
) {
    Text(
        text = "Скопировать",
        style = mFont(17f, color = c.textPrimary)
    )
}
