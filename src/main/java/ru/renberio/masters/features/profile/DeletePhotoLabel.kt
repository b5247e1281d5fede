/*
 * Renders the "delete photo" label at BodySize in statusCancel, the same color DeleteIcon uses.
 */
package ru.renberio.masters.features.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.renberio.masters.core.ui.design.MColors
import ru.renberio.masters.core.ui.design.mFont

@Composable
internal fun DeletePhotoLabel(c: MColors) = Text("Удалить фото", style = mFont(BodySize, color = c.statusCancel))
