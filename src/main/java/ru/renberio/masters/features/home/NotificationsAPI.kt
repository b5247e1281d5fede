/*
 * Fetches every notification by requesting pages until none remain, accepting either a bare JSON
 * array or a paged object with results and a next link, and returns them in the order received.
 */
package ru.renberio.masters.features.home

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

import ru.renberio.masters.core.api.Api
import ru.renberio.masters.core.api.FlexiblePage

object NotificationsAPI {
    // Follows "next" links; a plain JSON array ends the paging.
    suspend fun list(): List<NotificationItem> {
        val list = ArrayList<NotificationItem>()
        // This is the starting path; each later request uses the next value that the previous page
        // returned.
        var next: String? = "/notification/"
        while (next != null) {
            val body = Api.rawRequest(next, "GET", null, false, 30L)
            val element: JsonElement = Api.json.parseToJsonElement(body)
            if (element is JsonArray) {
                list.addAll(Api.json.decodeFromJsonElement(ListSerializer(NotificationItem.serializer()), element))
                next = null
            } else {
                val page = Api.json.decodeFromJsonElement(
                    FlexiblePage.serializer(NotificationItem.serializer()),
                    element
                )
                list.addAll(page.results)
                // A null next ends the loop after this page's results have been added.
                next = page.next
            }
        }
        return list
    }
}
