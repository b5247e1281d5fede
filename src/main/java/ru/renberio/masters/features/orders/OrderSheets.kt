/*
 * Bottom-sheet forms of the order detail screen: close the order, send it to complex diagnostics,
 * edit the diagnostics agreement, and refuse it. Each form keeps raw text in remembered
 * MutableStates and passes OrderSheet a suspend submit. Submit calls an OrderDetailViewModel
 * action and returns toast text; OrderSheet then reads model.errorMessage to decide whether to
 * close. Typed amounts are parsed by DiagAgreement.amount at submit or recomposition time. Photos
 * are collected by PhotoPickRow into a snapshot list that is passed on as a copy. RefuseSheet uses
 * ActionSheet instead and refreshes the order list itself.
 */
package ru.renberio.masters.features.orders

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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.ui.design.BigButton
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.features.profile.MSheet
import ru.renberio.masters.features.profile.SheetHeader
import ru.renberio.masters.features.profile.SheetLabel

/** Однострочное поле без рамки; плейсхолдер виден, пока поле пустое. */
@Composable
fun MField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    textStyle: TextStyle,
    keyboardType: KeyboardType = KeyboardType.Text,
    modifier: Modifier = Modifier,
) {
    // The positional arguments are value, onValueChange and modifier; singleLine keeps Enter from
    // adding line breaks.
    BasicTextField(
        value, onValueChange, modifier,
        textStyle = textStyle,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        cursorBrush = SolidColor(M.c.accent1),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                // Drawn under the inner field in the same Box and dropped as soon as the first
                // character is typed.
                if (value.isEmpty()) Text(placeholder, style = textStyle.copy(color = M.c.textPlaceholder), maxLines = 1)
                inner()
            }
        },
    )
}

/** Закрытие заказа: чек (0 — отказ мастера), расходы, способ оплаты, комментарий и фото отчёта. */
@Composable
fun CloseOrderSheet(model: OrderDetailViewModel, onDismiss: () -> Unit) {
    val check = remember { mutableStateOf("") }
    val expenses = remember { mutableStateOf("") }
    // Defaults to the first entry of payMethods, so reordering that list changes the default.
    val method = remember { mutableStateOf(payMethods.first()) }
    val notes = remember { mutableStateOf("") }
    val photos = remember { mutableStateListOf<PickedMedia>() }
    // Parsed again on every recomposition. When amount gives null for the text, ready is false and
    // the button stays disabled, so a check that parses is required.
    val total = DiagAgreement.amount(check.value)
    OrderSheet("Закрыть заказ", model, onDismiss, if (model.isBusy) "Закрываем…" else "Закрыть заказ", total != null, {
        // Expenses that do not parse are sent as 0.0. photos.toList() hands the model a copy,
        // independent of later changes to the picker list.
        model.close(OrdersApi.CloseOrderInput(total ?: 0.0, DiagAgreement.amount(expenses.value) ?: 0.0, method.value, null, notes.value, photos.toList()))
        // A check that parses to 0.0 is the master's refusal and gets its own toast text.
        if (total == 0.0) "Заказ закрыт отказом" else "Заказ закрыт"
    }) {
        SheetField("Общий чек", check, "0", KeyboardType.Decimal)
        SheetField("Расходы", expenses, "0", KeyboardType.Decimal)
        SheetLabel("Оплата")
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Exactly one chip is highlighted, by equality with method.value; tapping a chip only
            // changes the local state.
            payMethods.forEach { m ->
                val on = m == method.value
                Text(
                    m,
                    Modifier.clip(RoundedCornerShape(16.dp)).background(if (on) M.c.accent1 else M.c.surface)
                        .clickable { method.value = m }.padding(horizontal = 14.dp, vertical = 8.dp),
                    style = mFont(15f, FontWeight.Medium, if (on) M.c.onAccent else M.c.textPrimary),
                )
            }
        }
        SheetField("Комментарий", notes, "Что сделано")
        // "report" becomes the file-name prefix: report1.jpg, report2.jpg and so on.
        PhotoPickRow(photos, "report")
    }
}

/** Перевод в сложную диагностику: фото, заметка и договорённость с клиентом. */
@Composable
fun DiagnosticsSheet(model: OrderDetailViewModel, onDismiss: () -> Unit) {
    val notes = remember { mutableStateOf("") }
    val prepay = remember { mutableStateOf("") }
    val price = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val photos = remember { mutableStateListOf<PickedMedia>() }
    // ready is always true: every field is optional, and prepayment or price are passed as
    // whatever amount returns for their text.
    OrderSheet("Сложная диагностика", model, onDismiss, if (model.isBusy) "Отправляем…" else "Отправить", true, {
        model.sendToDiagnostics(photos.toList(), notes.value, DiagAgreement(DiagAgreement.amount(prepay.value), DiagAgreement.amount(price.value), note.value))
        "Заказ переведён в диагностику"
    }) {
        SheetField("Что с техникой", notes, "Заметка для диспетчера")
        SheetField("Предоплата", prepay, "не брали", KeyboardType.Decimal)
        SheetField("Договорились", price, "—", KeyboardType.Decimal)
        SheetField("Примечание", note, "Условия с клиентом")
        PhotoPickRow(photos, "diag")
    }
}

/** Замена договорённости по сложной диагностике; поля заполнены текущими условиями заказа. */
@Composable
fun DiagAgreementSheet(model: OrderDetailViewModel, onDismiss: () -> Unit) {
    val order = model.order
    // Prefilled from the current order once. remember has no key, so a later change of model.order
    // does not overwrite what the master typed; a missing order gives empty fields.
    val prepay = remember { mutableStateOf(order?.diagPrepayment?.value?.let(OrdersApi::trimmedNumber) ?: "") }
    val price = remember { mutableStateOf(order?.diagPrice?.value?.let(OrdersApi::trimmedNumber) ?: "") }
    val note = remember { mutableStateOf(order?.diagNote ?: "") }
    OrderSheet("Договорённость", model, onDismiss, if (model.isBusy) "Сохраняем…" else "Сохранить", true, {
        model.updateDiagAgreement(DiagAgreement(DiagAgreement.amount(prepay.value), DiagAgreement.amount(price.value), note.value))
        "Договорённость сохранена"
    }) {
        SheetField("Предоплата", prepay, "не брали", KeyboardType.Decimal)
        SheetField("Договорились", price, "—", KeyboardType.Decimal)
        SheetField("Примечание", note, "Условия с клиентом")
    }
}

/** Отказ от заказа с подтверждением; после отказа карточка заказа закрывается. */
@Composable
fun RefuseSheet(model: OrderDetailViewModel, onDismiss: () -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    ActionSheet(
        title = "Отказаться от заказа №${model.order?.displayNumber ?: model.orderId}?",
        action = "Отказаться",
        onAction = {
            if (!model.isBusy) scope.launch {
                // Order matters: the list is refreshed and the sheet dismissed whatever the
                // outcome, but the toast and navigation back run only when decline left no error.
                model.decline()
                MasterContext.refreshOrders()
                onDismiss()
                if (model.errorMessage == null) { MasterToast.show("Вы отказались от заказа"); onBack() }
            }
        },
        onCancel = onDismiss,
    )
}

/**
 * The order of this list sets the chip order and the close form's default method.
 */
private val payMethods = listOf("Наличные", "Перевод", "Kaspi")

/**
 * Лист с формой и кнопкой отправки. [submit] выполняет действие модели и отдаёт текст тоста;
 * лист закрывается, только если модель не оставила ошибку, иначе ошибка видна над кнопкой.
 */
@Composable
private fun OrderSheet(
    title: String,
    model: OrderDetailViewModel,
    onDismiss: () -> Unit,
    button: String,
    ready: Boolean,
    submit: suspend () -> String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Tied to the sheet's composition; every form action is launched here.
    val scope = rememberCoroutineScope()
    MSheet(onDismiss) { close ->
        SheetHeader(title, close)
        // weight gives the column the rest of the sheet's height, and the form, error and button
        // scroll together inside it.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            content()
            model.errorMessage?.let {
                Text(it, Modifier.padding(horizontal = 16.dp, vertical = 6.dp), style = mFont(13f, color = M.c.statusCancel))
            }
            Box(Modifier.padding(16.dp)) {
                // Disabled while the form is not ready or any model action is running, which
                // blocks double submits.
                BigButton(button, enabled = ready && !model.isBusy) {
                    scope.launch {
                        // errorMessage is read only after submit returns. The toast and close()
                        // happen only when it is null at that moment; otherwise the sheet stays
                        // open with the error.
                        val toast = submit()
                        if (model.errorMessage == null) { MasterToast.show(toast); close() }
                    }
                }
            }
        }
    }
}

@Composable
private fun SheetField(label: String, state: MutableState<String>, placeholder: String, type: KeyboardType = KeyboardType.Text) {
    // Label and field are emitted as two siblings of the caller's column, which supplies the
    // spacing between them.
    SheetLabel(label)
    // Two-way binding: each keystroke writes straight into the caller's MutableState.
    MField(
        state.value, { state.value = it }, placeholder, mFont(17f, color = M.c.textPrimary), type,
        Modifier.padding(horizontal = 16.dp).fillMaxWidth().height(44.dp).clip(RoundedCornerShape(10.dp))
            .background(M.c.field).padding(horizontal = 12.dp),
    )
}

/** Фото для отчёта: выбор из галереи (до 10), каждое сжимается в JPEG. */
@Composable
private fun PhotoPickRow(photos: SnapshotStateList<PickedMedia>, prefix: String) {
    // The context is captured for reading the picked URIs inside the coroutine.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The limit of 10 applies to a single pick; another pick appends to the same list. Names use
    // the size at the moment each photo is added: with 2 photos and 3 picked, they become report3,
    // report4 and report5. A photo that reads as null is skipped, and its number goes to the next
    // one.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(10)) { uris ->
        scope.launch { uris.forEach { uri -> readPickedPhoto(ctx, uri, "$prefix${photos.size + 1}.jpg")?.let(photos::add) } }
    }
    SheetLabel("Фото")
    Row(
        Modifier.padding(horizontal = 16.dp).fillMaxWidth().height(44.dp).clip(RoundedCornerShape(10.dp)).background(M.c.field)
            .clickable { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label switches to a count once the first photo is added, so the row also shows how
        // many are attached.
        Text(if (photos.isEmpty()) "Добавить фото" else "Фото: ${photos.size} шт. — добавить ещё", style = mFont(16f, color = M.c.accent1))
    }
}
