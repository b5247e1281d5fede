/*
 * Draws one row of a wheel column. The invoke operator is called with an index from a lazy list,
 * reads the value at that index and centres it in a full-width box of fixed height. The row whose
 * value equals the selected one is highlighted.
 */
package ru.renberio.masters.features.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import java.util.Locale
import ru.renberio.masters.core.ui.design.MColors
import ru.renberio.masters.core.ui.design.mFont

/** LazyColumn item for [WheelColumn] — the selected row uses the primary text colour and semibold weight. */
internal class WheelColumnItem(
    private val values: List<Int>,
    private val selected: Int,
    private val itemHeight: Dp,
    private val colors: MColors,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Matching is by value, not by index. The index must lie within values, or the lookup
        // throws.
        val isSelected = values[index] == selected
        Box(
            modifier = Modifier.fillMaxWidth().height(itemHeight),
            contentAlignment = Alignment.Center,
        ) {
            // Zero-padded to two digits with the US locale, so 5 shows as 05 and 123 stays 123.
            Text(
                text = "%02d".format(Locale.US, values[index]),
                style = mFont(
                    21f,
                    if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    if (isSelected) colors.textPrimary else colors.textSecondary,
                ),
            )
        }
    }
}
