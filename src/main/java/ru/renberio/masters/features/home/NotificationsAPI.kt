package ru.renberio.masters.features.home

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

import ru.renberio.masters.core.api.Api
import ru.renberio.masters.core.api.FlexiblePage

object NotificationsAPI {
    // Follows "next" links; a plain JSON array ends the paging.
    suspend fun list(): List<NotificationItem> {
        val api = Api
        // Pages accumulate here; a failed request throws, and nothing fetched so far is returned.
        val list = ArrayList<NotificationItem>()
        var next: String? = "/notification/"
        while (next != null) {
            // The cast throws if the response body is not a String.
            val body = api.rawRequest(next, "GET", null, false, 30L) as String
            val element: JsonElement = api.json.parseToJsonElement(body)
            if (element is JsonArray) {
                list.addAll(api.json.decodeFromJsonElement(ListSerializer(NotificationItem.serializer()), element))
                next = null
            } else {
                val page = api.json.decodeFromJsonElement(
                    FlexiblePage.serializer(NotificationItem.serializer()),
                    element
                )
                // Items are appended in page order, and duplicates across pages are kept.
                list.addAll(page.results)
                next = page.next
            }
        }
        return list
    }
}
