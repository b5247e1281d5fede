/*
 * Implements a Compose rich-text message editor that keeps the raw text and a list of formatting
 * entities in two mutable states and draws the entities through a visual transformation built by
 * editorString. Every edit, toolbar action and paste goes through commit, which normalizes the
 * entities against the new text and calls emit; emit reports the text with surrounding whitespace
 * trimmed and the entity offsets moved to match. The system text toolbar is replaced by a popup
 * menu that offers cut, copy, paste and select all, plus a formatting submenu when text is
 * selected. The "link" action opens a dialog prefilled from the clipboard. Pasted clipboard
 * content that carries spans or HTML is turned into entities by entitiesFromSpanned and
 * pastedStyled.
 */
package ru.renberio.masters.features.chat

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.text.Html
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.hex
import ru.renberio.masters.core.ui.design.mFont

/**
 * Pairs of menu label and entity type, listed in the order the format submenu shows them;
 * applyFormat receives the type, except "link", which goes through the link dialog first.
 */
private val formatItems = listOf(
    "Жирный" to "bold",
    "Курсив" to "italic",
    "Подчёркнутый" to "underline",
    "Зачёркнутый" to "strike",
    "Моноширинный" to "code",
    "Цитата" to "quote",
    "Спойлер" to "spoiler",
    "Ссылка" to "link",
    "Обычный" to "clear",
)

/** Rich-text message editor. Reports the text trimmed of surrounding whitespace, with entity offsets shifted to match. */
@Composable
fun RichTextEditor(
    onChange: (String, List<MessageEntity>) -> Unit,
    resetKey: Int,
    resetValue: Pair<String, List<MessageEntity>>,
    focusRequested: Boolean,
    onFocusChange: (Boolean) -> Unit,
    placeholder: String = "Сообщение",
    maxLines: Int = 5,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val c = M.c

    // Held as MutableState objects rather than only as delegates so that commit and
    // RichTextEditorPlaceholder, which live outside this composable, can read and write the same
    // state; the cursor starts at the end of the initial text.
    val tfState = remember { mutableStateOf(TextFieldValue(resetValue.first, TextRange(resetValue.first.length))) }
    var tf by tfState
    val entsState = remember { mutableStateOf(resetValue.second) }
    var ents by entsState
    // Starts equal to resetKey, so the first composition does not reset again; only a later change
    // of resetKey by the host triggers the block below.
    var appliedKey by remember { mutableStateOf(resetKey) }
    // showingMenu backs the toolbar status, while menu carries the anchor rect and callbacks; both
    // are set together in showMenu and cleared together in hide.
    var showingMenu by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf<MenuState?>(null) }
    // Link target pending from the "Ссылка" action; non-null shows the link dialog.
    var pendingLink by remember { mutableStateOf<TextRange?>(null) }
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Focus state last reported by the text field.
    val hasFocusRef = remember { mutableStateOf(false) }

    // Host cleared the draft (after send/edit) — reset both states together.
    if (appliedKey != resetKey) {
        // The reset runs during composition, so the new text is drawn in the same pass; it writes
        // the states directly and does not call onChange or normalize the entities.
        appliedKey = resetKey
        tf = TextFieldValue(resetValue.first, TextRange(resetValue.first.length))
        ents = resetValue.second
    }

    // Programmatic focus control: raising focusRequested focuses the field and opens the
    // keyboard, lowering it dismisses both.
    LaunchedEffect(focusRequested) {
        // Keyed on focusRequested, so this runs only when the flag changes; requestFocus is
        // skipped when the field is already focused, but the keyboard is shown either way.
        if (focusRequested) {
            if (!hasFocusRef.value) focusRequester.requestFocus()
            keyboardController?.show()
        } else if (hasFocusRef.value) {
            keyboardController?.hide()
            focusManager.clearFocus()
        }
    }

    // The toolbar object is created once, but status reads the showingMenu state on every call, so
    // it reflects later changes.
    val toolbar = remember {
        object : TextToolbar {
            override val status: TextToolbarStatus
                get() = if (showingMenu) TextToolbarStatus.Shown else TextToolbarStatus.Hidden

            override fun showMenu(
                rect: Rect,
                onCopyRequested: (() -> Unit)?,
                onPasteRequested: (() -> Unit)?,
                onCutRequested: (() -> Unit)?,
                onSelectAllRequested: (() -> Unit)?,
            ) {
                // A null callback means the platform does not offer that action here; EditMenu
                // then leaves its button out.
                menu = MenuState(
                    rect = rect,
                    onCut = onCutRequested,
                    onCopy = onCopyRequested,
                    onPaste = onPasteRequested,
                    onSelectAll = onSelectAllRequested,
                )
                showingMenu = true
            }

            override fun hide() {
                menu = null
                showingMenu = false
            }
        }
    }

    val isDark = c.dark
    // Rebuilt when the entities or isDark change; OffsetMapping.Identity requires the styled
    // string to keep the same length as the raw text, or cursor positions would drift.
    val visualTransformation = remember(ents, isDark) {
        VisualTransformation { t ->
            TransformedText(editorString(t.text, ents, isDark), OffsetMapping.Identity)
        }
    }

    // Local shorthand that binds this editor's two states and onChange to the shared commit.
    fun commit(nv: TextFieldValue, e: List<MessageEntity>) = commit(tfState, entsState, onChange, nv, e)

    // Works on sel.min and sel.max, so a backwards selection is handled. bold and italic toggle:
    // if RichText.covers reports the type over the range, it is removed, otherwise an entity is
    // added. "link" replaces any link in the range, "clear" passes a null type to RichText.remove,
    // and every other type is appended. Example: selecting 2..6 with no bold there adds bold at
    // offset 2 with length 4.
    fun applyFormat(type: String, sel: TextRange, urlValue: String? = null) {
        val s = sel.min
        val e = sel.max
        // Ignores an empty selection and a range that reaches past the current text, such as a
        // selection that has become stale since the menu opened.
        if (e <= s || e > tf.text.length) return
        val updated = when (type) {
            "bold", "italic" ->
                if (RichText.covers(ents, type, s, e)) RichText.remove(ents, type, s, e)
                else ents + MessageEntity(type = type, offset = s, length = e - s)
            "link" -> RichText.remove(ents, "link", s, e) +
                MessageEntity(type = "link", offset = s, length = e - s, url = urlValue)
            "clear" -> RichText.remove(ents, null, s, e)
            else -> ents + MessageEntity(type = type, offset = s, length = e - s)
        }
        // Keeps the formatted range selected, so more formats can be applied to it in a row.
        commit(tf.copy(selection = sel), updated)
    }

    Box(modifier, contentAlignment = Alignment.TopStart) {
        // The custom toolbar replaces the system selection menu of the text field.
        CompositionLocalProvider(LocalTextToolbar provides toolbar) {
            // A growth of more than one character may be a paste, so only then is the clipboard
            // read. For example, "ab" becoming "abcd" is checked, but a single typed character
            // goes straight to RichText.shift. If pastedStyled returns null, the edit is handled
            // like any other.
            BasicTextField(
                value = tf,
                onValueChange = { nv ->
                    val styled = if (nv.text.length > tf.text.length + 1) pastedStyled(context, tf, nv, ents) else null
                    if (styled != null) commit(styled.first, styled.second)
                    else commit(nv, RichText.shift(tf.text, nv.text, ents))
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester)
                    .onFocusChanged { state ->
                        hasFocusRef.value = state.isFocused
                        // Losing focus hides the menu.
                        if (!state.isFocused) toolbar.hide()
                        // Reported after the menu is hidden, so the host sees focus loss with the
                        // menu already closed.
                        onFocusChange(state.isFocused)
                    },
                textStyle = mFont(16f, color = c.textPrimary),
                cursorBrush = SolidColor(c.accent1),
                maxLines = maxLines,
                visualTransformation = visualTransformation,
                decorationBox = RichTextEditorPlaceholder(isDark, placeholder, tfState),
            )
        }
        // The menu exists only while menu is non-null. onFormat reads the selection before hiding
        // the toolbar, and "link" only records that range in pendingLink so the dialog can format
        // it later.
        menu?.let { current ->
            EditMenu(
                menu = current,
                hasSelection = !tf.selection.collapsed,
                onFormat = { type ->
                    val sel = tf.selection
                    toolbar.hide()
                    if (type == "link") pendingLink = sel else applyFormat(type, sel)
                },
                onDismiss = { toolbar.hide() },
            )
        }
    }

    // The clipboard is read once when the dialog appears. The typed URL must pass
    // RichText.safeURL; if it does not, the dialog still closes and nothing is applied.
    pendingLink?.let { sel ->
        val clipboard = remember { clipboardUrl(context) }
        LinkDialog(
            initialURL = clipboard,
            onDone = { input ->
                pendingLink = null
                val clean = RichText.safeURL(input)
                if (clean != null) applyFormat("link", sel, urlValue = clean)
            },
            onCancel = { pendingLink = null },
        )
    }
}

/**
 * Moves start and end inward past whitespace. Example: "  hi " gives start 2 and end 4, trimmed
 * "hi", and an entity at offset 2 moves to 0. Text that is only whitespace gives "" with length 0.
 */
private fun emit(text: String, entities: List<MessageEntity>, onChange: (String, List<MessageEntity>) -> Unit) {
    var start = 0
    var end = text.length
    while (start < end && text[start].isWhitespace()) start++
    while (end > start && text[end - 1].isWhitespace()) end--
    val trimmed = text.substring(start, end)
    // Entities that began inside the leading whitespace get negative offsets here;
    // RichText.normalize is then given the trimmed length.
    val shiftedEnts = entities.map { it.copy(offset = it.offset - start) }
    onChange(trimmed, RichText.normalize(shiftedEnts, trimmed.length))
}

/** Stores the field value and its entities, then reports the trimmed text through [onChange]. */
internal fun commit(
    tfState: MutableState<TextFieldValue>,
    entsState: MutableState<List<MessageEntity>>,
    onChange: (String, List<MessageEntity>) -> Unit,
    nv: TextFieldValue,
    e: List<MessageEntity>,
) {
    // The field value is stored first so that the entities are normalized against the length of
    // the new text; the stored entities keep untrimmed offsets, and only the reported copy is
    // trimmed.
    tfState.value = nv
    entsState.value = RichText.normalize(e, nv.text.length)
    // Emits the list just normalized and stored, so the host and the editor start from the same
    // entities.
    emit(nv.text, entsState.value, onChange)
}

/** Decoration of the editor field: the placeholder while the text is empty. */
internal fun RichTextEditorPlaceholder(
    dark: Boolean,
    placeholder: String,
    valueState: MutableState<TextFieldValue>,
): @Composable (@Composable () -> Unit) -> Unit = { inner ->
    Box {
        // Reads the shared state, so the placeholder shows or hides as soon as commit or a reset
        // changes the text; it is drawn under the field inside the same Box.
        if (valueState.value.text.isEmpty()) {
            Text(
                text = placeholder,
                maxLines = 1,
                style = mFont(16f, color = if (dark) hex(0xFFFFFF, 0.3f) else hex(0x3C3C43, 0.3f)),
            )
        }
        inner()
    }
}

// URL on the clipboard when it looks link-like; prefills the link dialog.
private fun clipboardUrl(context: Context): String {
    // Returns "" when the clipboard service is missing, the clip is empty, or the text fails the
    // check. The text must pass RichText.safeURL and contain a dot, and the trimmed clipboard text
    // is returned rather than the value from safeURL.
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return ""
    val text = cm.primaryClip?.getItemAt(0)?.text?.toString()?.trim()
    return if (text != null && RichText.safeURL(text) != null && text.contains(".")) text else ""
}

@Composable
private fun EditMenu(
    menu: MenuState,
    hasSelection: Boolean,
    onFormat: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on the MenuState instance, so every newly shown menu opens at the top level rather
    // than in the format submenu.
    var showFormat by remember(menu) { mutableStateOf(false) }
    val isDark = M.c.dark
    val bgColor = if (isDark) hex(0x2C2C2E) else hex(0xFFFFFF)
    val fgColor = if (isDark) Color.White else Color.Black
    val dividerColor = if (isDark) hex(0xFFFFFF, 0.15f) else hex(0x3C3C43, 0.2f)
    val rect = menu.rect

    // Places the bar above the selection, or below it when there is no room above;
    // x is clamped to the window.
    val positionProvider = remember(rect) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset {
                // Ignores anchorBounds and positions the bar from the selection rect. Example:
                // center x 200 and popup width 300 give desiredX 50; in a 1080-wide window that
                // stays within 8..772.
                val r = menu.rect
                val desiredX = (r.center.x - popupContentSize.width / 2).toInt()
                // maxOf keeps the upper bound at least 8, because coerceIn throws when the minimum
                // exceeds the maximum, which happens when the popup is wider than the window minus
                // 16.
                val x = desiredX.coerceIn(8, maxOf(8, windowSize.width - popupContentSize.width - 8))
                // Example: r.top 100 and popup height 114 give aboveY -38, which is not positive,
                // so the bar goes 24 px below r.bottom instead.
                val aboveY = (r.top - popupContentSize.height - 24).toInt()
                return IntOffset(x, if (aboveY <= 0) (r.bottom + 24).toInt() else aboveY)
            }
        }
    }

    // focusable = false keeps focus and the keyboard on the text field while the bar is open.
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = false),
    ) {
        Row(
            modifier = Modifier
                .shadow(10.dp, RoundedCornerShape(10.dp))
                .clip(RoundedCornerShape(10.dp))
                .background(bgColor)
                .height(38.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The format submenu leads with a back entry that returns to the edit actions; the
            // submenu entries call onFormat, which hides the whole menu.
            val items: List<Pair<String, () -> Unit>> = if (showFormat) {
                buildList {
                    add("‹ Назад" to { showFormat = false })
                    formatItems.forEach { (title, type) -> add(title to { onFormat(type) }) }
                }
            } else {
                buildList {
                    // The format submenu is offered only for a non-empty selection.
                    if (hasSelection) {
                        add("Форматирование ›" to { showFormat = true })
                    }
                    menu.onCut?.let { add("Вырезать" to it) }
                    menu.onCopy?.let { add("Скопировать" to it) }
                    menu.onPaste?.let { add("Вставить" to it) }
                    menu.onSelectAll?.let { add("Выбрать все" to it) }
                }
            }
            // A thin divider is drawn before every item except the first, so n items get n - 1
            // dividers.
            items.forEachIndexed { index, (title, action) ->
                if (index > 0) {
                    Box(
                        modifier = Modifier
                            .width(0.5.dp)
                            .height(38.dp)
                            .background(dividerColor),
                    )
                }
                Box(
                    modifier = Modifier
                        .clickable(onClick = action)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                ) {
                    Text(
                        text = title,
                        maxLines = 1,
                        style = mFont(14f, color = fgColor),
                    )
                }
            }
        }
    }
}

@Composable
private fun LinkDialog(
    initialURL: String,
    onDone: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // Initialized once per dialog appearance from the clipboard value; edits stay local until
    // "Готово" passes them to onDone.
    var urlText by remember { mutableStateOf(initialURL) }
    val c = M.c
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(onClick = { onDone(urlText) }) {
                Text("Готово", style = mFont(15f, FontWeight.SemiBold, c.accent1))
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel) {
                Text("Отмена", style = mFont(15f, color = c.accent1))
            }
        },
        title = { Text("Ссылка", style = mFont(17f, FontWeight.SemiBold, c.textPrimary)) },
        text = {
            BasicTextField(
                value = urlText,
                onValueChange = { urlText = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = mFont(15f, color = c.textPrimary),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    keyboardType = KeyboardType.Uri,
                ),
                singleLine = true,
                cursorBrush = SolidColor(c.accent1),
                decorationBox = { inner ->
                    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                        if (urlText.isEmpty()) {
                            Text("https://", style = mFont(15f, color = c.textPrimary.copy(alpha = 0.4f)))
                        }
                        inner()
                    }
                },
            )
        },
        containerColor = c.surface,
    )
}

/**
 * With no entities, the plain text is returned unstyled. Otherwise each piece from RichText.pieces
 * is styled from its set of types: a url adds the link color and underline, "code" or "pre" switch
 * to a 15sp monospace font, and "quote" takes the background over "spoiler". Example: a piece with
 * bold and strike gets a bold weight and a line-through.
 */
fun editorString(text: String, entities: List<MessageEntity>, dark: Boolean): AnnotatedString {
    if (entities.isEmpty()) return AnnotatedString(text)
    val linkColor = hex(0x007AFF)
    val spoilerBg = hex(if (dark) 0x3A3A3C else 0xD1D1D6)
    return buildAnnotatedString {
        RichText.pieces(text, entities).forEach { p ->
            if (p.types.isEmpty()) { append(p.text); return@forEach }
            val mono = "code" in p.types || "pre" in p.types
            val deco = buildList {
                // Decorations are collected so that an underlined or linked piece that is also
                // struck through gets both lines through TextDecoration.combine.
                if ("underline" in p.types || p.url != null) add(TextDecoration.Underline)
                if ("strike" in p.types) add(TextDecoration.LineThrough)
            }
            val bg = when {
                "quote" in p.types -> linkColor.copy(alpha = 0.12f)
                "spoiler" in p.types -> spoilerBg
                else -> Color.Unspecified
            }
            withStyle(
                SpanStyle(
                    color = if (p.url != null) linkColor else Color.Unspecified,
                    fontFamily = if (mono) FontFamily.Monospace else null,
                    fontSize = if (mono) 15.sp else TextUnit.Unspecified,
                    background = bg,
                    fontWeight = if ("bold" in p.types) FontWeight.Bold else null,
                    fontStyle = if ("italic" in p.types) FontStyle.Italic else null,
                    textDecoration = if (deco.isEmpty()) null else TextDecoration.combine(deco),
                ),
            ) { append(p.text) }
        }
    }
}

/**
 * Maps the formatting spans of [s] onto message entity types: bold/italic from the style
 * bitmask, links, underline (unless it lies inside a link), strikethrough and monospace.
 */
fun entitiesFromSpanned(s: Spanned): List<MessageEntity> {
    // getSpans with Any returns every span, so unrelated span types simply match no branch;
    // zero-length spans are skipped.
    val entities = ArrayList<MessageEntity>()
    fun add(start: Int, end: Int, type: String, url: String? = null) {
        entities.add(MessageEntity(type = type, offset = start, length = end - start, url = url))
    }
    s.getSpans(0, s.length, Any::class.java).forEach { span ->
        val start = s.getSpanStart(span)
        val end = s.getSpanEnd(span)
        if (end <= start) return@forEach
        when (span) {
            is StyleSpan -> {
                // A bold-italic style sets both bits and yields two separate entities over the
                // same range.
                if (span.style and Typeface.BOLD != 0) add(start, end, "bold")
                if (span.style and Typeface.ITALIC != 0) add(start, end, "italic")
            }
            is URLSpan -> RichText.safeURL(span.url)?.let { add(start, end, "link", it) }
            is UnderlineSpan -> {
                // Skipped when any URLSpan overlaps the range, so linked text does not also gain
                // an underline entity. URLs that fail RichText.safeURL are dropped entirely.
                if (s.getSpans(start, end, URLSpan::class.java).isEmpty()) add(start, end, "underline")
            }
            is StrikethroughSpan -> add(start, end, "strike")
            is TypefaceSpan -> if (span.family?.contains("mono") == true) add(start, end, "code")
        }
    }
    return entities
}

/**
 * Reads styled clipboard content (spanned text or HTML) and places its entities at the
 * replaced selection. Returns (new value, entities), or null when the clipboard holds
 * no formatting.
 */
internal fun pastedStyled(
    context: Context,
    old: TextFieldValue,
    nv: TextFieldValue,
    ents: List<MessageEntity>,
): Pair<TextFieldValue, List<MessageEntity>>? {
    // Returns null when there is no clipboard, no item, or neither spanned text nor HTML, and also
    // when no entities are found, so that the caller falls back to a plain shift.
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
    val item = cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0) ?: return null
    val spanned = (item.text as? Spanned)
        ?: item.htmlText?.let { Html.fromHtml(it, Html.FROM_HTML_MODE_COMPACT) }
        ?: return null
    val entities = entitiesFromSpanned(spanned)
    if (entities.isEmpty()) return null
    // Example: old "hello world" with "world" selected gives start 6 and cut 5, so prefix is
    // "hello " and suffix is "".
    val start = old.selection.min
    val cut = old.selection.max - old.selection.min
    // Trailing newlines and spaces are dropped from the pasted text, and the inserted region is
    // compared after the same trim.
    val pasted = spanned.toString().trimEnd('\n', ' ')
    // Only an edit that inserted the clipboard text itself is treated as a paste.
    val prefix = old.text.substring(0, start)
    val suffix = old.text.substring(start + cut)
    // The length check comes first so that prefix and suffix cannot overlap in the new text before
    // substring is taken.
    if (nv.text.length < prefix.length + suffix.length || !nv.text.startsWith(prefix) || !nv.text.endsWith(suffix)) return null
    if (nv.text.substring(prefix.length, nv.text.length - suffix.length).trimEnd('\n', ' ') != pasted) return null
    val text = prefix + pasted + suffix
    // Existing entities are moved from the old text to the rebuilt one, whose inserted part is the
    // trimmed paste.
    val edited = RichText.shift(old.text, text, ents)
    // Entity offsets are relative to the clipboard text, so they are moved by start; entities that
    // start beyond the trimmed paste are dropped, and the cursor is placed just after the paste.
    val marked = entities.map { it.copy(offset = it.offset + start) }.filter { it.offset < start + pasted.length }
    return TextFieldValue(text, TextRange(start + pasted.length)) to (edited + marked)
}
