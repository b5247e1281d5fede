package ru.renberio.masters.features.orders

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.renberio.masters.core.api.ApiError
import ru.renberio.masters.core.api.Session
import ru.renberio.masters.core.api.userFacingMessage
import ru.renberio.masters.core.model.Order
import ru.renberio.masters.core.model.OrderStatus

/**
 * Состояние карточки заказа и действия мастера над ним. [isBusy] выставляется
 * на время выполнения запроса.
 */
class OrderDetailViewModel(
    val orderId: Int,
    initialOrder: Order? = null,
    private val onOrderChanged: ((Order) -> Unit)? = null,
    private val onOrderCreated: ((Order) -> Unit)? = null,
) {
    var order by mutableStateOf<Order?>(initialOrder)
        private set
    var errorMessage by mutableStateOf<String?>(null)
    var isBusy by mutableStateOf(false)
        private set
    /** Сообщение о созданном дочернем заказе ([dobor]); текущий заказ остаётся на экране. */
    var doborMessage by mutableStateOf<String?>(null)
        private set

    /** Загружает заказ с сервера, только если его ещё нет. */
    suspend fun loadIfNeeded() {
        // When an initialOrder was passed in, no request is made.
        if (order != null) return
        reload()
    }

    /** Всегда перечитывает заказ с сервера; при сбое показывает сообщение об ошибке. */
    suspend fun reload() {
        try {
            val fresh = OrdersApi.getOrder(orderId)
            order = fresh
            // This runs after every successful reload, including the ones that follow each action.
            onOrderChanged?.invoke(fresh)
        } catch (e: Exception) {
            // The old order stays on screen. This message replaces any message an action set just
            // before.
            errorMessage = "Не удалось загрузить заказ"
        }
    }

    /** Выполняет действие над заказом: показывает ошибку при сбое и затем перечитывает заказ. */
    private suspend fun runAction(action: suspend () -> Unit) {
        isBusy = true
        errorMessage = null
        try {
            action()
        } catch (e: ApiError) {
            errorMessage = userFacingMessage(
                e,
                "Что-то пошло не так при отправке. Проверьте статус заказа ниже — возможно, он всё же обновился.",
            )
        } catch (e: Exception) {
            errorMessage =
                "Что-то пошло не так при отправке. Проверьте статус заказа ниже — возможно, он всё же обновился."
        }
        // The order is reloaded after success and after failure alike, so the screen shows the
        // server state. isBusy stays true until that reload ends.
        reload()
        isBusy = false
    }

    /**
     * Мастер принял заявку — затем в фоне отправляется текущая геоточка (best-effort).
     * Ошибка/отказ геолокации здесь пользователю не показывается.
     */
    suspend fun accept() {
        val current = order ?: return
        runAction { OrdersApi.acceptOrder(current.id) }
        // The ping runs whether or not the accept request succeeded.
        pingLocation(current.id)
    }

    /**
     * Мастер в пути. Координаты берутся с устройства; если их получить не удалось,
     * отметка уходит без них.
     */
    suspend fun markEnRoute() {
        val current = order ?: return
        isBusy = true
        errorMessage = null
        try {
            // A location failure becomes null here, so the en-route mark is still sent, just
            // without coordinates.
            val coords = runCatching { LocationService.currentLocation() }.getOrNull()
            OrdersApi.markEnRoute(current.id, coords?.first, coords?.second)
        } catch (e: Exception) {
            errorMessage = userFacingMessage(
                e,
                "Не удалось отметить «в пути». Проверьте интернет и попробуйте ещё раз.",
            )
        }
        reload()
        isBusy = false
    }

    /**
     * Отказ: для ещё не взятого заказа (статус New / NotDistributed) — [OrdersApi.declineNewOrder],
     * после взятия — [OrdersApi.refuseAcceptedOrder].
     */
    suspend fun decline() {
        val current = order ?: return
        // Status is read from the cached order before the request, so the choice of endpoint
        // follows the last loaded state.
        val notYetTaken = current.status == OrderStatus.New || current.status == OrderStatus.NotDistributed
        val masterId = Session.currentUserId
        runAction {
            if (notYetTaken) OrdersApi.declineNewOrder(current.id)
            else OrdersApi.refuseAcceptedOrder(current.id, masterId)
        }
    }

    /**
     * «Я на месте» — отмечает прибытие по координатам устройства, если мастер не дальше
     * 3 км от адреса заказа; после успеха отправляет геоточку.
     */
    suspend fun markOnPlace() {
        val current = order
        val lat = current?.address?.lat
        val lng = current?.address?.lng
        // Nothing is sent and isBusy is never set when the order or its coordinates are missing.
        if (current == null || lat == null || lng == null) {
            errorMessage = "У заказа не указаны координаты — обратитесь к оператору, чтобы отметить прибытие."
            return
        }
        isBusy = true
        errorMessage = null
        try {
            // Location is fetched before the distance check, so the 3 km rule runs on the device
            // and no request is sent while the master is farther away.
            val coords = try {
                LocationService.currentLocation()
            } catch (e: LocationDenied) {
                // LocationDenied is rethrown so the outer handler shows the permission message.
                // Any other location failure returns here, after a reload.
                throw e
            } catch (e: Exception) {
                errorMessage = "Не удалось определить местоположение. Проверьте, включена ли геолокация, и попробуйте ещё раз."
                reload()
                isBusy = false
                return
            }
            val (myLat, myLng) = coords

            // Локальная проверка: не дальше 3 км от адреса заказа
            val distanceKm = Geo.distanceKm(myLat, myLng, lat, lng)
            // On the too-far path the order is not reloaded; only isBusy is reset.
            if (distanceKm > 3.0) {
                // Locale.US keeps a dot as the decimal separator, so 3.46 becomes "3.5".
                val distanceText = String.format(Locale.US, "%.1f", distanceKm)
                errorMessage =
                    "Вы находитесь в $distanceText км от заказа. Номер квартиры и телефон станут доступны, когда вы будете в радиусе 3 км."
                isBusy = false
                return
            }

            OrdersApi.markOnPlace(current.id, myLat, myLng)
            // Only a failed markOnPlace counts as an error. A failed location send is ignored.
            runCatching { OrdersApi.sendLocation(myLat, myLng, current.id) }
        } catch (e: LocationDenied) {
            errorMessage = "Нужен доступ к геолокации, чтобы отметить прибытие. Разрешите доступ в настройках телефона."
        } catch (e: Exception) {
            errorMessage = userFacingMessage(
                e,
                "Не удалось отметить «На месте». Проверьте интернет и попробуйте ещё раз.",
            )
        }
        reload()
        isBusy = false
    }

    /** Завершение заказа — затем в фоне отправляется текущая геоточка. */
    suspend fun close(input: OrdersApi.CloseOrderInput) {
        val current = order ?: return
        runAction { OrdersApi.closeOrder(current.id, input) }
        pingLocation(current.id)
    }

    /** Отправка заказа на диагностику вместе с фото и заметками. */
    suspend fun sendToDiagnostics(photos: List<PickedMedia>, notes: String?, agreement: DiagAgreement = DiagAgreement()) {
        val current = order ?: return
        val masterId = Session.currentUserId
        runAction { OrdersApi.sendToDiagnostics(current.id, masterId, photos, notes, agreement) }
    }

    /** Меняет согласие на диагностику на сервере. */
    suspend fun updateDiagAgreement(agreement: DiagAgreement) {
        val current = order ?: return
        runAction { OrdersApi.updateDiagAgreement(current.id, agreement) }
    }

    /**
     * Создание «добора» — дочернего заказа к этому. Новый заказ локально не подставляется:
     * мастеру показывается сообщение про вкладку «Актуальные», текущий заказ остаётся
     * на экране, см. [doborMessage].
     */
    suspend fun dobor() {
        val current = order ?: return
        isBusy = true
        errorMessage = null
        doborMessage = null
        try {
            // This path never reloads, so the current order stays as it was loaded.
            val created = OrdersApi.doborOrder(current.id)
            doborMessage = "Создан заказ №${created.displayNumber} — смотрите во вкладке «Актуальные»"
            onOrderCreated?.invoke(created)
        } catch (e: Exception) {
            errorMessage = "Не удалось создать добор. Попробуйте ещё раз."
        }
        isBusy = false
    }

    /**
     * «Я на месте» доступна для принятых, взятых в работу и комплексной диагностики заказов,
     * пока у заказа не показана квартира ([Order.isShowFlat]).
     */
    val canMarkOnPlace: Boolean
        get() {
            // With no order loaded, the button is unavailable.
            val current = order ?: return false
            return current.status in listOf(
                OrderStatus.Accepted,
                OrderStatus.InProgress,
                OrderStatus.ComplexDiagnostics,
            ) && !current.isShowFlat
        }

    companion object {
        /**
         * Фоновый best-effort пинг: если геолокация недоступна/запрещена, ничего
         * не отправляется и ошибка не показывается.
         */
        fun pingLocation(orderId: Int) {
            // SupervisorJob keeps one failed ping from cancelling the others. The scope is never
            // cancelled, so pings outlive the screen.
            bg.launch {
                // If location is unavailable or denied, the ping stops silently.
                val coords = runCatching { LocationService.currentLocation() }.getOrNull() ?: return@launch
                runCatching { OrdersApi.sendLocation(coords.first, coords.second, orderId) }
            }
        }

        // Общая область для фоновых пингов, не привязанная к экрану.
        private val bg = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }
}
