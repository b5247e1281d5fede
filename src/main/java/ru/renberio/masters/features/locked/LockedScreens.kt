/*
 * Draws the screens a master sees while the account is locked over commission debt: a simple tab
 * placeholder, the full payment screen and a compact banner shown before accepting an order.
 * CommissionBlockContent reads a CommissionBlock, derives flags such as country, manual lock and
 * receipt status, and keeps the edited amount, the picked photo and a busy flag in remembered
 * state. A picked image flows through onPhotoPicked into the photo state, and the send button
 * passes the amount and photo to sendCommission, which submits a receipt and refreshes
 * MasterContext. The screen is left only through PendingNavigation requests or the optional
 * LockedHooks call hook. Amounts are shown by formatCommissionAmount, and the credited amount is
 * computed by commissionNet.
 */
package ru.renberio.masters.features.locked

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.renberio.masters.core.api.userFacingMessage
import ru.renberio.masters.core.model.CommissionBlock
import ru.renberio.masters.core.model.MasterMoney
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.state.PendingNavigation
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.core.ui.design.BigButton
import ru.renberio.masters.core.ui.design.BigKind
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.core.ui.design.RowSeparator
import ru.renberio.masters.core.ui.design.hex
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.core.ui.design.pressable
import ru.renberio.masters.features.orders.MField
import ru.renberio.masters.features.orders.MasterShiftState
import ru.renberio.masters.features.orders.OrderRoute
import ru.renberio.masters.features.orders.PickedMedia
import ru.renberio.masters.features.orders.ReceiptsApi
import ru.renberio.masters.features.orders.ShiftCard
import ru.renberio.masters.features.orders.mono
import ru.renberio.masters.features.orders.readPickedPhoto
import ru.renberio.masters.ui.shell.TabBarInset

/**
 * Reads the chosen image on a coroutine and stores whatever readPickedPhoto returns into the
 * shared photo state, under the name receipt.jpg. The send button later checks this state.
 */
private suspend fun pickCommissionPhoto(context: Context, uri: Uri, photo: MutableState<PickedMedia?>) {
    photo.value = readPickedPhoto(context, uri, "receipt.jpg")
}

private const val FEE = 0.02  // 2.0 %

// ─────────────────────────────────────────────────────────────────────────────
// Экран-заглушка — полноэкранный заменитель вкладки при locked.
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun LockedTabScreen() {
    // Fills the whole tab and centres the content vertically. The larger bottom padding moves the
    // visual centre upward.
    Column(
        Modifier.fillMaxSize()
            .background(M.c.bgBase)
            .padding(start = 40.dp, end = 40.dp, bottom = 80.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(76.dp).clip(RoundedCornerShape(24.dp))
                .background(M.c.statusCancel.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            MIcon("lock", size = 38.dp, tint = M.c.statusCancel, strokeWidth = 1.9f)
        }
        Text("Доступ ограничен", Modifier.padding(top = 6.dp),
            style = mFont(20f, FontWeight.Bold, M.c.textPrimary))
        Text(
            "Баланс ушёл в минус. Пополните счёт — раздел откроется сразу после проверки чека.",
            style = mFont(15f, color = M.c.textSecondary),
            textAlign = TextAlign.Center,
        )
        BigButton("Пополнить счёт", modifier = Modifier.padding(top = 14.dp).widthIn(max = 260.dp)) {
            // The button does not start a payment itself. It only asks the shell to switch to the
            // Profile tab through PendingNavigation.
            PendingNavigation.requestNavigation(Tab.Profile)
        }
    }
}

/**
 * The locked flag becomes isActive, so polling runs only while locked. No shift state is passed,
 * so ShiftCard receives null.
 */
@Composable
fun CommissionBlockScreen(block: CommissionBlock, locked: Boolean) {
    CommissionBlockContent(block, locked)
}

// Lock screen shown while the commission is unpaid: payment details, receipt upload and admin links.
@Composable
fun CommissionBlockContent(block: CommissionBlock, isActive: Boolean, state: MasterShiftState? = null) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Country decides the whole layout. "KZ" uses whole-unit amounts and the link or terminal
    // payment path, and every other value uses two decimals and the number-based path.
    val kz = block.country == "KZ"
    // A missing manual flag counts as an automatic lock, which changes the subtitle and the footer
    // wording.
    val manual = block.manual ?: false
    // Receipt status "NEW" means a receipt is awaiting review, and it replaces the upload form.
    // "REJECTED" shows a banner and keeps the form.
    val pending = block.receipt?.status == "NEW"
    val rejected = block.receipt?.status == "REJECTED"
    // total falls back to due when the block carries no total.
    val total = block.total ?: block.due
    // Keyed on block, so a refreshed block that is not equal to the previous one resets the edited
    // amount to the new total. An unparsable total starts at 0. Example: total "1234.3" gives
    // "1235" for KZ (rounded up) and "1234,30" otherwise.
    val sum = remember(block) {
        val value = total.toDoubleOrNull() ?: 0.0
        mutableStateOf(
            if (kz) {
                ceil(value).toLong().toString()
            } else {
                String.format(Locale.US, "%.2f", value).replace(".", ",")
            }
        )
    }
    // photo and busy are remembered without a key, so a picked photo and an in-flight send survive
    // block refreshes.
    val photo = remember { mutableStateOf<PickedMedia?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Converts the edited text back to a number by accepting a comma decimal and ignoring spaces,
    // so "12,50" becomes 12.5. Anything unparsable becomes 0.0, which hides the credited-amount
    // hint and makes sending stop at the amount check.
    val paid = sum.value.replace(",", ".").replace(" ", "").toDoubleOrNull() ?: 0.0
    // The picker result is handed to onPhotoPicked, which ignores the null uri of a cancelled
    // pick.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        onPhotoPicked(scope, ctx, photo, uri)
    }
    // Refresh the master context every 15 s while the screen is active.
    LaunchedEffect(isActive) {
        // Keyed on isActive: when it turns false, the previous loop is cancelled and no new one
        // starts. The first refresh happens 15 s after activation, not immediately.
        if (!isActive) {
            return@LaunchedEffect
        }
        // The loop ends only by cancellation, when isActive changes or the screen leaves
        // composition.
        while (true) {
            delay(15000L)
            MasterContext.refresh()
        }
    }
    // Fractional seconds are stripped by the regex before parsing. The instant is then shown in
    // the device time zone with a short Russian weekday, day, month and time. Any parse failure
    // yields an empty string, so the subtitle simply omits the time.
    val since = remember(block.since) {
        try {
            " с " + OffsetDateTime.parse(block.since.replace(Regex("\\.\\d+"), ""))
                .atZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("EE, dd.MM, HH:mm", Locale("ru", "RU")))
        } catch (_: Throwable) {
            ""
        }
    }
    // Scrolling is applied before the inner padding, so the padding, including room for
    // TabBarInset, scrolls with the content.
    val modifier = Modifier.fillMaxSize().background(M.c.bgBase).statusBarsPadding().verticalScroll(rememberScrollState())
    val modifier2 = modifier.padding(start = 16.dp, top = 28.dp, end = 16.dp, bottom = 24.dp + TabBarInset)
    Column(modifier2, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.size(64.dp).clip(CircleShape).background(M.c.statusCancel.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                MIcon("lock", 31.dp, M.c.statusCancel, 1.9f)
            }
            Text(
                "Оплатите комиссию",
                style = mFont(24.0f, FontWeight.Bold, M.c.textPrimary),
            )
            // since either starts with a space or is empty, so it is concatenated directly into
            // either message.
            Text(
                if (manual) {
                    "Доступ к кабинету закрыт администратором" + since + "."
                } else {
                    "Доступ к кабинету закрыт" + since + " — комиссия не оплачена вовремя."
                },
                textAlign = TextAlign.Center,
                style = mFont(15.0f, color = M.c.textSecondary),
            )
        }
        // The rejected banner sits above the amount card, while the upload form below stays
        // available for another receipt.
        if (rejected) {
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(M.c.statusCancel.copy(alpha = 0.12f))
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                MIcon("xCircle", 22.dp, M.c.statusCancel)
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        "Чек отклонён",
                        style = mFont(16.0f, FontWeight.SemiBold, M.c.textPrimary),
                    )
                    Text(
                        "Прикрепите другой чек.",
                        style = mFont(14.0f, color = M.c.textPrimary),
                    )
                }
            }
        }
        Card {
            Caption("К оплате")
            // Shows total, which is due when no total is given, formatted per country.
            Text(
                formatCommissionAmount(kz, total),
                style = mFont(38.0f, FontWeight.Bold, M.c.textPrimary).mono(),
            )
            val fee = block.fee
            // The fee breakdown appears only when the block has a fee and the parsed due is
            // positive. Otherwise the current balance is shown instead.
            if (fee != null && (block.due.toDoubleOrNull() ?: 0.0) > 0.0) {
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(M.c.field)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    FeeRow("Долг по комиссии", formatCommissionAmount(kz, block.due))
                    // feePercent falls back to 2 for the label only. The amounts shown come from
                    // block.due and block.fee as given.
                    FeeRow(
                        "Комиссия платёжной системы " + (block.feePercent ?: 2) + "%",
                        "+ " + formatCommissionAmount(kz, fee),
                    )
                }
                Text(
                    "Комиссию платёжной системы оплачивает мастер — так на баланс придёт вся сумма долга.",
                    style = mFont(13.0f, color = M.c.textSecondary),
                )
            } else {
                Text(
                    buildAnnotatedString {
                        withStyle(SpanStyle(color = M.c.textSecondary)) {
                            append("Баланс сейчас: ")
                        }
                        withStyle(SpanStyle(color = M.c.statusCancel, fontWeight = FontWeight.SemiBold)) {
                            // The balance value is highlighted in the cancel colour after a plain
                            // secondary-colour label.
                            append(formatCommissionAmount(kz, block.balance))
                        }
                    },
                    style = mFont(14.0f),
                )
            }
            Box(Modifier.padding(vertical = 6.dp).fillMaxWidth().height(1.dp).background(M.c.separator))
            // Payment instructions branch here. KZ shows the optional payment link and the
            // optional terminal details, each drawn only when present. Other countries show a
            // single copyable number from block.erip.
            if (kz) {
                val kaspiUrl = block.kaspiUrl
                if (kaspiUrl != null) {
                    // Both this button and the URL text below open the same link through
                    // OrderRoute.openUrl.
                    Row(
                        Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(12.dp)).background(hex(0xF14635L))
                            .pressable { OrderRoute.openUrl(ctx, kaspiUrl) },
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MIcon("out", 18.dp, Color.White, 2.4f)
                        Text(
                            "Оплатить через Kaspi",
                            style = mFont(17.0f, FontWeight.SemiBold, Color.White),
                        )
                    }
                    Text(
                        kaspiUrl.replace("https://", ""),
                        Modifier.fillMaxWidth().clickable { OrderRoute.openUrl(ctx, kaspiUrl) },
                        textAlign = TextAlign.Center,
                        style = mFont(14.0f, color = M.c.accent1),
                    )
                }
                val terminal = block.terminal
                if (terminal != null) {
                    Box(Modifier.padding(vertical = 4.dp).fillMaxWidth().height(1.dp).background(M.c.separator))
                    Text(
                        "Или через терминал Qiwi",
                        style = mFont(14.0f, color = M.c.textSecondary),
                    )
                    Row {
                        Text(
                            "Банк",
                            style = mFont(16.0f, color = M.c.textSecondary),
                        )
                        Spacer(Modifier.weight(1.0f))
                        Text(
                            terminal.bank,
                            style = mFont(16.0f, color = M.c.textPrimary),
                        )
                    }
                    // The contract number is the copyable value here, while the bank name above is
                    // display-only.
                    copyRow(clipboard, kz, terminal.contract, "Номер договора", "Номер договора скопирован")
                }
                Text(
                    "После оплаты прикрепите фото чека ниже.",
                    style = mFont(14.0f, color = M.c.textSecondary),
                )
            } else {
                Text(
                    "Оплата через БелПочта ЕРИП",
                    style = mFont(14.0f, color = M.c.textSecondary),
                )
                // A null label means no caption is drawn above the number.
                copyRow(clipboard, kz, block.erip, null, "Номер скопирован")
                Text(
                    "Оплатите по этому номеру, затем прикрепите фото чека.",
                    style = mFont(14.0f, color = M.c.textSecondary),
                )
            }
        }
        val receipt = block.receipt
        // A pending receipt replaces the whole upload form, so no second receipt can be sent until
        // its status changes.
        if (pending && receipt != null) {
            Card {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MIcon("clock", 14.dp, M.c.statusNew, 2.4f)
                    Text(
                        "Ждёт проверки",
                        style = mFont(13.0f, FontWeight.SemiBold, M.c.statusNew),
                    )
                }
                Text(
                    "Чек на " + formatCommissionAmount(kz, receipt.sum) + " отправлен",
                    style = mFont(17.0f, FontWeight.SemiBold, M.c.textPrimary),
                )
                Text(
                    "Администратор проверит оплату и откроет доступ.",
                    style = mFont(14.0f, color = M.c.textSecondary),
                )
            }
        } else {
            Card {
                Caption("Сумма оплаты (с комиссией 2%)")
                // The field edits sum directly. Its text is parsed again into paid on each
                // recomposition.
                MField(
                    sum.value,
                    { str -> sum.value = str },
                    "0",
                    mFont(17.0f, color = M.c.textPrimary).mono(),
                    KeyboardType.Decimal,
                    Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(10.dp)).background(M.c.field)
                        .padding(horizontal = 12.dp),
                )
                // The credited-amount hint appears only for a positive parsed amount and uses
                // commissionNet. For example, 12.5 entered outside KZ shows 12.25.
                if (paid > 0.0) {
                    Text(
                        "На баланс зачислится " + formatCommissionAmount(kz, commissionNet(kz, paid)) + " — без комиссии платёжной системы.",
                        style = mFont(13.0f, color = M.c.textSecondary),
                    )
                }
                val dashedColor = M.c.accent1
                // The dashed border is drawn in drawBehind after the clip and the tinted
                // background, so it sits on top of the tinted fill.
                val modifier3 = Modifier.padding(vertical = 6.dp).fillMaxWidth().height(48.dp).clip(RoundedCornerShape(12.dp))
                    .background(dashedColor.copy(alpha = 0.08f))
                    .drawBehind {
                        // Dashed border drawn inside the bounds.
                        val px = 1.5.dp.toPx()
                        // A stroke is centred on its path, so the rectangle is inset by half the
                        // stroke width and shrunk by a full width to keep the stroke inside the
                        // clip. The corner radius is reduced by the same half width to follow the
                        // 12 dp clipped corner.
                        val f = px / 2
                        drawRoundRect(
                            color = dashedColor.copy(alpha = 0.6f),
                            topLeft = Offset(f, f),
                            size = Size(size.width - px, size.height - px),
                            cornerRadius = CornerRadius(12.dp.toPx() - f),
                            style = Stroke(
                                width = px,
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx())),
                            ),
                        )
                    }
                // The picker is limited to images only.
                val clickable = modifier3.clickable {
                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
                Row(
                    clickable,
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MIcon("clip", 18.dp, dashedColor, 2.2f)
                    // Label priority: a chosen photo wins over the rejected wording, which wins
                    // over the default.
                    Text(
                        if (photo.value != null) "Фото чека выбрано ✓" else if (rejected) "Прикрепить другой чек" else "Прикрепить фото чека",
                        style = mFont(16.0f, FontWeight.SemiBold, dashedColor),
                    )
                }
                // While busy, the button is disabled and relabelled. This blocks a second
                // submission of the same photo until sendCommission clears the flag.
                val sendLabel = if (busy.value) "Отправляем…" else "Отправить чек"
                val sendEnabled = !busy.value
                // The lambda is rebuilt on each composition, so it sends the amount parsed from
                // the text at the latest recomposition.
                val sendAction = { sendCommission(paid, scope, photo, busy, kz) }
                BigButton(sendLabel, enabled = sendEnabled, onClick = sendAction)
            }
        }
        // ShiftCard gets the optional state, which is null when reached through
        // CommissionBlockScreen.
        ShiftCard(state)
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(M.c.surface)) {
            // The call row and its separator appear only when the block names an administrator.
            val admin = block.admin
            if (admin != null) {
                val statusDone = M.c.statusDone
                LinkRow(
                    "Позвонить администратору",
                    "phone",
                    statusDone
                ) {
                    // The hook is read at click time. When it is unset, the row falls back to
                    // opening the chat tab, like the message row below.
                    val startAdminCall = LockedHooks.startAdminCall
                    if (startAdminCall != null) {
                        startAdminCall.invoke(admin.id, admin.name)
                    } else {
                        PendingNavigation.requestNavigation(Tab.Chat)
                    }
                }
                RowSeparator(60.dp)
            }
            val accent1 = M.c.accent1
            LinkRow("Написать администратору", "message", accent1) {
                PendingNavigation.requestNavigation(Tab.Chat)
            }
            RowSeparator(60.dp)
            val statusNew2 = M.c.statusNew
            LinkRow("Мои заказы", "hammer", statusNew2) {
                PendingNavigation.requestNavigation(Tab.Orders)
            }
        }
        // manual is checked first, so a manual lock shows its wording even when a receipt is
        // pending.
        Text(
            when {
                manual -> "Открыть доступ может только администратор — позвоните или напишите ему."
                pending -> "Хотите ускорить — позвоните или напишите администратору."
                else -> "Доступ откроется сам, как только администратор подтвердит чек."
            },
            Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            textAlign = TextAlign.Center,
            style = mFont(13.0f, color = M.c.textSecondary),
        )
    }
}

// ── Commission block ───────────────────────────────────────────────────

private fun formatCommissionAmount(isMonthly: Boolean, value: Double): String {
    // Formats with ru-RU conventions: a comma decimal separator and grouping spaces. The flag
    // picks zero fraction digits or exactly two, and one of two currency suffixes. Example with
    // the flag false: 1234.5 becomes "1 234,50" followed by the suffix.
    val fmt = NumberFormat.getNumberInstance(Locale("ru", "RU"))
    fmt.minimumFractionDigits = if (isMonthly) 0 else 2
    fmt.maximumFractionDigits = if (isMonthly) 0 else 2
    // The grouping separators the ru-RU format can emit are replaced with ordinary spaces, so
    // every amount uses the same space character.
    val formatted = fmt.format(value)
        .replace('\u00a0', ' ')
        .replace('\u202f', ' ')
    val suffix = if (isMonthly) "\u20b8" else "\u0440."
    return "$formatted $suffix"
}

/**
 * String overload: unparsable text is shown as zero rather than throwing.
 */
private fun formatCommissionAmount(isMonthly: Boolean, value: String): String =
    formatCommissionAmount(isMonthly, value.toDoubleOrNull() ?: 0.0)

/** 98% чистыми после 2% комиссии, округление вниз. */
private fun commissionNet(isMonthly: Boolean, gross: Double): Double {
    // m sets the precision: 1 floors to whole units and 100 floors to hundredths. Example: 10.01
    // gives 9.8098, times 100 is 980.98, floored to 980, so 9.80. With the flag true, 1235 gives
    // 1210.3, floored to 1210.
    val m = if (isMonthly) 1.0 else 100.0
    val net = gross * 0.98
    // The 1e-6 nudge keeps floating-point results such as 1224.9999999 from flooring one unit too
    // low.
    return floor(net * m + 1e-6) / m
}

private fun onPhotoPicked(
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    photo: MutableState<PickedMedia?>,
    uri: Uri?,
) {
    // A null uri arrives when the picker is closed without a choice, and it leaves the current
    // photo unchanged.
    if (uri != null) {
        scope.launch { pickCommissionPhoto(context, uri, photo) }
    }
}

private fun sendCommission(
    grossRub: Double,
    scope: kotlinx.coroutines.CoroutineScope,
    photo: MutableState<PickedMedia?>,
    sending: MutableState<Boolean>,
    isMonthly: Boolean,
) {
    // Checks run in order: amount first, then photo. Each one stops with a warning toast, and
    // neither sets the busy flag.
    if (grossRub <= 0) {
        MasterToast.show("Укажите сумму оплаты", false)
        return
    }
    val media = photo.value
    if (media == null) {
        MasterToast.show("Прикрепите фото чека", false)
        return
    }

    // busy is set before the coroutine starts, so the button disables on the next recomposition,
    // before the request begins.
    sending.value = true
    // The receipt is filed for the net amount after the 2% deduction, while the comment records
    // the gross amount paid. For example, gross 100 outside KZ submits 98.0.
    val netAmount = commissionNet(isMonthly, grossRub)
    val comment = "Оплата комиссии: оплачено ${formatCommissionAmount(isMonthly, grossRub)} с 2% платёжной системы"
    scope.launch {
        try {
            ReceiptsApi.submitReceipt(netAmount, media, comment)
            MasterToast.show("Чек отправлен")
            // On success, the photo is cleared and MasterContext is refreshed at once rather than
            // waiting for the 15 s poll.
            photo.value = null
            MasterContext.refresh()
        } catch (e: Exception) {
            MasterToast.show(
                e.userFacingMessage("Не удалось отправить чек. Попробуйте ещё раз."),
                false
            )
        }
        // Runs after both success and a caught failure, re-enabling the button.
        sending.value = false
    }
}

// Строка со значением, которое можно выделить или скопировать в буфер обмена. The clipboard is
// read by the caller because a CompositionLocal can't be read inside the click lambda, which
// captures this value instead.
@Composable
private fun copyRow(clipboard: ClipboardManager, kz: Boolean, value: String, label: String?, message: String) {
    // The value column takes the remaining width, so the copy pill keeps its size next to long
    // numbers.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            label?.let { Text(it, style = mFont(13f, color = M.c.textSecondary)) }
            // Значение — моноширинный жирный шрифт, выделяемый текст
            SelectionContainer {
                // KZ values use a slightly smaller size, 24 instead of 26.
                Text(
                    value,
                    style = mFont(if (kz) 24f else 26f, FontWeight.Bold, M.c.textPrimary).mono(),
                )
            }
        }
        Row(
            Modifier
                .height(36.dp)
                .clip(CircleShape)
                .background(M.c.accent1.copy(alpha = 0.16f))
                .pressable {
                    // Copies the raw value rather than any formatted text, then confirms with the
                    // caller's message.
                    clipboard.setText(AnnotatedString(value))
                    MasterToast.show(message)
                }
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            MIcon("copy", 15.dp, M.c.accent1, 2.2f)
            Text("Скопировать", style = mFont(14f, FontWeight.SemiBold, M.c.accent1))
        }
    }
}

@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    // Shared surface for the screen's cards: a rounded 16 dp surface with inner padding and 6 dp
    // spacing between children.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(M.c.surface).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

// Composables that draw an uppercase caption, a label and value row for a fee,
// and a tappable link row with an icon.

@Composable
private fun Caption(text: String) = Text(
    text.uppercase(),
    style = mFont(13f, color = M.c.textSecondary).copy(letterSpacing = 0.5.sp),
)

@Composable
private fun FeeRow(label: String, value: String) = Row(
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
) {
    // The label takes all the space left beside the value, and both texts align on their first
    // baselines. A wrapped label therefore still lines up with the amount.
    Text(label,
        style = mFont(15f, color = M.c.textSecondary),
        modifier = Modifier.weight(1f).alignByBaseline())
    Spacer(Modifier.size(8.dp))
    Text(value, style = mFont(15f, color = M.c.textPrimary).mono(), modifier = Modifier.alignByBaseline())
}


@Composable
private fun LinkRow(text: String, iname: String, tint: Color, onClick: () -> Unit) {
    // The whole row is the click target. Padding is applied after clickable, so the touch area
    // includes it.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon tile uses the caller's tint as its background, with a white glyph on top.
        Box(
            Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).background(tint),
            contentAlignment = Alignment.Center,
        ) {
            MIcon(iname, 17.dp, Color.White, strokeWidth = 2.2f)
        }
        Text(text,
            style = mFont(16f, color = M.c.textPrimary),
            modifier = Modifier.weight(1f))
        MIcon("chev", 15.dp, M.c.textSecondary.copy(alpha = 0.6f),
            strokeWidth = 2.6f)
    }
}

/** Перед принятием: плашка о долге, неактивная кнопка «принять» и переход к оплате долга. */
@Composable
fun CommissionAcceptBlock(block: CommissionBlock) = Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(hex(0xF3A54A, 0.16f)).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        MIcon("lock", size = 20.dp, tint = hex(0xF3A54A), strokeWidth = 2.2f)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("Кабинет закрыт за долг", style = mFont(15f, FontWeight.SemiBold, hex(0xB26A00)))
            // Uses MasterMoney.format with block.currency rather than the country-based formatter
            // of the full screen. An unparsable due shows as zero.
            Text(
                "Долг ${MasterMoney.format(block.due.toDoubleOrNull() ?: 0.0, block.currency)}. Принять заказ можно после оплаты и подтверждения чека.",
                style = mFont(14f, color = hex(0xB26A00)),
            )
        }
    }
    // The accept button is disabled and its click does nothing. The 60% alpha box makes it look
    // inactive.
    Box(Modifier.alpha(0.6f)) {
        BigButton("Принять после оплаты", BigKind.Ghost, false, onClick = {})
    }
    // Paying the debt goes through the Home tab, whereas the placeholder screen sends the user to
    // Profile.
    BigButton("Оплатить долг", onClick = { PendingNavigation.requestNavigation(Tab.Home) })
}
