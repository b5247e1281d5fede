package ru.renberio.masters.features.orders

import android.content.Context
import android.content.Intent
import android.net.Uri
import ru.renberio.masters.core.model.Order
import ru.renberio.masters.core.ui.design.MasterToast

object OrderRoute {
    /** Route to the order's coordinates via Yandex Maps, or search its address text when coordinates are missing. */
    fun open(context: Context, order: Order) {
        val lat = order.address?.lat
        val lng = order.address?.lng
        // Both coordinates are needed for a route. If either is missing, it searches the address
        // text, then clientAddress, then an empty query.
        val url = if (lat != null && lng != null) "https://yandex.ru/maps/?rtext=~$lat,$lng&rtt=auto"
        else "https://yandex.ru/maps/?text=" + Uri.encode(order.address?.address ?: order.clientAddress ?: "")
        openUrl(context, url)
    }

    /** Call the client — only when order.isShowFlat is set and a phone is present. */
    fun callClient(context: Context, order: Order) {
        val phone = order.clientPhone
        if (!order.isShowFlat || phone.isNullOrEmpty()) {
            MasterToast.show("Телефон клиента откроется, когда вы отметитесь «На месте»", false)
            return
        }
        // Keeps only digits and '+', so "+7 (900) 123-45-67" becomes "+79001234567".
        val cleaned = phone.filter { it.isDigit() || it == '+' }
        runCatching {
            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$cleaned")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    fun openUrl(context: Context, url: String) {
        // NEW_TASK lets a non-Activity context start the activity. runCatching drops failures such
        // as no app handling the URL.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}
