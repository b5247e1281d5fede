/*
 * Renders one label string as Compose text at size 16f in the theme's primary text colour, and is
 * built and then invoked like a function inside composable code.
 */
package ru.renberio.masters.features.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.renberio.masters.core.ui.design.MColors
import ru.renberio.masters.core.ui.design.mFont

// Text of one phone-code entry in the code dropdown.
internal class MyPhoneLabel(
    private val label: String,

    private val c: MColors
) {
    @Composable
    operator fun invoke() {
        Text(
            text = label,
            style = mFont(
                16f,
                color = c.textPrimary
            )
        )
    }
}
