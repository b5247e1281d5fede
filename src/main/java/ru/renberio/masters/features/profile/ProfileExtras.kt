/*
 * Builds four profile-related Compose pieces: a wallet balance card, a phone entry sheet, a
 * documents screen and a conferences section. The balance card picks a percent for each wallet
 * from PercentGridsInfo or the fallback value. The phone sheet splits the current number into a
 * country code and digits, checks the input, and saves it through ProfileExtrasApi.setPhone in a
 * coroutine. The documents screen loads the list once and groups it by kind. It downloads each
 * file through DocFiles before opening, sharing or printing it, and one busy key locks every
 * button while a download runs. The conferences section reads MasterConferences state and passes
 * join and decline taps back to it.
 */
package ru.renberio.masters.features.profile

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.renberio.masters.core.model.MasterMoney
import ru.renberio.masters.core.model.PercentGridsInfo
import ru.renberio.masters.core.model.WalletBalance
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.core.ui.design.RowSeparator
import ru.renberio.masters.core.ui.design.SectionFoot
import ru.renberio.masters.core.ui.design.SectionLabel
import ru.renberio.masters.core.ui.design.hex
import ru.renberio.masters.core.ui.design.insetGroup
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.core.ui.design.pressable
import ru.renberio.masters.features.chat.ChatTimeFormat
import ru.renberio.masters.features.chat.MasterConferences
import ru.renberio.masters.features.chat.serverMessage

/** Секция «Баланс кошельков»: колонка стран + справа «ваш %» (страна → процентная сетка). */
@Composable
fun ProfileBalancesCard(balances: List<WalletBalance>, info: PercentGridsInfo?, fallbackPercent: Int?) {
    val c = M.c
    Column(
        Modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(c.surface),
    ) {
        // Rows appear in list order; an empty balances list still draws the empty rounded card.
        balances.forEachIndexed { i, w ->
            val gridPercent = if (info?.mode == "country")
                // In "country" mode the percent comes from the grid whose key equals the wallet
                // currency, and only the home wallet falls back to fallbackPercent when nothing
                // matches. In any other mode, including info == null, only the home wallet shows
                // fallbackPercent. Example: mode "country", grids [BYN→30], and a non-home KZT
                // wallet gives null, so that row has no percent column.
                info.grids.firstOrNull { it.key == w.currency }?.percent ?: if (w.home) fallbackPercent else null
            else if (w.home) fallbackPercent else null
            // Bottom alignment lines the percent caption up with the status caption under the
            // amount.
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.Bottom) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(w.country, style = mFont(14f, color = c.textSecondary))
                    // The "tnum" feature gives digits equal widths; a negative balance switches
                    // the amount to the cancel colour.
                    ShrinkText(
                        MasterMoney.format(w.balance, w.currency),
                        mFont(24f, FontWeight.Bold, color = if (w.balance < 0) c.statusCancel else c.textPrimary)
                            .copy(fontFeatureSettings = "tnum"),
                    )
                    // A balance below zero is labelled as commission debt; zero and above counts
                    // as money on the account.
                    Text(
                        if (w.balance < 0) "Долг по комиссии" else "На счету",
                        style = mFont(13f, color = if (w.balance < 0) c.statusCancel else c.textSecondary),
                    )
                }
                // The right-hand column is drawn only when a percent was resolved above.
                gridPercent?.let {
                    Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text("$it%", style = mFont(22f, FontWeight.Bold, color = c.accent1))
                        Text("ваш процент", style = mFont(13f, color = c.textSecondary))
                    }
                }
            }
            // Separators go only between rows, so none follows the last wallet.
            if (i < balances.size - 1) RowSeparator(16.dp)
        }
    }
}

/** Sheet «Мой телефон»: код страны (BY/KZ/RU) и номер, сохраняется через ProfileExtrasApi.setPhone. */
@Composable
fun MyPhoneSheet(
    current: String?,
    setup: Boolean,            // онбординг: левая кнопка «Позже» вместо «Назад»
    onSaved: (String) -> Unit,
    dismiss: () -> Unit,
) {
    val c = M.c
    var scope = rememberCoroutineScope()
    // Pairs are (code key, menu label). The Russian key "+7 " has a trailing space so that it
    // differs from the Kazakh "+7" key for selection and the check mark. Saving trims the key, so
    // both send the same "+7" prefix.
    val countries = listOf("+375" to "🇧🇾 +375", "+7" to "🇰🇿 +7", "+7 " to "🇷🇺 +7")
    // The sheet starts on the Belarusian code until the effect below parses an existing number.
    var code by remember { mutableStateOf("+375") }
    var number by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var countryMenu by remember { mutableStateOf(false) }
    // Runs once when the sheet first composes. "+375291234567" becomes code "+375" and number
    // "291234567". Any "+7" number selects the "+7" entry. A number without either prefix keeps
    // the default code and goes whole into the field.
    LaunchedEffect(Unit) {
        current?.takeIf { it.isNotEmpty() }?.let { p ->
            when {
                p.startsWith("+375") -> { code = "+375"; number = p.drop(4) }
                p.startsWith("+7") -> { code = "+7"; number = p.drop(2) }
                else -> number = p
            }
        }
    }
    // Only digits count, so spaces and dashes typed by the user do not help reach the minimum of
    // 7. Saving is also blocked while a request is in flight.
    val canSave = !busy && number.count { it.isDigit() } >= 7
    // The nav bar's right action and a repeated tap both go through this lambda; it does nothing
    // while canSave is false.
    val save = {
        if (canSave) {
            busy = true; error = null
            // Example: code "+7 " and input "701 123-45-67" give "+77011234567".
            val full = code.trim() + number.filter { it.isDigit() }
            scope.launch {
                try {
                    // The number returned by the server, not the typed string, goes to onSaved.
                    val saved = ProfileExtrasApi.setPhone(full)
                    onSaved(saved)
                    MasterToast.show("Номер сохранён")
                    dismiss()
                } catch (e: Exception) {
                    // On failure the sheet stays open and shows the server's message or the
                    // default text.
                    error = serverMessage(e, "Не удалось сохранить номер")
                }
                // Reached after both success and failure, so the button becomes usable again.
                busy = false
            }
            Unit
        }
    }
    Column(Modifier.fillMaxWidth().background(c.sheetBg)) {
        SheetNavBar(
            title = "Мой телефон",
            leftLabel = if (setup) "Позже" else "Назад",
            onBack = dismiss,
            rightLabel = if (busy) "Сохранение…" else "Готово",
            onRight = save,
        )
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            // During onboarding (setup) the heading asks for the number instead of repeating the
            // title.
            SheetLabel(if (setup) "Укажите ваш номер телефона" else "Мой телефон")
            Row(
                Modifier.sheetGroup().heightIn(min = 44.dp).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(contentAlignment = Alignment.TopStart) {
                    Text(
                        (countries.firstOrNull { it.first == code }?.second ?: code) + " ▾",
                        modifier = Modifier.pressable(scaleDown = 0.96f) { countryMenu = true },
                        style = mFont(16f, color = c.accent1),
                    )
                    DropdownMenu(
                        expanded = countryMenu,
                        onDismissRequest = { countryMenu = false },
                        containerColor = if (c.dark) hex(0x2C2C2E) else androidx.compose.ui.graphics.Color.White,
                    ) {
                        // Choosing an entry stores its key, not its label, and closes the menu.
                        countries.forEach { (cd, lbl) ->
                            DropdownMenuItem(
                                text = { Text(lbl, fontSize = 16.sp) },
                                trailingIcon = { if (code == cd) Text("✓", color = c.accent1, fontSize = 16.sp) },
                                onClick = { code = cd; countryMenu = false },
                            )
                        }
                    }
                }
                PlainField(
                    number, { number = it },
                    if (code.startsWith("+375")) "29 123-45-67" else "701 123-45-67",
                    Modifier.weight(1f), 16f, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                )
            }
            Text(
                "Если вы не ответили ассистенту по заказу, оператор позвонит вам на этот номер. " +
                    "Клиенты этот номер не видят. Сменить номер может и администратор в вашей карточке.",
                modifier = Modifier.padding(horizontal = 16.dp).padding(top = 6.dp),
                style = mFont(13f, color = c.textSecondary),
            )
            // The error box appears under the hint text and stays until the next save attempt
            // clears it.
            error?.let {
                Text(
                    it,
                    Modifier.padding(top = 12.dp).sheetGroup().padding(horizontal = 16.dp, vertical = 11.dp),
                    style = mFont(16f, color = c.statusCancel),
                )
            }
        }
    }
}

/** Экран «Документы»: договор, прайс-лист и бланки мастера.
 *  «Читать»/«Открыть» открывают скачанный PDF, «Скачать PDF» делится файлом,
 *  «Распечатать» — печать телефона по Wi-Fi (системный диалог Android). */
@Composable
fun DocumentsScreen(onBack: () -> Unit) {
    val c = M.c
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var docs by remember { mutableStateOf<List<MasterDocument>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the document url plus the button label of the running download; null means idle.
    var busy by remember { mutableStateOf<String?>(null) }  // ключ url + действие

    // Marks the document and button as busy, downloads the file in a coroutine, and clears busy
    // before running the action. A null file shows a failure toast instead.
    fun act(d: MasterDocument, tag: String, action: (File) -> Unit) {
        busy = d.url + tag
        scope.launch {
            val file = DocFiles.download(context, d)
            busy = null
            if (file != null) action(file) else MasterToast.show("Не удалось загрузить документ", false)
        }
    }

    // The list is loaded once per entry into composition. On failure docs stays null and only the
    // error is shown.
    LaunchedEffect(Unit) {
        try { docs = ProfileExtrasApi.documents() }
        catch (e: Exception) { error = serverMessage(e, "Не удалось загрузить документы") }
    }
    Column(Modifier.fillMaxSize().background(c.bgBase)) {
        PushNavBar(title = "Документы", onBack = onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            error?.let { Text(it, Modifier.padding(16.dp), style = mFont(17f, color = c.statusCancel)) }
            // The three groups keep this fixed order. Documents whose kind is not "contract",
            // "price" or "act" are never listed.
            docs?.let { all ->
                listOf(
                    Triple("Мой договор", "contract", true),
                    Triple("Прайс-лист", "price", false),
                    Triple("Бланки", "act", false),
                ).forEach { (label, kind, readable) ->
                    val items = all.filter { it.kind == kind }
                    // An empty group is skipped entirely, heading included.
                    if (items.isNotEmpty()) {
                        SectionLabel(label)
                        Column(Modifier.insetGroup()) {
                            items.forEachIndexed { i, d ->
                                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Box(
                                            Modifier.size(36.dp, 44.dp).clip(RoundedCornerShape(6.dp)).background(c.statusCancel),
                                            contentAlignment = Alignment.Center,
                                        ) { Text("PDF", style = mFont(11f, FontWeight.Bold, color = androidx.compose.ui.graphics.Color.White)) }
                                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                            Text(d.title, style = mFont(16f, FontWeight.SemiBold, color = c.textPrimary))
                                            d.version?.let { Text("редакция от $it", style = mFont(13f, color = c.textSecondary)) }
                                            d.note?.let { Text(it, style = mFont(13f, color = c.textSecondary)) }
                                        }
                                    }
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                        // Readable documents (the contract) offer Read and
                                        // Download PDF; the others offer Open and Print.
                                        val openLabel = if (readable) "Читать" else "Открыть"
                                        val primaryLabel = if (readable) "Скачать PDF" else "Распечатать"
                                        // Every button is disabled while any download runs, since
                                        // enabled needs busy == null. Only the tapped button shows
                                        // the loading text, because its label matches the busy
                                        // key.
                                        DocButton(
                                            if (busy == d.url + openLabel) "Загрузка…" else openLabel,
                                            enabled = busy == null, modifier = Modifier.weight(1f),
                                            onClick = { act(d, openLabel) { DocFiles.open(context, it) } },
                                        )
                                        DocButton(
                                            if (busy == d.url + primaryLabel) "Загрузка…" else primaryLabel,
                                            enabled = busy == null, modifier = Modifier.weight(1f),
                                            onClick = {
                                                act(d, primaryLabel) {
                                                    // Readable documents are shared after download; the
                                                    // others go to printing along with their title.
                                                    if (readable) DocFiles.share(context, it)
                                                    else DocFiles.print(context, it, d.title)
                                                }
                                            },
                                        )
                                    }
                                }
                                if (i < items.size - 1) RowSeparator(14.dp)
                            }
                        }
                    }
                }
                // This footer appears once the list has loaded, even if every group turned out
                // empty.
                SectionFoot("«Распечатать» открывает печать телефона (принтер по Wi-Fi). Документы и цены — по стране мастера: Беларусь или Казахстан.")
            } ?: run {
                // The spinner shows only while the list is still null and no error has arrived.
                if (error == null) Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) { MSpinner() }
            }
        }
    }
}

@Composable
private fun DocButton(label: String, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val c = M.c
    Box(
        modifier.heightIn(min = 36.dp).clip(RoundedCornerShape(10.dp))
            .background(c.accent1.copy(alpha = 0.12f))
            .alpha(if (enabled) 1f else 0.6f)
            .pressable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, style = mFont(15f, FontWeight.SemiBold, c.accent1))
    }
}

/** Секция «Конференции» в профиле: идущая конференция с кнопкой «Войти»
 * и запланированные с кнопкой «Не смогу». Состояние — MasterConferences. */
@Composable
fun ProfileConferencesSection() {
    val c = M.c
    val live = MasterConferences.live
    val planned = MasterConferences.planned
    // With no live conference and no planned ones, the section renders nothing, heading included.
    if (live == null && planned.isEmpty()) return
    val joining = MasterConferences.joiningId
    Column {
        SectionLabel("Конференции")
        // Идущая конференция.
        live?.let { conf ->
            Row(
                Modifier.padding(horizontal = 12.dp).padding(bottom = 8.dp)
                    .fillMaxWidth().clip(RoundedCornerShape(16.dp))
                    .background(hex(0x1C2B3A)).padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        "Идёт: ${conf.title}", style = mFont(16f, FontWeight.SemiBold, Color.White),
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        "${conf.participants} участн. · пригласил ${conf.host}",
                        style = mFont(13f, color = Color.White.copy(alpha = 0.75f)),
                    )
                }
                // Presses are ignored while any conference join is in progress, and "Входим…"
                // appears only on the conference being joined.
                Box(
                    Modifier.heightIn(min = 34.dp).clip(CircleShape)
                        .background(c.statusDone)
                        .pressable(enabled = joining == null) { MasterConferences.join(conf.id) }
                        .padding(horizontal = 16.dp, vertical = 7.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (joining == conf.id) "Входим…" else "Войти",
                        style = mFont(15f, FontWeight.SemiBold, Color.White),
                    )
                }
            }
        }
        // Запланированные конференции.
        planned.forEach { conf ->
            Column(
                Modifier.padding(horizontal = 12.dp).padding(bottom = 8.dp)
                    .fillMaxWidth().clip(RoundedCornerShape(16.dp))
                    .background(c.surface).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(conf.title, style = mFont(16f, FontWeight.SemiBold, c.textPrimary))
                // Empty parts are dropped before joining with " · ". An unparsable date gives
                // "пригласил Anna · 5 участн." with no leading time.
                Text(
                    listOf(confWhen(conf.scheduled_at), "пригласил ${conf.host}", "${conf.participants} участн.")
                        .filter { it.isNotEmpty() }.joinToString(" · "),
                    style = mFont(13f, color = c.textSecondary),
                )
                // The decline button has no busy or disabled state; each tap calls
                // MasterConferences.decline.
                Box(
                    Modifier.fillMaxWidth().heightIn(min = 36.dp).clip(RoundedCornerShape(10.dp))
                        .background(c.statusCancel.copy(alpha = 0.12f))
                        .pressable { MasterConferences.decline(conf.id) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Не смогу", style = mFont(15f, FontWeight.SemiBold, c.statusCancel))
                }
            }
        }
        SectionFoot("Напомним в чате и push-уведомлением за час.")
        Spacer(Modifier.width(0.dp))
    }
}

// «сегодня в 18:00» или «3 июля в 18:00»; пустая строка, если дату не удалось разобрать.
private fun confWhen(iso: String?): String {
    // Returns "" both when iso is null and when ChatTimeFormat.local yields null.
    val dt = iso?.let { ChatTimeFormat.local(it) } ?: return ""
    // The ru-RU locale makes MMMM print Russian month names.
    val loc = Locale("ru", "RU")
    // "Today" is judged against LocalDate.now() in the device's default time zone.
    return if (dt.toLocalDate() == LocalDate.now())
        dt.format(DateTimeFormatter.ofPattern("'сегодня в' HH:mm", loc))
    else dt.format(DateTimeFormatter.ofPattern("d MMMM 'в' HH:mm", loc))
}
