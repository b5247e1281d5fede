/*
 * Wraps the mini-game server endpoints. Each suspend call sends one request through Api.rawRequest
 * with the same fixed extra arguments, replaces a blank reply with "{}" and decodes it into its
 * result type. Failed requests surface as exceptions, and message and coins turn those into
 * user-facing text and a balance read from the error body. A private SharedPreferences file keeps
 * the last server coin balance: remember writes it and cachedCoins reads it back.
 */
package ru.renberio.masters.features.game

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import ru.renberio.masters.core.api.Api
import ru.renberio.masters.core.api.ApiError
import ru.renberio.masters.core.api.serverMessage

/**
 * HTTP-клиент к серверу мини-игр.
 */
object GameApi {

    /**
     * Each request body wraps one integer under its field name for Api.encode, e.g. BetBody(10)
     * carries bet = 10.
     */
    @Serializable private data class BetBody(val bet: Int)
    @Serializable private data class DoorBody(val door: Int)
    @Serializable private data class PackBody(val pack: Int)

    /** Достать понятный текст ошибки из исключения любого запроса игры. */
    fun message(e: Throwable): String {
        /**
         * An ApiError shows the server's text when there is one, otherwise a generic retry text.
         * Any other throwable is reported as no connection.
         */
        if (e is ApiError) return e.serverMessage() ?: "Не удалось выполнить. Попробуйте ещё раз"
        return "Нет связи с сервером"
    }

    /**
     * Достать баланс монет из тела ответа с ошибкой (ключ `coins`).
     */
    fun coins(e: Throwable): Int? {
        // Returns null for a non-ApiError, a missing body, non-object JSON, a missing or
        // non-integer coins value, or a parse failure, which runCatching swallows. A body
        // {"coins":42} gives 42.
        if (e !is ApiError) return null
        val body = e.body ?: return null
        return runCatching {
            val obj = Api.json.parseToJsonElement(body) as? JsonObject
            (obj?.get("coins") as? JsonPrimitive)?.intOrNull
        }.getOrNull()
    }

    // ─── кэш последнего серверного баланса ────────────────────────────────
    const val PREFS = "master_game"
    const val CACHE_KEY = "masterCoinsServer"

    /**
     * The contains check keeps a stored 0 apart from never stored. A null context or a preferences
     * exception yields null.
     */
    fun cachedCoins(ctx: Context?): Int? =
        runCatching {
            ctx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                ?.takeIf { it.contains(CACHE_KEY) }
                ?.getInt(CACHE_KEY, 0)
        }.getOrNull()

    /**
     * apply writes asynchronously. A null context makes this a silent no-op.
     */
    fun remember(ctx: Context?, coins: Int) {
        ctx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()?.putInt(CACHE_KEY, coins)?.apply()
    }

    // ─── контракты ────────────────────────────────────────────────────────

    suspend fun wallet(): GameWallet =
        Api.json.decodeFromString(GameWallet.serializer(),
            Api.rawRequest("/masters/game/wallet", "GET", null, false, 30L).ifBlank { "{}" })

    /**
     * A blank body becomes "{}" so the decoder gets an empty object instead of empty text. Whether
     * that decodes depends on the result type's defaults.
     */
    suspend fun slots(bet: Int): SlotsResult =
        Api.json.decodeFromString(SlotsResult.serializer(),
            Api.rawRequest("/masters/game/slots", "POST", Api.encode(BetBody.serializer(), BetBody(bet)), false, 30L).ifBlank { "{}" })

    suspend fun wheel(): WheelResult =
        Api.json.decodeFromString(WheelResult.serializer(),
            Api.rawRequest("/masters/game/wheel", "POST", null, false, 30L).ifBlank { "{}" })

    suspend fun buyScratch(): ScratchBuyResult =
        Api.json.decodeFromString(ScratchBuyResult.serializer(),
            Api.rawRequest("/masters/game/scratch/buy", "POST", null, false, 30L).ifBlank { "{}" })

    suspend fun openScratch(door: Int): ScratchOpenResult =
        Api.json.decodeFromString(ScratchOpenResult.serializer(),
            Api.rawRequest("/masters/game/scratch/open", "POST", Api.encode(DoorBody.serializer(), DoorBody(door)), false, 30L).ifBlank { "{}" })

    /**
     * The shop item id goes into the path, while buyPack sends its id in the body as pack.
     */
    suspend fun buyShop(id: Int): ShopBuyResult =
        Api.json.decodeFromString(ShopBuyResult.serializer(),
            Api.rawRequest("/masters/game/shop/$id", "POST", null, false, 30L).ifBlank { "{}" })

    /**
     * Returns the wallet the server sends back, as buyPack does.
     */
    suspend fun buyStar(): GameWallet =
        Api.json.decodeFromString(GameWallet.serializer(),
            Api.rawRequest("/masters/game/star", "POST", null, false, 30L).ifBlank { "{}" })

    suspend fun buyPack(id: Int): GameWallet =
        Api.json.decodeFromString(GameWallet.serializer(),
            Api.rawRequest("/masters/game/buy", "POST", Api.encode(PackBody.serializer(), PackBody(id)), false, 30L).ifBlank { "{}" })
}
