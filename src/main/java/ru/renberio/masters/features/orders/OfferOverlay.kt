/*
 * Shows the first pending dispatch offer as a card at the bottom of the screen and sends the
 * master's answer to it. OfferOverlay ties OfferCenter polling to the host lifecycle, keeps the
 * location permission host composed, then renders only the head of OfferCenter.offers. OfferCard
 * uses OfferCenter.totals for the progress bar and runs its own countdown. Its buttons launch the
 * open-shift, dismiss, accept or decline routines in the overlay's scope. answer posts the reply
 * and removes the offer from OfferCenter. Each removal, by the timer or by an answer, lets the
 * next recomposition show the following offer.
 */
package ru.renberio.masters.features.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.renberio.masters.core.api.userFacingMessage
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.ui.design.BigButton
import ru.renberio.masters.core.ui.design.BigKind
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.core.ui.design.mFont

/**
 * Предложения диспетчера поверх вкладок. Пока приложение на экране, [OfferCenter] опрашивает
 * офферы каждые 8 с (ON_START/ON_STOP); уход из композиции сбрасывает его. Верхний оффер
 * показывается карточкой внизу с обратным отсчётом до протухания. Здесь же живёт запрос
 * разрешения геолокации, нужной смене и отметкам заказа.
 */
@Composable
fun OfferOverlay() {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so a new owner gets its own observer and the old registration is
    // disposed.
    DisposableEffect(lifecycle) {
        // An already started lifecycle delivers ON_START to a new observer at once.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) OfferCenter.startPolling()
            if (event == Lifecycle.Event.ON_STOP) OfferCenter.stopPolling()
        }
        lifecycle.addObserver(observer)
        // The effect block has to end with a DisposableEffectResult; whatever this returns is what
        // runs when the overlay leaves composition or the lifecycle key changes.
        OfferOverlayDisposable(lifecycle, observer)
    }
    // Composed before the early return below, so the permission request keeps working while there
    // are no offers.
    LocationPermissionHost()
    // The overlay's scope outlives each card, so an answer finishes after its card is removed.
    val scope = rememberCoroutineScope()
    // With an empty list nothing else is drawn, but the lifecycle effect and permission host above
    // stay active.
    val offer = OfferCenter.offers.firstOrNull() ?: return
    // Keying by id throws away the card's remembered state (busy flag, clock, timer loop) when the
    // head offer changes. Without it a new offer would inherit the old busy flag, and the old
    // LaunchedEffect would keep counting down the old offer.
    key(offer.id) { OfferCard(offer, scope) }
}

@Composable
private fun OfferCard(offer: DispatchOffer, scope: CoroutineScope) {
    // Written by the answer routines and read by every button, so all of them are disabled while
    // one request is in flight.
    val busy = remember { mutableStateOf(false) }
    // The total lifetime, in the same unit as left. When it is missing, 1.0 avoids a division by
    // zero: left 12.4 / 1.0 is clamped to a full bar until the last second.
    val total = OfferCenter.totals[offer.id] ?: 1.0
    // Held in state so that each tick of the loop below recomposes the label and the bar.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Clamped at zero. An expiry 10 500 ms ahead gives 10.5, which the label shows as "10 с".
    val left = maxOf(0.0, (offer.expiresMillis - now) / 1000.0)
    // Ticks every second; an expired offer is hidden locally.
    LaunchedEffect(Unit) {
        // The check comes before the delay, so an offer that is already expired when the card
        // appears is removed at once. Otherwise removal can lag expiry by up to one second.
        while ((offer.expiresMillis - now) > 0) { delay(1_000); now = System.currentTimeMillis() }
        // Removes the offer only locally; the card then leaves composition through the key above.
        OfferCenter.remove(offer.id)
    }
    // The "wakeup" kind replaces the title and the accept/decline pair with open-shift and dismiss
    // buttons.
    val wakeup = offer.kind == "wakeup"
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Column(
            Modifier
                .navigationBarsPadding()
                .padding(12.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(M.c.sheetBg)
                .pointerInput(Unit) {}
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(if (wakeup) "Рядом есть заказ — откройте смену" else "Новый заказ", style = mFont(17f, FontWeight.SemiBold, M.c.textPrimary))
                Spacer(Modifier.weight(1f))
                // toInt truncates, so 0.9 s left already reads "0 с".
                Text("${left.toInt()} с", style = mFont(15f, FontWeight.SemiBold, M.c.statusCancel).mono())
            }
            LinearProgressIndicator(
                progress = { (left / total).toFloat().coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
                color = M.c.accent1,
            )
            // numberLabel is preferred over orderNumber, and the type is appended only when
            // present.
            Text(
                listOfNotNull("№" + (offer.numberLabel ?: offer.orderNumber), offer.type).joinToString(" · "),
                style = mFont(15f, FontWeight.SemiBold, M.c.textPrimary).mono(),
            )
            offer.reason?.let { Text(it, style = mFont(15f, color = M.c.textPrimary)) }
            // Only the parts that are present are joined; with neither, the line is skipped.
            val place = listOfNotNull(offer.city, offer.address).joinToString(", ")
            if (place.isNotEmpty()) Text(place, style = mFont(14f, color = M.c.textSecondary))
            // Date and time are merged, and the pair is dropped when both are null. The distance
            // uses the default locale's decimal mark, so 3.456 becomes "3.5 км" or "3,5 км".
            val facts = listOfNotNull(
                listOfNotNull(offer.executingDate, offer.executingTime).joinToString(" ").ifEmpty { null },
                offer.etaMinutes?.let { "≈ $it мин" },
                offer.distanceKm?.let { "%.1f км".format(it) },
            )
            if (facts.isNotEmpty()) Text(facts.joinToString(" · "), style = mFont(14f, color = M.c.textSecondary))
            if (wakeup) {
                BigButton(if (busy.value) "Открываем смену…" else "Открыть смену", enabled = !busy.value) {
                    scope.launch { runOpenShift(offer, busy) }
                }
                BigButton("Не сейчас", BigKind.Ghost, enabled = !busy.value) { scope.launch { runWakeupDismiss(offer, busy) } }
            } else {
                BigButton(if (busy.value) "Отправляем…" else "Принять", enabled = !busy.value) {
                    scope.launch { runAccept(offer, busy) }
                }
                BigButton("Отклонить", BigKind.Red, enabled = !busy.value) { scope.launch { runDecline(offer, busy) } }
            }
        }
    }
}

/**
 * Ответ на оффер: POST accept|decline. Карточка убирается, как только сервер ответил; принятый
 * заказ сразу подтягивается в список. Ошибка сети оставляет карточку для повтора.
 */
internal suspend fun answer(offer: DispatchOffer, busy: MutableState<Boolean>, accept: Boolean) {
    // Set before the request so a second tap cannot send a duplicate answer.
    busy.value = true
    try {
        val r = OffersApi.answer(offer.id, accept)
        // Runs for any server reply, including an accept with ok false, so the card goes away
        // whenever the server answered.
        OfferCenter.remove(offer.id)
        // A reply that is not ok on accept means the order is taken. A decline shows no toast
        // either way.
        if (accept && r.ok) {
            MasterToast.show("Заказ №${offer.numberLabel ?: offer.orderNumber} ваш")
            MasterContext.refreshOrders()
        } else if (accept) {
            MasterToast.show("Заказ уже забрали", false)
        }
    } catch (e: Exception) {
        // The fallback text depends on which action failed. The offer stays in OfferCenter, so the
        // same card can be retried.
        MasterToast.show(e.userFacingMessage(if (accept) "Не удалось принять заказ" else "Не удалось отклонить заказ"), false)
    }
    // Reached after both the success and the error path; it matters mostly on error, where the
    // card is still shown.
    busy.value = false
}
