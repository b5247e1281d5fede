/*
 * Shows a rich-text message input whose entity list is kept in step with every text edit. Each
 * change from BasicTextField goes through onValueChange. If pastingState was set (the toolbar sets
 * it when paste is chosen) and the text changed, pastedStyled builds the new value and entities.
 * Otherwise, a text change shifts the existing entities with RichText.shift. A change that leaves
 * the text as it was only updates the selection. valueState, entitiesState, pastingState and
 * hasFocusState are shared with the caller and the toolbar, and every text change goes through
 * commit.
 */
package ru.renberio.masters.features.chat

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import ru.renberio.masters.core.ui.design.MColors
import ru.renberio.masters.core.ui.design.mFont

/** Custom editable BasicTextField with rich spans, a paste hook (styled paste), placeholder, focus reporting, and style-preserving edits. */
internal class RichTextEditorField(
    private val colors: MColors,
    private val focusRequester: FocusRequester,
    private val onFocusChange: (Boolean) -> Unit,
    private val context: Context,
    private val onChange: (String, List<MessageEntity>) -> Unit,
    private val maxLines: Int,
    private val transformation: VisualTransformation,
    private val valueState: MutableState<TextFieldValue>,
    private val hasFocusState: MutableState<Boolean>,
    private val pastingState: MutableState<Boolean>,
    private val entitiesState: MutableState<List<MessageEntity>>,
    private val dark: Boolean,
    private val placeholder: String,
) {
    @Composable
    operator fun invoke() {
        val value = valueState.value
        val style = mFont(16f, color = colors.textPrimary)
        val cursorBrush = SolidColor(colors.accent1)
        val keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Sentences, keyboardType = KeyboardType.Text,
        )
        val base = Modifier
            .fillMaxWidth()
            .heightIn(min = 36.dp)
        val focusMod = base.focusRequester(focusRequester)
        // hasFocusState is written before onFocusChange runs, so the callback already sees the new
        // focus state.
        val onFocus = { st: FocusState ->
            hasFocusState.value = st.isFocused; onFocusChange(st.isFocused)
        }
        val focusChangedRequester = focusMod.onFocusChanged(onFocus)
        val onValueChange = { nv: TextFieldValue ->
            val old = valueState.value
            val pasted = if (pastingState.value && nv.text != old.text) {
                pastingState.value = false; pastedStyled(context, old, nv, entitiesState.value)
            } else {
                // When pastedStyled returns null, the text still differs, so the edit falls
                // through to the RichText.shift branch below.
                null
            }
            if (pasted != null) {
                commit(valueState, entitiesState, onChange, pasted.first, pasted.second)
            } else if (nv.text == old.text) {
                valueState.value = nv
            } else {
                // Entity offsets are recomputed from the old and new text before commit, so styles
                // follow inserted or deleted characters.
                commit(
                    valueState,
                    entitiesState,
                    onChange,
                    nv,
                    RichText.shift(old.text, nv.text, entitiesState.value)
                )
            }
        }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = focusChangedRequester,
            textStyle = style,
            keyboardOptions = keyboardOptions,
            maxLines = maxLines,
            visualTransformation = transformation,
            cursorBrush = cursorBrush,
            decorationBox = RichTextEditorPlaceholder(dark, placeholder, valueState),
        )
    }
}
