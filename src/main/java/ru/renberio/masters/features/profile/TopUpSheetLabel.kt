package ru.renberio.masters.features.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import ru.renberio.masters.core.ui.design.MColors
import ru.renberio.masters.core.ui.design.mFont

/** Значение строки в блоке пополнения, выровненное по правому краю. */
internal fun topUpSheetLabelLambda(v: String, c: MColors): @Composable () -> Unit = {
    Text(
        v,
        textAlign = TextAlign.End,
        style = mFont(16f, color = c.textSecondary)
    )
}
