package ru.renberio.masters.features.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import ru.renberio.masters.core.ui.design.MasterToast

/**
 * Состояние ключей: каталог, заказ, для которого идёт покупка,
 * и список уже купленных ключей.
 */
object KeysState {
    var catalog: KeyCatalog? by mutableStateOf(null)
    var mine: List<KeyPurchase> by mutableStateOf(emptyList())
    var orderId: Int? by mutableStateOf(null)

    suspend fun load() {
        // If the catalog request fails, the previous catalog and selected order stay as they were,
        // and only a toast is shown.
        val c = runCatching { KeyShopApi.catalog() }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        if (c != null) {
            catalog = c
            // выбранный заказ ещё существует — оставляем; иначе берём первый
            if (orderId == null || c.orders.none { it.id == orderId }) {
                orderId = c.orders.firstOrNull()?.id
            }
        } else {
            MasterToast.show("Не удалось загрузить ключи", false)
        }
        // Purchases still load when the catalog fails. On any error the previous list is kept.
        mine = runCatching { KeyShopApi.mine() }.getOrElse { mine }
    }
}
