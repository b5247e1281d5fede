package ru.renberio.masters.features.locked

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch
import ru.renberio.masters.core.api.userFacingMessage
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.features.orders.PickedMedia
import ru.renberio.masters.features.orders.ReceiptsApi
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.floor

// ── Commission block ───────────────────────────────────────────────────

private fun formatCommissionAmount(isMonthly: Boolean, value: Double): String {
    val fmt = NumberFormat.getNumberInstance(Locale("ru", "RU"))
    fmt.minimumFractionDigits = if (isMonthly) 0 else 2
    fmt.maximumFractionDigits = if (isMonthly) 0 else 2
    // The ru-RU format groups digits with no-break spaces; these become plain spaces.
    val formatted = fmt.format(value)
        .replace('\u00a0', ' ')
        .replace('\u202f', ' ')
    val suffix = if (isMonthly) "\u20b8" else "\u0440."
    return "$formatted $suffix"
}

private fun formatCommissionAmount(isMonthly: Boolean, value: String): String =
    formatCommissionAmount(isMonthly, value.toDoubleOrNull() ?: 0.0)

/** 98% чистыми после 2% комиссии, округление вниз. */
private fun commissionNet(isMonthly: Boolean, gross: Double): Double {
    val m = if (isMonthly) 1.0 else 100.0
    val net = gross * 0.98
    // The 1e-6 nudge keeps float error from dropping a unit: gross 1000.5 gives 980.49, not
    // 980.48. Monthly amounts floor to whole units, so 1000 gives 980.
    return floor(net * m + 1e-6) / m
}

private fun onPhotoPicked(
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    photo: MutableState<PickedMedia?>,
    uri: Uri?,
) {
    if (uri != null) {
        scope.launch { loadPickedPhoto(context, uri, photo) }
    }
}

private fun sendCommission(
    grossRub: Double,
    scope: kotlinx.coroutines.CoroutineScope,
    photo: MutableState<PickedMedia?>,
    sending: MutableState<Boolean>,
    isMonthly: Boolean,
) {
    if (grossRub <= 0) {
        MasterToast.show("Укажите сумму оплаты", false)
        return
    }
    val media = photo.value
    if (media == null) {
        MasterToast.show("Прикрепите фото чека", false)
        return
    }

    sending.value = true
    // The net amount is submitted, while the comment records the gross paid.
    val netAmount = commissionNet(isMonthly, grossRub)
    val comment = "Оплата комиссии: оплачено ${formatCommissionAmount(isMonthly, grossRub)} с 2% платёжной системы"
    scope.launch {
        try {
            ReceiptsApi.submitReceipt(netAmount, media, comment)
            MasterToast.show("Чек отправлен")
            // The photo is cleared only on success, so a failed send can be retried with the same
            // receipt.
            photo.value = null
            MasterContext.refresh()
        } catch (e: Exception) {
            MasterToast.show(
                e.userFacingMessage("Не удалось отправить чек. Попробуйте ещё раз."),
                false
            )
        }
        // Reached after success or a caught failure, so sending is reset either way.
        sending.value = false
    }
}
