/*
 * Builds the sections and sheets of the profile tab from ProfileViewModel state: the avatar
 * header, the work-chat preview, the balance, the top-up receipts, the settings rows, and the
 * top-up and test-call sheets. Each section reads model fields during composition. Actions go back
 * either to the model (flags, and suspend helpers launched in a remembered coroutine scope) or to
 * callbacks supplied by the caller. Some sections return early and draw nothing when their data is
 * missing. handleProfileExtrasClick closes a type-choice sheet and picks which save callback to
 * run.
 */
package ru.renberio.masters.features.profile

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import ru.renberio.masters.core.model.MasterMoney
import ru.renberio.masters.core.model.MasterProfile
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.state.PendingNavigation
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.core.ui.design.BigButton
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.RowSeparator
import ru.renberio.masters.core.ui.design.SectionFoot
import ru.renberio.masters.core.ui.design.SectionLabel
import ru.renberio.masters.core.ui.design.insetGroup
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.core.ui.design.pressable

/** «Повторить» после сбоя: полная загрузка профиля со спиннером. */
internal suspend fun ReloadProfileBlock(vm: ProfileViewModel) {
    vm.load()
}

/** Шапка: аватар (тап — сменить или удалить фото), имя, специализация. */
@Composable
internal fun Head(model: ProfileViewModel, profile: MasterProfile) {
    val c = M.c
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The avatar menu's open state is local and is reset whenever an item is chosen.
    var menu by remember { mutableStateOf(false) }
    // The picker yields a null uri when the user cancels, and in that case nothing is uploaded.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { uploadPickedAvatar(context, uri, model) }
    }
    // When avatarPath returns null there is no photo, which hides the delete item below.
    val avatar = model.avatarPath(profile)
    Column(
        Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box {
            // While an avatar operation is busy, taps are disabled and a white spinner is drawn
            // over the avatar.
            Box(Modifier.pressable(enabled = !model.avatarBusy) { menu = true }, contentAlignment = Alignment.Center) {
                MyAvatar(96.dp, avatar, useGivenUrl = true)
                if (model.avatarBusy) MSpinner(color = Color.White, size = 28.dp)
            }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(
                    text = { Text("Выбрать фото", style = mFont(BodySize, color = c.textPrimary)) },
                    onClick = {
                        menu = false
                        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                )
                // Deletion is offered only when a photo path exists.
                if (avatar != null) DropdownMenuItem(
                    text = { DeletePhotoLabel(c) },
                    leadingIcon = { DeleteIcon(c) },
                    onClick = { menu = false; scope.launch { deleteAvatarAndRefresh(model) } },
                )
            }
        }
        // First and last names are joined after dropping nulls and empty strings. For example,
        // name "N" with a null last name gives "N". If both are empty, the nickname is used, and
        // if the nickname is null, "Мастер".
        val name = listOfNotNull(profile.name, profile.lastName).filter { it.isNotEmpty() }
            .joinToString(" ").ifEmpty { profile.nickname ?: "Мастер" }
        Text(name, style = mFont(22f, FontWeight.Bold, c.textPrimary))
        // Non-null parts are joined with " · ", and the rating gets a star prefix. When all three
        // are null, the joined text is empty and no subtitle is drawn.
        listOfNotNull(profile.specialization, profile.masterClass, profile.rating?.let { "★ $it" })
            .joinToString(" · ").takeIf { it.isNotEmpty() }
            ?.let { Text(it, style = mFont(15f, color = c.textSecondary)) }
        // An avatar error is shown in red under the subtitle, only while the model holds one.
        model.avatarError?.let { Text(it, style = mFont(13f, color = c.statusCancel)) }
    }
}

/** Рабочий чат мастера: последнее сообщение; тап открывает вкладку «Чат». */
@Composable
internal fun AdminPreview(model: ProfileViewModel, profile: MasterProfile) {
    // With no room, nothing is drawn, including the section label.
    val room = model.room ?: return
    val c = M.c
    SectionLabel("Рабочий чат")
    Row(
        Modifier.insetGroup().fillMaxWidth()
            .pressable { PendingNavigation.requestNavigation(Tab.Chat) }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A room with an empty name shows a fixed fallback title.
            Text(room.name.ifEmpty { "Диспетчерская" }, style = mFont(16f, FontWeight.SemiBold, c.textPrimary), maxLines = 1)
            room.lastMessage?.let { m ->
                val mine = m.senderId == profile.id && m.senderType.equals("MASTER", ignoreCase = true)
                Text(
                    (if (mine) "Вы" else room.operatorName(m.senderId)) + ": " + m.message.ifEmpty { "Вложение" },
                    style = mFont(14f, color = c.textSecondary), maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        RowChevron()
    }
}

/** Баланс по кошелькам и кнопка «Пополнить счёт». */
@Composable
internal fun Balance(model: ProfileViewModel, profile: MasterProfile) {
    val c = M.c
    SectionLabel("Баланс")
    // A null balance list is treated as empty.
    val balances = profile.balances.orEmpty()
    val percent = profile.currentPercent?.value?.roundToInt()
    // The per-wallet card is used when wallets exist. Otherwise the single balance string is
    // shown.
    if (balances.isNotEmpty()) {
        ProfileBalancesCard(balances, profile.percentGridsInfo, percent)
    } else {
        Column(Modifier.insetGroup().fillMaxWidth().padding(16.dp)) {
            // The balance string is parsed. Unparsable text becomes 0.0 and is shown as zero in
            // the normal colour, while "-150.5" would be shown in red.
            val value = profile.balance.toDoubleOrNull() ?: 0.0
            Text(
                MasterMoney.format(value, MasterContext.currency),
                style = mFont(24f, FontWeight.Bold, if (value < 0) c.statusCancel else c.textPrimary),
            )
            Text("На счету", style = mFont(13f, color = c.textSecondary))
        }
    }
    // The footnote appears only while order intake is blocked by balance.
    if (profile.isBlockedByBalance) SectionFoot("Приём заказов приостановлен: пополните счёт.")
    // The button is always shown. It sets the model flag that ProfileScreen watches to open
    // TopUpSheet.
    BigButton(
        "Пополнить счёт",
        modifier = Modifier.padding(horizontal = 12.dp).padding(top = 10.dp),
        onClick = { model.showTopUp = true },
    )
}

/** История чеков пополнения со статусом проверки. */
@Composable
internal fun Receipts(model: ProfileViewModel) {
    val list = model.receipts
    // An empty list draws nothing, including the label.
    if (list.isEmpty()) return
    val c = M.c
    SectionLabel("Чеки пополнения")
    Column(Modifier.insetGroup()) {
        list.forEachIndexed { i, r ->
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    // The sum is shown as the raw string, without money formatting.
                    Text(r.sum, style = mFont(16f, FontWeight.SemiBold, c.textPrimary))
                    // A null or empty note is omitted. A longer note is cut to one line.
                    r.note?.takeIf { it.isNotEmpty() }?.let {
                        Text(it, style = mFont(13f, color = c.textSecondary), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                Text(
                    r.status.label,
                    style = mFont(14f, color = when (r.status) {
                        ReceiptStatus.Approved -> c.statusDone
                        ReceiptStatus.Rejected -> c.statusCancel
                        ReceiptStatus.New -> c.textSecondary
                    }),
                )
            }
            // Separators go only between rows. For example, three receipts get two separators.
            if (i < list.size - 1) RowSeparator(16.dp)
        }
    }
}

/** Строки настроек профиля: под-экраны, листы и проверка обновления. */
@Composable
internal fun Settings(
    model: ProfileViewModel,
    context: Context,
    onOpenSchedule: () -> Unit,
    onOpenKeys: () -> Unit,
    onTestCall: () -> Unit,
    onOpenGrid: () -> Unit,
    onOpenDocs: () -> Unit,
    onOpenLearn: () -> Unit,
    onOpenPhone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val profile = model.profile
    SectionLabel("Работа")
    Column(Modifier.insetGroup()) {
        // The raw schedule status is turned into display text by scheduleLabel.
        SettingsRow("График работы", scheduleLabel(model.scheduleStatus), onOpenSchedule)
        RowSeparator()
        // The percent is rounded for display. With no percent, the row shows no value.
        SettingsRow("Процентная сетка", profile?.currentPercent?.value?.let { "${it.roundToInt()}%" }, onOpenGrid)
        RowSeparator()
        SettingsRow("Ключи", null, onOpenKeys)
        RowSeparator()
        SettingsRow("Обучение", null, onOpenLearn)
        RowSeparator()
        SettingsRow("Документы", null, onOpenDocs)
    }
    SectionLabel("Связь")
    Column(Modifier.insetGroup()) {
        // A null or empty phone shows "Не указан".
        SettingsRow("Мой телефон", profile?.phone?.takeIf { it.isNotEmpty() } ?: "Не указан", onOpenPhone)
        RowSeparator()
        SettingsRow("Тестовый звонок", null, onTestCall)
        RowSeparator()
        // The update check runs in this section's remembered scope and receives the caller's
        // context.
        SettingsRow("Проверить обновления", null) { scope.launch { showAppUpdateResult(context) } }
    }
}

/**
 * The three known statuses are mapped to Russian text, null means no schedule was submitted, and
 * any other value is shown as it came.
 */
private fun scheduleLabel(status: String?): String = when (status) {
    "PENDING" -> "На согласовании"
    "APPROVED" -> "Одобрен"
    "REJECTED" -> "Отклонён"
    null -> "Не заполнен"
    else -> status
}

/**
 * A row is at least 44dp tall and fully pressable. The value stays on one line between the title
 * and the chevron.
 */
@Composable
private fun SettingsRow(title: String, value: String?, onClick: () -> Unit) {
    val c = M.c
    Row(
        Modifier.fillMaxWidth().heightIn(min = 44.dp).pressable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), style = mFont(BodySize, color = c.textPrimary))
        value?.let { Text(it, style = mFont(15f, color = c.textSecondary), maxLines = 1) }
        RowChevron()
    }
}

/** Лист «Пополнить счёт»: реквизиты, сумма, валюта, комментарий и фото чека → POST /receipts/. */
@Composable
internal fun TopUpSheet(vm: ProfileViewModel, dismiss: () -> Unit) {
    val c = M.c
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A cancelled pick does nothing. TopUpSheetPickPhoto returns an action that is invoked at once
    // inside the launched coroutine.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { TopUpSheetPickPhoto(context, uri, vm)() }
    }
    val profile = vm.profile
    // The currency choices are the distinct non-null wallet currencies, in order of first
    // appearance.
    val currencies = profile?.balances.orEmpty().mapNotNull { it.currency }.distinct()
    // Submission starts only when the model allows it and no send is in flight, so repeated taps
    // during sending do not start a second request.
    val submit = {
        if (vm.canSubmitTopUp && !vm.topUpBusy) scope.launch { TopUpSheetSubmitAction(vm, dismiss)() }
        Unit
    }
    SheetNavBar(
        title = "Пополнить счёт",
        leftLabel = "Отмена", onBack = dismiss,
        rightLabel = if (vm.topUpBusy) "Отправка…" else "Отправить", onRight = submit,
    )
    Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
        // Payment details are listed only when the profile has a method. Each detail is a key on
        // the left and its value drawn by the lambda from topUpSheetLabelLambda.
        profile?.method?.let { m ->
            SheetLabel("Реквизиты: ${m.title}")
            Column(Modifier.sheetGroup().padding(horizontal = 16.dp, vertical = 4.dp)) {
                m.paymentDetails.orEmpty().forEach { (k, v) ->
                    Row(Modifier.heightIn(min = 40.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(k, Modifier.weight(1f), style = mFont(16f, color = c.textPrimary))
                        topUpSheetLabelLambda(v, c)()
                    }
                }
            }
        }
        SheetLabel("Сумма")
        Row(Modifier.sheetGroup().heightIn(min = 44.dp).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The decimal keyboard is only a hint. Whatever is typed is stored in topUpSum as
            // text.
            PlainField(
                vm.topUpSum, { vm.topUpSum = it }, "0", Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
        }
        // The currency picker appears only for two or more currencies. With one or none, this
        // sheet leaves topUpCurrency as it is.
        if (currencies.size > 1) {
            SheetLabel("Валюта")
            Row(
                Modifier.sheetGroup().heightIn(min = 44.dp).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping a code makes it the selected currency, which is marked with a check and
                // the accent colour.
                currencies.forEach { cur ->
                    Text(
                        cur + if (vm.topUpCurrency == cur) " ✓" else "",
                        Modifier.pressable { vm.topUpCurrency = cur },
                        style = mFont(16f, color = if (vm.topUpCurrency == cur) c.accent1 else c.textPrimary),
                    )
                }
            }
        }
        SheetLabel("Комментарий")
        Row(Modifier.sheetGroup().heightIn(min = 44.dp).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            PlainField(vm.topUpNote, { vm.topUpNote = it }, "Необязательно", Modifier.weight(1f))
        }
        // Tapping the row opens an image-only picker. Once a photo is set, the label changes and a
        // "selected" mark appears.
        SheetLabel("Фото чека")
        Row(
            Modifier.sheetGroup().heightIn(min = 44.dp)
                .pressable { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                if (vm.topUpPhoto != null) "Заменить фото" else "Выбрать фото",
                Modifier.weight(1f), style = mFont(16f, color = c.accent1),
            )
            if (vm.topUpPhoto != null) topUpSheetLabelLambda("выбрано ✓", c)()
        }
        // A submission error from the model is shown in red below the form.
        vm.topUpError?.let {
            Text(it, Modifier.padding(top = 12.dp), style = mFont(15f, color = c.statusCancel))
        }
    }
}

/** Лист тестового звонка: звонок оператору рабочего чата через [ProfileCalls]. */
@Composable
internal fun TestCallSheet(model: ProfileViewModel, dismiss: () -> Unit) {
    val c = M.c
    // The operator is the first staff user with a non-empty display name. If there is none, the
    // explanatory text changes and the button is disabled.
    val op = model.room?.users?.firstOrNull { it.isStaff && it.displayName.isNotEmpty() }
    SheetHeader("Тестовый звонок", onCancel = dismiss)
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(
            if (op != null) "Проверьте связь: звонок уйдёт оператору ${op.displayName}. Убедитесь, что вы слышите друг друга."
            else "Оператор пока недоступен. Попробуйте позже.",
            style = mFont(15f, color = c.textSecondary),
        )
        // The button is also disabled when no startCall hook is registered on ProfileCalls.
        BigButton("Позвонить", enabled = op != null && ProfileCalls.startCall != null) {
            // The sheet closes before the call starts.
            dismiss()
            // The call receives the operator's role in lowercase, along with the operator's id and
            // display name.
            op?.let { ProfileCalls.startCall?.invoke(it.role.lowercase(), it.id, it.displayName) }
        }
    }
}

/** «Готово» листа выбора типа: в профиле сохраняет сразу, иначе — с выбранным или своим типом. */
internal fun handleProfileExtrasClick(
    profile: Boolean,
    scope: CoroutineScope,
    sheetOpen: MutableState<Boolean?>,
    type: MutableState<String?>,
    isCustom: MutableState<Boolean?>,
    customTypeName: MutableState<String?>,
    saveWithType: (String?) -> Unit,
    save: () -> Unit,
) {
    // The sheet is closed first, whichever save path follows.
    sheetOpen.value = false
    // In profile mode, save runs without a type. Otherwise the custom name is used only when
    // isCustom is exactly true (null counts as false), else the selected type is used, and either
    // one may be null.
    if (profile) save() else saveWithType(if (isCustom.value == true) customTypeName.value else type.value)
}
