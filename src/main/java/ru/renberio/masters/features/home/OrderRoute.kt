/*
 * Sends the user to the order's location in a map app and opens the dialer with the client's
 * number, starting each activity as a new task from any Context. Both launches sit in runCatching,
 * so a missing handler app ends the call quietly instead of throwing.
 */
package ru.renberio.masters.features.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.URLEncoder
import ru.renberio.masters.core.model.Order
import ru.renberio.masters.core.ui.design.MasterToast

/**
 * Навигация к клиенту и звонок клиенту.
 */
object OrderRoute {
  fun open(ctx: Context, order: Order) {
    val lat = order.address?.lat
    val lng = order.address?.lng
    // With both coordinates present this builds a route ending at that point; otherwise it
    // searches by URL-encoded address text, falling back to clientAddress and then to an empty
    // query.
    val url = if (lat != null && lng != null)
      "https://yandex.ru/maps/?rtext=~$lat,$lng&rtt=auto"
    else
      "https://yandex.ru/maps/?text=${URLEncoder.encode(order.address?.address ?: order.clientAddress ?: "", "UTF-8")}"
    runCatching {
      ctx.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(url))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
    }
  }

  fun callClient(ctx: Context, order: Order) {
    val phone = order.clientPhone
    // The number is withheld until isShowFlat is true, and a null or empty phone gets the same
    // toast.
    if (!order.isShowFlat || phone.isNullOrEmpty()) {
      MasterToast.show("Телефон клиента откроется, когда вы отметитесь «На месте»", false)
      return
    }
    // Keeps only digits and '+', so "+7 (900) 123-45-67" becomes "+79001234567".
    val digits = phone.filter { it.isDigit() || it == '+' }
    runCatching {
      ctx.startActivity(
        Intent(Intent.ACTION_DIAL, Uri.parse("tel:$digits"))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
    }
  }
}
