package ru.renberio.masters.features.locked

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.ceil
import kotlinx.coroutines.delay
import ru.renberio.masters.core.model.CommissionBlock
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.state.PendingNavigation
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.core.ui.design.BigButton
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.RowSeparator
import ru.renberio.masters.core.ui.design.hex
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.core.ui.design.pressable
import ru.renberio.masters.features.orders.MField
import ru.renberio.masters.features.orders.MasterShiftState
import ru.renberio.masters.features.orders.OrderRoute
import ru.renberio.masters.features.orders.PickedMedia
import ru.renberio.masters.features.orders.ShiftCard
import ru.renberio.masters.features.orders.mono
import ru.renberio.masters.ui.shell.tabBarInset

// Lock screen shown while the commission is unpaid: payment details, receipt upload and admin links.
@Composable
fun CommissionBlockContent(block: CommissionBlock, isActive: Boolean, state: MasterShiftState? = null) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // The country code picks both the currency formatting passed to `amount`/`net` and the payment
    // channel: Kaspi and terminal for "KZ", ERIP for everything else.
    val kz = block.country == "KZ"
    val manual = block.manual ?: false
    val pending = block.receipt?.status == "NEW"
    val rejected = block.receipt?.status == "REJECTED"
    // A missing total falls back to the bare debt.
    val total = block.total ?: block.due
    // Keyed on `block`, so a refreshed block resets the editable sum to the new total and discards
    // whatever the master typed.
    val sum = remember(block) {
        val value = total.toDoubleOrNull() ?: 0.0
        mutableStateOf(
            if (kz) {
                // KZ amounts are whole units rounded up, e.g. "1234.10" becomes "1235". An
                // unparseable total becomes "0".
                ceil(value).toLong().toString()
            } else {
                // Other countries get two decimals with a comma separator, e.g. "1234.5" becomes
                // "1234,50". An unparseable total becomes "0,00".
                String.format(Locale.US, "%.2f", value).replace(".", ",")
            }
        )
    }
    // Not keyed on `block`, so a chosen photo and the busy flag survive the periodic context
    // refresh.
    val photo = remember { mutableStateOf<PickedMedia?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Reverses the field's display format: comma to dot and spaces dropped, so "1 234,50" gives
    // 1234.5. Anything unparseable counts as 0.0, which hides the net-credit hint.
    val paid = sum.value.replace(",", ".").replace(" ", "").toDoubleOrNull() ?: 0.0
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        onReceiptPicked(scope, ctx, photo, uri)
    }
    // Refresh the master context every 15 s while the screen is active.
    LaunchedEffect(isActive) {
        // Keyed on `isActive`: when it turns false the running loop is cancelled and the restarted
        // effect exits at once.
        if (!isActive) {
            return@LaunchedEffect
        }
        while (true) {
            // The delay comes first, so no refresh fires on entering the screen. The loop ends
            // only by cancellation.
            delay(15000L)
            MasterContext.refresh()
        }
    }
    // Fractional seconds are stripped before parsing. Any failure leaves `since` empty, and the
    // sentences below still read correctly without a date.
    val since = remember(block.since) {
        try {
            " с " + OffsetDateTime.parse(block.since.replace(Regex("\\.\\d+"), ""))
                .atZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("EE, dd.MM, HH:mm", Locale("ru", "RU")))
        } catch (_: Throwable) {
            ""
        }
    }
    val modifier = Modifier.fillMaxSize().background(M.c.bgBase).statusBarsPadding().verticalScroll(rememberScrollState())
    // Bottom padding includes `tabBarInset` so the closing hint is not hidden under the tab bar.
    val modifier2 = modifier.padding(start = 16.dp, top = 28.dp, end = 16.dp, bottom = 24.dp + tabBarInset)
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
            Text(
                amount(kz, total),
                style = mono(mFont(38.0f, FontWeight.Bold, M.c.textPrimary)),
            )
            val fee = block.fee
            // The fee breakdown appears only with a fee and a positive parseable debt. Otherwise
            // the current balance is shown instead.
            if (fee != null && (block.due.toDoubleOrNull() ?: 0.0) > 0.0) {
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(M.c.field)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    FeeRow("Долг по комиссии", amount(kz, block.due))
                    FeeRow(
                        "Комиссия платёжной системы " + (block.feePercent ?: 2) + "%",
                        "+ " + amount(kz, fee),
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
                            append(amount(kz, block.balance))
                        }
                    },
                    style = mFont(14.0f),
                )
            }
            Box(Modifier.padding(vertical = 6.dp).fillMaxWidth().height(1.dp).background(M.c.separator))
            if (kz) {
                val kaspiUrl = block.kaspiUrl
                if (kaspiUrl != null) {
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
                copyRow(clipboard, kz, block.erip, null, "Номер скопирован")
                Text(
                    "Оплатите по этому номеру, затем прикрепите фото чека.",
                    style = mFont(14.0f, color = M.c.textSecondary),
                )
            }
        }
        val receipt = block.receipt
        // `pending` already implies a receipt. The null check is for the smart cast. While a
        // receipt awaits review, this card replaces the upload form, so a second receipt can't be
        // sent.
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
                    "Чек на " + amount(kz, receipt.sum) + " отправлен",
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
                MField(
                    sum.value,
                    { str -> sum.value = str },
                    "0",
                    mono(mFont(17.0f, color = M.c.textPrimary)),
                    KeyboardType.Decimal,
                    Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(10.dp)).background(M.c.field)
                        .padding(horizontal = 12.dp),
                )
                // The hint shows what reaches the balance once the payment-system fee is removed
                // from the typed amount.
                if (paid > 0.0) {
                    Text(
                        "На баланс зачислится " + amount(kz, net(kz, paid)) + " — без комиссии платёжной системы.",
                        style = mFont(13.0f, color = M.c.textSecondary),
                    )
                }
                val dashedColor = M.c.accent1
                val modifier3 = Modifier.padding(vertical = 6.dp).fillMaxWidth().height(48.dp).clip(RoundedCornerShape(12.dp))
                    .background(dashedColor.copy(alpha = 0.08f))
                    .drawBehind {
                        // Dashed border drawn inside the bounds.
                        val px = 1.5.dp.toPx()
                        // A stroke is centred on its path, so it is inset by half its width to
                        // stay inside the clip. The corner radius shrinks by the same half so the
                        // dashes follow the 12 dp clipped corners. Dashes are 5 dp on, 4 dp off.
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
                val clickable = modifier3.clickable {
                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
                Row(
                    clickable,
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MIcon("clip", 18.dp, dashedColor, 2.2f)
                    Text(
                        if (photo.value != null) "Фото чека выбрано ✓" else if (rejected) "Прикрепить другой чек" else "Прикрепить фото чека",
                        style = mFont(16.0f, FontWeight.SemiBold, dashedColor),
                    )
                }
                val sendLabel = if (busy.value) "Отправляем…" else "Отправить чек"
                // Disabled while a send is in progress so one tap can't submit the receipt twice.
                val sendEnabled = !busy.value
                // `paid` is the value parsed at this composition, so the button always sends what
                // the field currently shows.
                val sendAction = { send(paid, scope, photo, busy, kz) }
                BigButton(sendLabel, enabled = sendEnabled, onClick = sendAction)
            }
        }
        ShiftCard(state)
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(M.c.surface)) {
            val admin = block.admin
            // The call row and its separator exist only when the block names an administrator.
            if (admin != null) {
                val statusDone = M.c.statusDone
                LinkRow(
                    "Позвонить администратору",
                    "phone",
                    statusDone
                ) {
                    val startAdminCall = LockedHooks.startAdminCall
                    // Without a call hook, the call row falls back to opening the chat tab.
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
