/*
 * Shows a modal bottom sheet that loads notifications once and renders one of four states: a
 * spinner while loading, an error message, an empty placeholder, or a list of messages with
 * tappable web links. NotificationsSheet owns the state: items starts as null, and a single
 * launched effect either fills it from NotificationsAPI.list() or sets failed when that call
 * throws. It passes both values to NotificationsContent, which picks what to draw from them alone.
 * Each message goes through linkified, which caches its annotated string per text and accent
 * color. The sheet's own dismiss request and the header's done button both call the same
 * onDismiss.
 */
package ru.renberio.masters.features.home

import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.RowSeparator
import ru.renberio.masters.core.ui.design.insetGroup
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.core.ui.design.pressable

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationsSheet(onDismiss: () -> Unit) {
    val c = M.c
    // Null means the load has not finished yet; an empty list is a finished load with nothing in
    // it, and the content draws these two cases differently.
    var items by remember { mutableStateOf<List<NotificationItem>?>(null) }
    // Distinct loading vs failed so a network error doesn't render as
    // a permanent spinner.
    var failed by remember { mutableStateOf(false) }

    // Keyed on Unit, so the fetch starts once when the sheet enters composition and is not
    // repeated on recomposition or after a failure.
    LaunchedEffect(Unit) {
        try {
            items = NotificationsAPI.list()
        } catch (e: Exception) {
            // Items stays null on failure, so the content reaches its failed branch instead of the
            // spinner.
            failed = true
        }
    }

    // With skipPartiallyExpanded false, the sheet may stop at a partially expanded height before
    // it is fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    // Read here, so a loaded list reaches the sheet's own window (read only inside it, it stayed a spinner).
    val loaded = items
    val loadFailed = failed
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(12.dp, 12.dp, 0.dp, 0.dp),
        containerColor = c.sheetBg,
        dragHandle = {
            Box(
                modifier = Modifier
                    .padding(top = 5.dp)
                    .size(width = 36.dp, height = 5.dp)
                    .clip(CircleShape)
                    .background(c.textSecondary.copy(alpha = 0.4f)),
            )
        },
    ) {
        // onDone is the same onDismiss callback, so the header button closes the sheet the same
        // way a sheet dismiss request does.
        NotificationsContent(items = loaded, failed = loadFailed, onDone = onDismiss)
    }
}

@Composable
fun NotificationsContent(
    items: List<NotificationItem>?,
    failed: Boolean,
    onDone: () -> Unit,
) {
    val c = M.c
    // The 420dp minimum keeps the sheet at least that tall even when it shows only a spinner, the
    // empty text or a single short message.
    Column(modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 420.dp)) {
        // The Box overlays a centered title and a trailing action in one 44dp header bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
        ) {
            Text(
                text = "Уведомления",
                modifier = Modifier.align(Alignment.Center),
                style = mFont(17f, FontWeight.SemiBold, c.textPrimary),
            )
            Text(
                text = "Готово",
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 16.dp)
                    .pressable(scaleDown = 0.96f, onClick = onDone),
                style = mFont(17f, FontWeight.SemiBold, c.accent1),
            )
        }

        // The padding comes after verticalScroll, so the 24dp bottom gap sits inside the scrolled
        // content and scrolls with the last row.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // Branch order matters: both non-null checks come before failed, so a loaded list
            // always wins. Examples: [] shows the placeholder, [a, b] shows two rows, null with
            // failed true shows the error, and null with failed false shows the spinner.
            if (items != null && items.isEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 60.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    MIcon(
                        name = "bell",
                        size = 44.dp,
                        tint = c.textSecondary.copy(alpha = 0.7f),
                        strokeWidth = 1.4f,
                    )
                    Text(
                        text = "Уведомлений нет",
                        style = mFont(17f, color = c.textSecondary),
                    )
                }
            } else if (items != null) {
                Column(
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .insetGroup(),
                    verticalArrangement = Arrangement.Top,
                ) {
                    items.forEachIndexed { index, item ->
                        Text(
                            text = linkified(item.message),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 11.dp),
                            style = mFont(15f, color = c.textPrimary),
                        )
                        // A separator is drawn only between rows. With three items, indexes 0 and
                        // 1 get one and index 2 does not.
                        if (index < items.size - 1) RowSeparator(startInset = 16.dp)
                    }
                }
            } else if (failed) {
                // align works here because this Text sits directly in a Column scope.
                Text(
                    text = "Не удалось загрузить уведомления",
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 60.dp),
                    style = mFont(17f, color = c.textSecondary),
                )
            } else {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 60.dp)
                        .size(22.dp),
                    color = c.textSecondary,
                    strokeWidth = 2.dp,
                )
            }
        }
    }
}

/// Runs Patterns.WEB_URL over the text and turns each match into an
/// accent-colored LinkAnnotation.Url, adding "https://" when the match
/// has no http(s) scheme.
@Composable
fun linkified(text: String): AnnotatedString {
    // The accent is read outside remember and used as a key, so a theme color change rebuilds the
    // cached string.
    val accent = M.c.accent1
    return remember(text, accent) {
        buildAnnotatedString {
            // The whole text is appended first, so the matcher's start and end offsets index
            // straight into the annotated string.
            append(text)
            val matcher = Patterns.WEB_URL.matcher(text)
            // Each find resumes after the previous match, so link ranges never overlap.
            while (matcher.find()) {
                val raw = matcher.group()
                val full = if (raw.startsWith("http://") || raw.startsWith("https://")) raw else "https://$raw"
                addLink(
                    url = LinkAnnotation.Url(
                        url = full,
                        styles = TextLinkStyles(SpanStyle(color = accent)),
                    ),
                    start = matcher.start(),
                    end = matcher.end(),
                )
            }
        }
    }
}
