/*
 * Renders one order photo as a lazy-list item: the index picks a URL from the captured list, which
 * AuthImage shows as an 84dp square clipped to 12dp rounded corners.
 */
package ru.renberio.masters.features.orders

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** Элемент ленивого списка изображений заказа. */
internal class OrderPhotoItem(private val items: List<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or List.get throws IndexOutOfBoundsException.
        val url = items[index]
        AuthImage(
            url,
            Modifier
                .size(84.dp)
                .clip(RoundedCornerShape(12.dp))
        )
    }
}
