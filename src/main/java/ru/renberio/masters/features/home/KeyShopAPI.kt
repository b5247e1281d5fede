package ru.renberio.masters.features.home

import ru.renberio.masters.core.api.Api
import ru.renberio.masters.features.profile.KeyCatalog

/** GET /keyshop/catalog — каталог; пустой ответ читается как пустой объект. */
object KeyShopAPI {
    suspend fun catalog(): KeyCatalog {
        val raw = Api.rawRequest("/keyshop/catalog", "GET", null, false, 30L)
        // Blank body becomes {}, so every KeyCatalog field needs a default.
        return Api.json.decodeFromString(KeyCatalog.serializer(), raw.ifBlank { "{}" })
    }
}
