/*
 * Emits one dropdown item per code pair: the item shows the pair's second value through
 * MyPhoneLabel. Clicking it writes the pair's first value into the shared code state and sets the
 * shared menu state to false.
 */
package ru.renberio.masters.features.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import ru.renberio.masters.core.ui.design.MColors

// Dropdown items for choosing a phone code; picking one stores the code and closes the menu.
internal class MyPhoneMenuContent(
    private val codes: List<Pair<String, String>>,

    private val c: MColors,

    private val code: MutableState<String>,
    private val menu: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Items follow list order. An empty list emits no items, and duplicate pairs produce
        // duplicate items.
        codes.forEach { pair ->


            DropdownMenuItem(
                text = {
                    MyPhoneLabel(pair.second, c)()
                },
                onClick = {
                    code.value = pair.first
                    menu.value = false
                }
            )


        }
    }
}
