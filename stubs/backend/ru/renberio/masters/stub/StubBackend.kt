// Stands in for the app's backend (which can't be had here): a small in-memory server on 127.0.0.1
// built on okhttp's MockWebServer, seeded from stubs/backend/seed.json. HTTP/JSON under /api,
// media under /media, websockets /ws/chat/ and /ws/calls/ (StubSockets.kt), routes in StubApi.kt.
@file:Suppress("UNCHECKED_CAST")

package ru.renberio.masters.stub

import java.io.File
import java.net.InetAddress
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

typealias Obj = MutableMap<String, Any?>

/** An error answer: `{"detail": ...}` plus [extra] fields. */
class HttpError(val status: Int, val detail: String, val extra: Map<String, Any?> = emptyMap()) : Exception(detail)

class Upload(val field: String, val filename: String, val mime: String, val data: ByteArray)

/** One HTTP call as the routes see it. */
class Req(val raw: RecordedRequest, val path: String, val params: List<String>, val user: Obj?) {
    val method: String get() = raw.method ?: "GET"
    fun query(name: String): String? = raw.requestUrl?.queryParameter(name)
    fun param(i: Int): Int = params[i].toIntOrNull() ?: throw HttpError(404, "Не найдено")
    val me: Obj get() = user ?: throw HttpError(401, "Учётные данные не были предоставлены.")
    val meKey: String get() = keyOf(me)

    private val bytes: ByteArray by lazy { raw.body.clone().readByteArray() }
    /** JSON body as plain Kotlin maps/lists ({} when blank or not JSON). */
    val json: Obj by lazy {
        runCatching { fromJson(Json.parseToJsonElement(String(bytes))) as Obj }.getOrNull() ?: linkedMapOf()
    }
    val rawBytes: ByteArray get() = bytes

    /** multipart/form-data: text fields and file parts. */
    val form: Pair<Map<String, String>, List<Upload>> by lazy {
        val fields = linkedMapOf<String, String>()
        val files = mutableListOf<Upload>()
        val boundary = raw.getHeader("Content-Type")?.let { runCatching { it.toMediaType().parameter("boundary") }.getOrNull() }
        if (boundary != null) {
            val reader = MultipartReader(Buffer().write(bytes), boundary)
            while (true) {
                val part = reader.nextPart() ?: break
                val cd = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("""name="([^"]*)"""").find(cd)?.groupValues?.get(1) ?: continue
                val filename = Regex("""filename="([^"]*)"""").find(cd)?.groupValues?.get(1)
                val data = part.body.readByteArray()
                if (filename == null) fields[name] = String(data)
                else files += Upload(name, filename, part.headers["Content-Type"] ?: "application/octet-stream", data)
            }
        }
        fields to files
    }
    fun field(name: String): String? = form.first[name] ?: json[name]?.toString()
}

class Route(val method: String, val pattern: Regex, val auth: Boolean, val handler: (Req) -> Any?)

/**
 * The stub server. `start(port)` returns the origin to put in the system property
 * `masters.origins`; [accessLifetimeSeconds] and [revokeAccessTokens] let a test make the
 * access token expire so the app's refresh-once path runs.
 *
 * Seeded accounts (seed.json): master@example.com / master123 (MASTER 7), blocked@example.com /
 * master123 (MASTER 8, blocked by balance and commission), manager@example.com / manager123
 * (MANAGER 2), root@example.com / root123 (ROOT 1).
 */
class StubBackend(private val seedFile: File? = null) {
    private val server = MockWebServer()
    val lock = Any()
    val routes = mutableListOf<Route>()
    lateinit var db: Obj
    val media = HashMap<String, Pair<String, ByteArray>>()
    val refreshTokens = HashMap<String, String>()
    val random = java.util.Random()
    val sockets = StubSockets(this)
    val api = StubApi(this)
    private val ids = AtomicInteger(10_000)

    /** Page size of the paged lists (orders, receipts, notifications). */
    @Volatile var pageSize: Int = 20

    /** Lifetime of issued access tokens; 0 or less makes them expire at once. */
    @Volatile var accessLifetimeSeconds: Long = 900

    var origin: String = ""
        private set

    /** Starts on 127.0.0.1 ([port] 0 picks a free one) and returns the origin, e.g. http://127.0.0.1:8089. */
    fun start(port: Int = 0): String {
        java.util.logging.Logger.getLogger(MockWebServer::class.java.name).level = java.util.logging.Level.WARNING
        db = loadSeed(seedFile ?: findSeed())
        api.register()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        origin = "http://127.0.0.1:${server.port}"
        val app = db.obj("app")
        media["/downloads/android/latest.json"] = "application/json" to toJson(obj("versionCode" to app["version_code"],
            "versionName" to app["version_name"], "url" to "$origin/downloads/android/app.apk")).toString().toByteArray()
        return origin
    }

    fun shutdown() {
        sockets.closeAll()
        server.shutdown()
    }

    /** Makes every access token issued so far (by any instance) invalid (401), as if it had expired. */
    fun revokeAccessTokens() { minJti = jtiCounter.get() + 1 }

    fun nextId(): Int = ids.incrementAndGet()

    // ───── dispatch ─────

    private fun handle(r: RecordedRequest): MockResponse {
        val url = r.requestUrl ?: return error(400, "Bad request")
        val path = url.encodedPath
        return try {
            when {
                path == "/favicon.png" -> MockResponse().setResponseCode(200).setHeader("Content-Type", "image/png")
                    .apply { if (r.method != "HEAD") setBody(Buffer().write(PNG)) }
                path.startsWith("/media/") || path.startsWith("/downloads/") -> serveFile(r, path)
                path.startsWith("/ws/") -> sockets.upgrade(r, path, url)
                path.startsWith("/api/") -> api(r, path.removePrefix("/api"))
                else -> error(404, "Не найдено")
            }
        } catch (e: HttpError) {
            error(e.status, e.detail, e.extra)
        } catch (e: Exception) {
            error(500, "Ошибка сервера: ${e.message}")
        }
    }

    private fun api(r: RecordedRequest, path: String): MockResponse {
        val method = r.method ?: "GET"
        var pathMatched = false
        for (route in routes) {
            val m = route.pattern.matchEntire(path) ?: continue
            pathMatched = true
            if (route.method != method) continue
            val user = userFrom(r)
            if (route.auth && user == null) {
                return error(401, "Токен недействителен или просрочен", mapOf("code" to "token_not_valid"))
            }
            val body = synchronized(lock) { route.handler(Req(r, path, m.groupValues.drop(1), user)) }
            return body as? MockResponse ?: json(200, body)
        }
        return if (pathMatched) error(405, "Метод \"$method\" не разрешён.") else error(404, "Не найдено")
    }

    private fun serveFile(r: RecordedRequest, path: String): MockResponse {
        val (mime, data) = synchronized(lock) { media[path] } ?: return error(404, "Файл не найден")
        return MockResponse().setHeader("Content-Type", mime).apply { if (r.method != "HEAD") setBody(Buffer().write(data)) }
    }

    fun json(status: Int, body: Any?): MockResponse =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
            .setBody(toJson(body).toString())

    fun error(status: Int, detail: String, extra: Map<String, Any?> = emptyMap()): MockResponse =
        json(status, linkedMapOf<String, Any?>("detail" to detail) + extra)

    // ───── media ─────

    /** Stores [data] and returns its origin-relative URL (the app resolves it with ApiConfig.mediaUrl). */
    fun saveMedia(folder: String, filename: String, mime: String, data: ByteArray): String {
        val safe = filename.replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "file" }
        val path = "/media/$folder/${nextId()}-$safe"
        media[path] = mime to data
        return path
    }

    // ───── auth ─────

    fun users(): List<Obj> = db.list("users").map { it.obj() }
    fun user(key: String): Obj? = users().firstOrNull { keyOf(it) == key }

    /** Access token shaped as a JWT (HS256) carrying the claims the app's AuthClaims reads. */
    fun issueAccess(u: Obj): String {
        val now = System.currentTimeMillis() / 1000
        val master = u["type"] == "MASTER"
        val claims = linkedMapOf<String, Any?>(
            "token_type" to "access", "user_id" to u["id"], "role" to u["type"], "master" to master,
            "nickname" to u["nickname"], "name" to u["name"], "last_name" to u["last_name"],
            "balance" to if (master) u.obj("profile")["balance"] else null, "status" to (u["status"] ?: "active"),
            "iat" to now, "exp" to now + accessLifetimeSeconds, "jti" to jtiCounter.incrementAndGet(),
        )
        return jwt(claims)
    }

    /** Conference join token shaped as a LiveKit access token: `sub` is the participant's identity, `name` its shown name. */
    fun issueConferenceToken(u: Obj, room: String): String {
        val now = System.currentTimeMillis() / 1000
        // The token is signed with this stub's own fixed secret and has "stub" as its issuer,
        // unlike a real LiveKit server, which accepts a token only when its issuer is one of the
        // server's configured API keys and it is signed with that key's secret.
        return jwt(mapOf("iss" to "stub", "sub" to keyOf(u), "name" to listOfNotNull(u["name"], u["last_name"]).joinToString(" "),
            "nbf" to now, "exp" to now + 6 * 3600, "video" to mapOf("room" to room, "roomJoin" to true)))
    }

    private fun jwt(claims: Map<String, Any?>): String {
        val head = b64(toJson(mapOf("alg" to "HS256", "typ" to "JWT")).toString().toByteArray())
        val body = b64(toJson(claims).toString().toByteArray())
        return "$head.$body.${sign("$head.$body")}"
    }

    fun issueRefresh(u: Obj): String {
        val token = "rt-" + java.util.UUID.randomUUID().toString().replace("-", "")
        refreshTokens[token] = keyOf(u)
        return token
    }

    /** The user of a valid, unexpired access token, else null. */
    fun userOfToken(token: String?): Obj? {
        val parts = token?.split(".") ?: return null
        if (parts.size != 3 || sign("${parts[0]}.${parts[1]}") != parts[2]) return null
        val claims = runCatching {
            fromJson(Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1])))) as Obj
        }.getOrNull() ?: return null
        if (claims["token_type"] != "access") return null
        if ((claims["exp"] as Number).toLong() <= System.currentTimeMillis() / 1000) return null
        if ((claims["jti"] as Number).toInt() < minJti) return null
        return synchronized(lock) { user("${claims["role"]}:${claims["user_id"]}") }
    }

    private fun userFrom(r: RecordedRequest): Obj? =
        userOfToken(r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim())

    // ───── seed ─────

    private fun findSeed(): File {
        System.getProperty("masters.stub.seed")?.let { return File(it) }
        File(SEED_PATH).takeIf { it.exists() }?.let { return it }
        // Not started from the repo root: walk up from where the classes live.
        var dir: File? = runCatching { File(javaClass.protectionDomain.codeSource.location.toURI()) }.getOrNull()
        while (dir != null) {
            File(dir, SEED_PATH).takeIf { it.exists() }?.let { return it }
            dir = dir.parentFile
        }
        throw IllegalStateException("$SEED_PATH not found (set -Dmasters.stub.seed=<path>)")
    }

    private fun loadSeed(file: File): Obj {
        val root = fromJson(Json.parseToJsonElement(file.readText())) as Obj
        // Seed files: text or base64 bodies served under their path.
        root.obj("files").forEach { (path, spec) ->
            val s = spec.obj()
            val data = s["base64"]?.let { Base64.getDecoder().decode(it.toString()) } ?: s["text"].toString().toByteArray()
            media[path] = (s["mime"]?.toString() ?: "application/octet-stream") to data
        }
        return root
    }

    companion object {
        const val SEED_PATH = "stubs/backend/seed.json"
        private const val SECRET = "masters-stub-backend-secret"
        private val jtiCounter = AtomicInteger(0)
        @Volatile private var minJti = 0

        /** 1×1 PNG for the failover probe. */
        private val PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==")

        private fun b64(data: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(data)

        private fun sign(data: String): String {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(SECRET.toByteArray(), "HmacSHA256"))
            return b64(mac.doFinal(data.toByteArray()))
        }

        /** README: starts the stub on the port in args (default 8089), prints its origin and blocks. */
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = StubBackend()
            val origin = backend.start(args.firstOrNull()?.toIntOrNull() ?: 8089)
            println("Stub backend on $origin  (run the app with -Dmasters.origins=$origin)")
            Thread.currentThread().join()
        }
    }
}

// ───── plain-Kotlin JSON helpers ─────

fun keyOf(u: Obj): String = "${u["type"]}:${u["id"]}"

fun Any?.obj(): Obj = this as Obj
@Suppress("UNCHECKED_CAST")
fun Any?.objs(): MutableList<Obj> = this as MutableList<Obj>
fun Obj.obj(key: String): Obj = getOrPut(key) { linkedMapOf<String, Any?>() }.obj()
fun Obj.list(key: String): MutableList<Any?> = getOrPut(key) { mutableListOf<Any?>() } as MutableList<Any?>
fun Obj.objs(key: String): MutableList<Obj> = list(key).objs()
fun Any?.int(): Int = when (this) {
    is Number -> toInt()
    is String -> toDoubleOrNull()?.toInt() ?: throw HttpError(400, "Ожидалось число: $this")
    else -> throw HttpError(400, "Ожидалось число")
}
fun Any?.dbl(): Double? = when (this) {
    is Number -> toDouble()
    is String -> toDoubleOrNull()
    else -> null
}
fun obj(vararg pairs: Pair<String, Any?>): Obj = linkedMapOf(*pairs)

fun fromJson(e: JsonElement): Any? = when (e) {
    is JsonNull -> null
    is JsonObject -> e.mapValuesTo(linkedMapOf()) { fromJson(it.value) }
    is JsonArray -> e.mapTo(mutableListOf()) { fromJson(it) }
    is JsonPrimitive -> when {
        e.isString -> Dates.resolve(e.content)
        e.booleanOrNull != null -> e.booleanOrNull
        e.longOrNull != null -> e.longOrNull!!.let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it }
        else -> e.doubleOrNull
    }
}

/** Kotlin maps/lists to JSON; null map entries are left out (every app model has a default for them). */
fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(v.map { toJson(it) })
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    else -> JsonPrimitive(v.toString())
}

/** Dates in the app's forms; seed strings "@date±N", "@day±N", "@monday±N", "@at±N[mhd]" are relative to now. */
object Dates {
    private val dotted = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    fun now(): String = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()
    fun today(): LocalDate = LocalDate.now()
    fun dotted(d: LocalDate): String = d.format(dotted)
    fun monday(d: LocalDate = today()): LocalDate = d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    fun parseDay(s: String?): LocalDate? = s?.let {
        runCatching { LocalDate.parse(it, dotted) }.getOrNull() ?: runCatching { LocalDate.parse(it.take(10)) }.getOrNull()
    }
    fun resolve(s: String): String {
        val m = Regex("""^@(date|day|monday|at)([+-]\d+)([mhd]?)$""").find(s) ?: return s
        val n = m.groupValues[2].toLong()
        return when (m.groupValues[1]) {
            "date" -> dotted(today().plusDays(n))
            "day" -> today().plusDays(n).toString()
            "monday" -> monday().plusDays(n).toString()
            else -> OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).plus(n, when (m.groupValues[3]) {
                "h" -> ChronoUnit.HOURS; "d" -> ChronoUnit.DAYS; else -> ChronoUnit.MINUTES
            }).toString()
        }
    }
}
