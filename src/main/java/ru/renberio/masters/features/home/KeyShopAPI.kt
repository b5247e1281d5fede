package ru.renberio.masters.features.home

import ru.renberio.masters.core.api.Api

/** GET /keyshop/catalog — каталог; пустой ответ читается как пустой объект. */
object KeyShopAPI {
    suspend fun catalog(): KeyCatalogDTO {
        val raw = Api.rawRequest("/keyshop/catalog", "GET", null, false, 30L) as String
        // Blank body becomes {}, so every KeyCatalogDTO field needs a default.
        return Api.json.decodeFromString(KeyCatalogDTO.serializer(), raw.ifBlank { "{}" })
    }
}
