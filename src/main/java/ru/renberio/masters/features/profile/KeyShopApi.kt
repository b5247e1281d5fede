/*
 * Wraps the key-shop endpoints as suspend calls. Each call sends its request through
 * Api.rawRequest with the same fixed trailing arguments and decodes the returned text with
 * Api.json, substituting empty JSON when the body is blank.
 */
package ru.renberio.masters.features.profile

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import ru.renberio.masters.core.api.Api

object KeyShopApi {
    // пустой ответ разбирается как "{}"
    suspend fun catalog(): KeyCatalog = Api.rawRequest(
        "/keyshop/catalog",
        "GET",
        null,
        false,
        30L
    ).let { Api.json.decodeFromString(KeyCatalog.serializer(), it.ifBlank { "{}" }) }

    /**
     * A blank reply becomes {}, which decodes only if every KeyPurchase field has a default.
     */
    suspend fun buy(productId: Int, orderId: Int): KeyPurchase = Api.rawRequest(
        "/keyshop/buy",
        "POST",
        Api.encode(BuyBody.serializer(), BuyBody(productId, orderId)),
        false,
        30L
    ).let { Api.json.decodeFromString(KeyPurchase.serializer(), it.ifBlank { "{}" }) }

    /**
     * A blank reply yields an empty list rather than a parse error.
     */
    suspend fun mine(): List<KeyPurchase> = Api.rawRequest(
        "/keyshop/my",
        "GET",
        null,
        false,
        30L
    ).let { Api.json.decodeFromString(ListSerializer(KeyPurchase.serializer()), it.ifBlank { "[]" }) }

    /**
     * The snake_case property names become the JSON keys of the purchase request body.
     */
    @Serializable
    private data class BuyBody(val product_id: Int, val order_id: Int)
}
