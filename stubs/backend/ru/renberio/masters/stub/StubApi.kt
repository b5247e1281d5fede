// Stands in for the app's backend: the /api routes of the stub server (StubBackend.kt). Request and
// response shapes follow the app's own @Serializable classes; all state lives in StubBackend.db.
@file:Suppress("UNCHECKED_CAST")

package ru.renberio.masters.stub

import java.time.LocalDate
import java.time.OffsetDateTime

class StubApi(private val b: StubBackend) {
    private val db get() = b.db

    private fun route(method: String, path: String, auth: Boolean = true, h: (Req) -> Any?) {
        val re = path.replace("{id}", "(\\d+)").replace("{s}", "([^/]+)").removeSuffix("/") + "/?"
        b.routes += Route(method, Regex(re), auth, h)
    }

    private fun bad(detail: String): Nothing = throw HttpError(400, detail)
    private fun notFound(): Nothing = throw HttpError(404, "Не найдено")
    private fun ok(vararg extra: Pair<String, Any?>): Obj = obj("ok" to true, *extra)
    private fun state(key: String, user: String): Obj = db.obj(key).obj(user)

    fun register() {
        normalizeOrders()
        users(); profile(); orders(); dispatch(); receipts(); keyshop(); chat(); support(); conferences()
        game(); stories(); mood(); learn(); calls(); onboarding()
    }

    // ───── users, registration ─────

    private fun users() {
        route("POST", "/users/login/", auth = false) { r ->
            val email = r.field("email")?.trim().orEmpty()
            val password = r.field("password").orEmpty()
            if (email.isEmpty() || password.isEmpty()) bad("Укажите email и пароль")
            val u = b.users().firstOrNull { it["email"].toString().equals(email, true) && it["password"] == password }
                ?: bad("Неверный email или пароль")
            if (u["status"] == "blocked") throw HttpError(403, "Аккаунт заблокирован")
            obj("access" to b.issueAccess(u), "refresh" to b.issueRefresh(u))
        }
        route("POST", "/users/token/refresh/", auth = false) { r ->
            val u = b.refreshTokens[r.field("refresh")]?.let { b.user(it) }
                ?: throw HttpError(401, "Токен недействителен или просрочен", mapOf("code" to "token_not_valid"))
            obj("access" to b.issueAccess(u))
        }
        route("GET", "/masters/registration-requests/cities", auth = false) { db.list("cities") }
        route("POST", "/masters/registration-requests", auth = false) { r ->
            val email = r.field("email")?.trim().orEmpty()
            if (!Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(email)) bad("Введите корректный email")
            if ((r.field("password") ?: "").length < 6) bad("Пароль должен быть не короче 6 символов")
            if (r.field("name").isNullOrBlank()) bad("Укажите имя")
            val city = r.json["city"]?.int()
            if (db.objs("cities").none { it["id"] == city }) bad("Выберите город")
            if (b.users().any { it["email"].toString().equals(email, true) } ||
                db.objs("registration_requests").any { it["email"].toString().equals(email, true) }
            ) bad("Заявка с таким email уже есть")
            val req = obj("id" to b.nextId(), "email" to email, "name" to r.field("name"), "city" to city,
                "phone" to r.json["phone"], "learn_level" to r.json["learn_level"], "learn_courses" to r.json["learn_courses"],
                "status" to "NEW", "created_at" to Dates.now())
            db.objs("registration_requests") += req
            obj("id" to req["id"], "status" to "NEW")
        }
    }

    // ───── profile, documents, schedule, week stats ─────

    private fun master(r: Req): Obj = r.me.takeIf { it["type"] == "MASTER" } ?: throw HttpError(403, "Доступно только мастерам")

    fun profileJson(u: Obj): Map<String, Any?> {
        val p = u.obj("profile")
        return obj("id" to u["id"], "name" to u["name"], "last_name" to u["last_name"], "nickname" to u["nickname"],
            "email" to u["email"], "phone" to u["phone"], "avatar_url" to u["avatar_url"]) + p +
            obj("avg_check" to avgCheck(u), "balances" to (p["balances"] ?: listOf(obj("currency" to city(u)["currency"], "balance" to p["balance"], "home" to true))))
    }

    private fun city(u: Obj): Obj = db.objs("cities").firstOrNull { it["id"] == u["city"] } ?: db.objs("cities").first()

    /** Average clean receipt of the last 30 days on the master's percent grid. */
    private fun avgCheck(u: Obj): Obj {
        val since = Dates.today().minusDays(30)
        val done = myOrders(u).filter { it["status"] == "Готов" && (Dates.parseDay(it["end_date"] as String?) ?: since) >= since }
        val sum = done.sumOf { it["clean_receipt"].dbl() ?: 0.0 }.toInt()
        val average = if (done.isEmpty()) 0 else sum / done.size
        val steps = u.obj("profile").objs("avg_steps")
        val cur = steps.indexOfFirst { it["from"].int() <= average && (it["to"] == null || average < it["to"].int()) }
        val next = steps.getOrNull(cur + 1)
        return obj("average" to average, "sum" to sum, "few_orders" to (done.size < 3), "steps" to steps,
            "percent" to (steps.getOrNull(cur)?.get("percent") ?: 0), "next_percent" to next?.get("percent"),
            "need" to next?.let { it["from"].int() - average },
            "orders" to done.map { obj("number" to it["order"], "number_label" to (it["number_label"] ?: it["order"].toString()),
                "status" to it["status"], "end_date" to it["end_date"], "clean_receipt" to (it["clean_receipt"].dbl() ?: 0.0).toInt()) })
    }

    private fun profile() {
        route("GET", "/masters/profile/") { profileJson(master(it)) }
        route("POST", "/masters/profile/") { r ->
            val u = master(r)
            r.json["device_token"]?.let { u["device_token"] = it; u["push_features"] = r.json["features"] ?: "call_data" }
            profileJson(u)
        }
        route("POST", "/masters/profile/avatar/") { r ->
            val u = master(r)
            val f = r.form.second.firstOrNull { it.field == "avatar" } ?: bad("Нет файла avatar")
            u["avatar_url"] = b.saveMedia("avatars", f.filename, f.mime, f.data)
            obj("avatar_url" to u["avatar_url"])
        }
        route("DELETE", "/masters/profile/avatar/") { r ->
            master(r).remove("avatar_url")
            ok()
        }
        route("POST", "/masters/profile/phone/") { r ->
            val u = master(r)
            val phone = r.field("phone").orEmpty().filter { it.isDigit() || it == '+' }
            if (phone.count { it.isDigit() } !in 10..13) throw HttpError(400, "Введите корректный номер", mapOf("phone" to listOf("Введите корректный номер")))
            u["phone"] = if (phone.startsWith("+")) phone else "+$phone"
            obj("phone" to u["phone"])
        }
        route("GET", "/masters/documents") { master(it); obj("documents" to db.list("documents")) }
        route("GET", "/masters/week-stats") { weekStats(master(it)) }
        route("GET", "/masters/schedule/mine") { r ->
            val week = r.query("week_start") ?: Dates.monday().toString()
            db.objs("schedules").firstOrNull { it["user"] == r.meKey && it["week_start"] == week }?.let { weekJson(it) }
                ?: obj("week_start" to week, "days_off" to emptyList<String>())
        }
        route("POST", "/masters/schedule/mine") { r ->
            master(r)
            val week = runCatching { LocalDate.parse(r.field("week_start")) }.getOrNull() ?: bad("Неверная неделя")
            if (week.dayOfWeek != java.time.DayOfWeek.MONDAY) bad("Неделя должна начинаться с понедельника")
            if (week < Dates.monday()) bad("Нельзя менять прошедшие недели")
            val days = (r.json["days_off"] as List<*>? ?: emptyList<Any>()).map { it.toString() }.distinct().sorted()
            if (days.any { d -> runCatching { LocalDate.parse(d) }.getOrNull()?.let { it < week || it > week.plusDays(6) } != false })
                bad("Выходные должны быть внутри недели")
            val s = db.objs("schedules").firstOrNull { it["user"] == r.meKey && it["week_start"] == week.toString() }
                ?: obj("id" to b.nextId(), "user" to r.meKey, "week_start" to week.toString()).also { db.objs("schedules") += it }
            s["days_off"] = days; s["status"] = "PENDING"
            weekJson(s)
        }
    }

    private fun weekJson(s: Obj) = obj("id" to s["id"], "week_start" to s["week_start"], "days_off" to s["days_off"], "status" to s["status"])

    private fun income(u: Obj, o: Obj): Double {
        val clean = o["clean_receipt"].dbl() ?: 0.0
        return o["profit"].dbl()?.let { maxOf(0.0, clean - it) } ?: (clean * (u.obj("profile")["current_percent"].dbl() ?: 100.0) / 100)
    }

    private fun doneIn(u: Obj, from: LocalDate) = myOrders(u).filter { o ->
        o["status"] == "Готов" && Dates.parseDay(o["end_date"] as String?)?.let { it >= from && it < from.plusDays(7) } == true
    }

    private fun weekStats(u: Obj): Obj {
        val monday = Dates.monday()
        val week = doneIn(u, monday)
        val days = (0..6).map { i -> week.filter { Dates.parseDay(it["end_date"] as String?) == monday.plusDays(i.toLong()) }.sumOf { income(u, it) } }
        // Place among the masters of the same city by this week's income.
        val rivals = b.users().filter { it["type"] == "MASTER" && it["city"] == u["city"] }
            .sortedByDescending { m -> doneIn(m, monday).sumOf { income(m, it) } }
        return obj("today_index" to (Dates.today().dayOfWeek.value - 1), "days" to days, "income" to days.sum(),
            "income_prev" to doneIn(u, monday.minusDays(7)).sumOf { income(u, it) }, "orders" to week.size,
            "refusals" to myOrders(u).count { it["status"] == "Отмена мастером" && Dates.parseDay(it["end_date"] as String?)?.let { d -> d >= monday } == true },
            "average" to if (week.isEmpty()) 0.0 else week.sumOf { it["clean_receipt"].dbl() ?: 0.0 } / week.size,
            "currency" to city(u)["currency"], "city" to city(u)["name"],
            "place" to (rivals.indexOfFirst { it["id"] == u["id"] } + 1), "place_of" to rivals.size)
    }

    // ───── orders ─────

    private fun normalizeOrders() {
        for (o in db.objs("orders")) {
            (o["master"] as? Number)?.let { id -> o["master"] = masterRef(b.user("MASTER:$id")!!) }
            (o["city"] as? Number)?.let { id -> o["city"] = db.objs("cities").first { it["id"] == id.toInt() } }
            if (o["manager"] == null) b.users().firstOrNull { it["type"] == "MANAGER" }?.let { o["manager"] = obj("name" to it["name"], "last_name" to it["last_name"]) }
            o["client_address"] = o["client_address"] ?: (o["address"] as Map<*, *>?)?.get("address")
            o.getOrPut("ready_reports") { mutableListOf<Any?>() }; o.getOrPut("diagnostic_reports") { mutableListOf<Any?>() }
        }
        for (m in db.objs("messages")) {
            m.getOrPut("reactions") { mutableListOf<Any?>() }; m.getOrPut("entities") { mutableListOf<Any?>() }
            m.getOrPut("is_pinned") { false }; m.getOrPut("is_edited") { false }
            (m["reply_to"] as Number?)?.let { id -> db.objs("messages").firstOrNull { it["id"] == id.toInt() } }?.let {
                m["reply_to_preview"] = obj("id" to it["id"], "sender_id" to it["sender_id"], "sender_type" to it["sender_type"], "message" to it["message"])
            }
        }
    }

    private fun masterRef(u: Obj) = obj("id" to u["id"], "nickname" to u["nickname"])

    fun myOrders(u: Obj): List<Obj> = db.objs("orders").filter { it["master"]?.obj()?.get("id") == u["id"] && u["type"] == "MASTER" }

    private fun order(r: Req, id: Int = r.param(0)): Obj {
        val o = db.objs("orders").firstOrNull { it["id"] == id } ?: notFound()
        if (r.me["type"] == "MASTER" && o["master"]?.obj()?.get("id") != r.me["id"]) notFound()
        return o
    }

    private val transitions = mapOf(
        "Принял" to setOf("Новый"),
        "Не принял" to setOf("Новый"),
        "В работе" to setOf("Новый", "Принял"),
        "Сложная диагностика" to setOf("Принял", "В работе", "Сложная диагностика"),
        "Готов" to setOf("Принял", "В работе", "Сложная диагностика"),
        "Отмена мастером" to setOf("Новый", "Принял", "В работе", "Сложная диагностика"),
    )

    private fun setStatus(o: Obj, status: String) {
        val from = o["status"].toString()
        val allowed = transitions[status] ?: bad("Неизвестный статус: $status")
        if (from != status && from !in allowed) bad("Нельзя перевести заказ из «$from» в «$status»")
        o["status"] = status
        when (status) {
            "Готов", "Отмена мастером" -> o["end_date"] = Dates.dotted(Dates.today())
            "В работе" -> o["on_place_at"] = Dates.now()
        }
    }

    private fun num(s: String?): String? = s?.trim()?.takeIf { it.isNotEmpty() }?.let {
        val d = it.replace(',', '.').toDoubleOrNull() ?: bad("Ожидалось число: $it")
        if (d < 0) bad("Сумма не может быть отрицательной")
        if (d == Math.rint(d)) d.toLong().toString() else d.toString()
    }

    private fun orders() {
        route("GET", "/orders/") { r ->
            val list = if (r.me["type"] == "MASTER") myOrders(r.me) else db.objs("orders")
            page(r, list.sortedByDescending { it["id"].int() })
        }
        route("GET", "/orders/{id}") { order(it) }
        route("PATCH", "/orders/{id}/update_status_from_bot/") { r ->
            val o = order(r)
            val status = r.field("status") ?: bad("Укажите статус")
            r.json["lat"].dbl()?.let { lat -> o["on_place_location"] = obj("lat" to lat, "lng" to r.json["lng"].dbl()) }
            setStatus(o, status)
            o
        }
        route("PATCH", "/orders/{id}") { r ->
            val o = order(r)
            val (fields, files) = r.form
            val f: (String) -> Any? = { k -> if (fields.isNotEmpty() || files.isNotEmpty()) fields[k] else r.json[k] }
            val keys = if (fields.isNotEmpty() || files.isNotEmpty()) fields.keys else r.json.keys
            val total = if ("total" in keys) num(f("total")?.toString()) else o["total"]
            val expense = if ("expense" in keys) num(f("expense")?.toString()) else o["expense"]
            val clean = (total.dbl() ?: 0.0) - (expense.dbl() ?: 0.0)
            if (("total" in keys || "expense" in keys) && clean < 0) bad("Расходы больше суммы чека")
            f("notes")?.let { o["notes"] = it }
            if ("total" in keys) o["total"] = total
            if ("expense" in keys) o["expense"] = expense
            if ("total" in keys || "expense" in keys) o["clean_receipt"] = num(clean.toString())
            for (k in listOf("diag_prepayment", "diag_price")) if (k in keys) o[k] = num(f(k)?.toString())
            if ("diag_note" in keys) o["diag_note"] = f("diag_note")
            f("incoming_payment_methods")?.let { pm -> o["master"]?.obj()?.set("incoming_payment_methods", listOf(pm.toString())) }
            for (u in files) {
                if (u.field != "ready_reports" && u.field != "diagnostic_reports") continue
                o.list(u.field) += b.saveMedia("orders/${o["id"]}", u.filename, u.mime, u.data)
            }
            f("status")?.let { setStatus(o, it.toString()) }
            o
        }
        route("POST", "/orders/{id}/dobor/") { r ->
            val src = order(r)
            if (src["status"] != "Готов") bad("Добор возможен только по выполненному заказу")
            val copy = linkedMapOf<String, Any?>()
            for (k in listOf("type", "client_address", "client_phone", "address", "city", "manager", "flat", "is_show_flat")) copy[k] = src[k]
            copy += obj("id" to b.nextId(), "order" to (db.objs("orders").maxOf { it["order"].int() } + 1), "status" to "Принял",
                "reason_appeal" to "Добор к заказу №${src["order"]}", "date" to Dates.dotted(Dates.today()),
                "executing_date" to Dates.dotted(Dates.today()), "ready_reports" to mutableListOf<Any?>(), "diagnostic_reports" to mutableListOf<Any?>())
            copy["master"] = (src["master"] as Map<*, *>?)?.let { obj("id" to it["id"], "nickname" to it["nickname"]) }
            db.objs("orders") += copy
            copy
        }
        route("POST", "/orders/master_on_place/") { r ->
            val o = order(r, r.json["order_id"]?.int() ?: bad("Укажите order_id"))
            o["on_place_at"] = o["on_place_at"] ?: Dates.now(); o["is_show_flat"] = true   // the phone and flat open on site
            dispatchRoom()?.let { postMessage(it, null, "Мастер ${r.me["nickname"]} на месте по заказу №${o["order"]}") }
            ok()
        }
    }

    fun page(r: Req, list: List<Any?>, size: Int = b.pageSize): Obj {
        val n = (r.query("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val chunk = list.drop((n - 1) * size).take(size)
        val more = list.size > n * size
        return obj("count" to list.size, "next" to if (more) "${b.origin}/api${r.path}?page=${n + 1}" else null,
            "previous" to if (n > 1) "${b.origin}/api${r.path}?page=${n - 1}" else null, "results" to chunk)
    }

    // ───── dispatch: shift, location, offers, attendance ─────

    private fun shiftJson(s: Obj?): Obj {
        if (s == null || s["open"] != true) return obj("open" to false)
        if (OffsetDateTime.parse(s["closes_at"].toString()) <= OffsetDateTime.now()) { s["open"] = false; s["location_token"] = null; return obj("open" to false) }
        return obj("open" to true, "opened_at" to s["opened_at"], "closes_at" to s["closes_at"], "location_token" to s["location_token"])
    }

    private fun dispatch() {
        route("GET", "/dispatch/shift") { r -> shiftJson(db.obj("shifts")[r.meKey] as Obj?) }
        route("POST", "/dispatch/shift") { r ->
            master(r)
            val shifts = db.obj("shifts")
            if (r.json["open"] == true) {
                if (shiftJson(shifts[r.meKey] as Obj?)["open"] == true) bad("Смена уже открыта")
                shifts[r.meKey] = obj("open" to true, "opened_at" to Dates.now(), "closes_at" to Dates.resolve("@at+12h"),
                    "location_token" to "lt-" + java.util.UUID.randomUUID(), "open_location" to obj("lat" to r.json["lat"], "lng" to r.json["lng"]),
                    "pings" to mutableListOf<Any?>())
            } else {
                val s = shifts[r.meKey] as Obj? ?: bad("Смена не открыта")
                s["open"] = false; s["location_token"] = null; s["closed_at"] = Dates.now()
            }
            shiftJson(shifts[r.meKey] as Obj?)
        }
        // The background tracker authenticates with the shift's location token.
        route("POST", "/dispatch/location-ping", auth = false) { r ->
            val token = r.field("token")
            val s = db.obj("shifts").values.map { it.obj() }.firstOrNull { token != null && it["location_token"] == token }
                ?.takeIf { shiftJson(it)["open"] == true } ?: throw HttpError(403, "Смена закрыта")
            val pings = s.list("pings")
            pings += obj("lat" to r.json["lat"].dbl(), "lng" to r.json["lng"].dbl(), "at" to Dates.now())
            if (pings.size > 500) pings.removeAt(0)
            obj("ok" to true, "shift_open" to true)
        }
        route("POST", "/dispatch/location") { r ->
            val lat = r.json["lat"].dbl() ?: bad("Нет координат"); val lng = r.json["lng"].dbl() ?: bad("Нет координат")
            db.obj("locations")[r.meKey] = obj("lat" to lat, "lng" to lng, "order_id" to r.json["order_id"], "at" to Dates.now())
            ok()
        }
        route("POST", "/dispatch/orders/{id}/en-route") { r ->
            val o = order(r)
            if (o["status"] != "Принял") bad("Выехать можно только по принятому заказу")
            o["en_route_at"] = Dates.now()
            o["en_route_location"] = obj("lat" to r.json["lat"].dbl(), "lng" to r.json["lng"].dbl())
            o
        }
        route("GET", "/dispatch/offers/mine") { r ->
            // A wakeup offer asks the master to open the shift: once it is open, it is no longer listed.
            val open = shiftJson(db.obj("shifts")[r.meKey] as Obj?)["open"] == true
            db.objs("offers").filter { it["master"] == r.me["id"] && it["status"] == "pending" && !expired(it) && !(open && it["kind"] == "wakeup") }
                .map { offerJson(it) }
        }
        route("POST", "/dispatch/offers/{id}/{s}") { r ->
            val offer = db.objs("offers").firstOrNull { it["id"] == r.param(0) && it["master"] == r.me["id"] } ?: notFound()
            if (offer["status"] != "pending") bad("На предложение уже ответили")
            val o = db.objs("orders").first { it["id"] == offer["order_id"] }
            when (r.params[1]) {
                "accept" -> {
                    if (expired(offer)) { offer["status"] = "expired"; throw HttpError(410, "Время предложения истекло") }
                    if (o["master"] != null) { offer["status"] = "taken"; throw HttpError(409, "Заказ уже забрал другой мастер") }
                    o["master"] = masterRef(r.me); o["status"] = "Принял"
                    offer["status"] = "accepted"
                    notify(r.meKey, "Заказ №${o["order"]} закреплён за вами")
                }
                "decline" -> offer["status"] = "declined"
                else -> notFound()
            }
            obj("ok" to true, "order_id" to o["id"])
        }
        route("POST", "/dispatch/attendance/{id}/answer") { r ->
            val o = order(r)
            val answer = r.field("answer") ?: bad("Нет ответа")
            o["attendance"] = obj("answer" to answer, "minutes" to r.json["minutes"], "time" to r.json["time"], "at" to Dates.now())
            dispatchRoom()?.let { room ->
                val late = r.json["minutes"]?.let { " (опоздание $it мин)" } ?: ""
                postMessage(room, null, "Заказ №${o["order"]}: мастер ${r.me["nickname"]} ответил «$answer»$late")
            }
            ok()
        }
    }

    private fun expired(offer: Obj) = OffsetDateTime.parse(offer["expires_at"].toString()) <= OffsetDateTime.now()

    private fun offerJson(f: Obj): Obj {
        val o = db.objs("orders").first { it["id"] == f["order_id"] }
        return obj("id" to f["id"], "kind" to f["kind"], "order_id" to o["id"], "order_number" to o["order"],
            "number_label" to o["number_label"], "type" to o["type"], "reason" to o["reason_appeal"],
            "city" to (o["city"] as Map<*, *>?)?.get("name"), "address" to o["client_address"],
            "executing_date" to o["executing_date"], "executing_time" to o["executing_time"],
            "eta_minutes" to f["eta_minutes"], "distance_km" to f["distance_km"], "expires_at" to f["expires_at"])
    }

    fun notify(user: String, message: String) {
        db.objs("notifications").add(0, obj("id" to b.nextId(), "user" to user, "message" to message, "created_at" to Dates.now()))
    }

    // ───── receipts, notifications, keyshop ─────

    private fun receipts() {
        route("GET", "/receipts/") { r -> page(r, db.objs("receipts").filter { it["user"] == r.meKey }.sortedByDescending { it["id"].int() }.map { it - "user" }) }
        route("POST", "/receipts/") { r ->
            val u = master(r)
            val sum = num(r.field("sum")) ?: bad("Укажите сумму")
            if (sum.toDouble() <= 0) bad("Сумма должна быть больше нуля")
            val photo = r.form.second.firstOrNull { it.field == "receipt" } ?: bad("Прикрепите фото чека")
            val rec = obj("id" to b.nextId(), "user" to r.meKey, "receipt" to b.saveMedia("receipts", photo.filename, photo.mime, photo.data),
                "sum" to sum, "note" to r.field("note"), "currency" to (r.field("currency") ?: city(u)["currency"]),
                "status" to "NEW", "created_at" to Dates.now())
            db.objs("receipts") += rec
            (u.obj("profile")["commission_block"] as Obj?)?.let { it["receipt"] = obj("id" to rec["id"], "status" to "NEW", "sum" to sum) }
            notify(r.meKey, "Чек на $sum ${rec["currency"]} отправлен на проверку")
            rec - "user"
        }
        route("GET", "/notification/") { r -> page(r, db.objs("notifications").filter { it["user"] == r.meKey }.map { it - "user" }) }
    }

    private fun keyshop() {
        fun shop() = db.obj("keyshop")
        fun product(p: Obj) = (p - "keys") + obj("in_stock" to p.list("keys").isNotEmpty())
        route("GET", "/keyshop/catalog") { r ->
            val u = master(r)
            val wallet = shop().obj("balances").getOrPut(r.meKey) { 0.0 }
            obj("currency" to city(u)["currency"], "balance" to wallet.dbl(), "limit" to shop()["limit"],
                "products" to shop().objs("products").map { product(it) },
                "orders" to myOrders(u).filter { it["status"] == "Принял" || it["status"] == "В работе" }.map {
                    obj("id" to it["id"], "label" to "№${it["number_label"] ?: it["order"]}", "status" to it["status"],
                        "address" to it["client_address"], "executing_time" to it["executing_time"])
                })
        }
        route("POST", "/keyshop/buy") { r ->
            val u = master(r)
            val p = shop().objs("products").firstOrNull { it["id"] == r.json["product_id"]?.int() } ?: notFound()
            val o = myOrders(u).firstOrNull { it["id"] == r.json["order_id"]?.int() } ?: bad("Выберите заказ")
            val keys = p.list("keys")
            if (keys.isEmpty()) bad("Нет в наличии")
            val balances = shop().obj("balances")
            val balance = balances[r.meKey].dbl() ?: 0.0
            val price = p["price"].dbl() ?: 0.0
            if (balance - price < -(shop()["limit"].dbl() ?: 0.0)) bad("Недостаточно средств на балансе ключей")
            balances[r.meKey] = balance - price
            val purchase = obj("id" to b.nextId(), "user" to r.meKey, "status" to "issued", "title" to "${p["title"]} ${p["edition"]}".trim(),
                "currency" to city(u)["currency"], "price" to price, "order_label" to "№${o["number_label"] ?: o["order"]}",
                "created_at" to Dates.now(), "decided_at" to Dates.now(), "key" to keys.removeAt(0))
            shop().objs("purchases") += purchase
            purchase - "user"
        }
        route("GET", "/keyshop/my") { r -> shop().objs("purchases").filter { it["user"] == r.meKey }.reversed().map { it - "user" } }
    }

    // ───── chat ─────

    fun dispatchRoom(): Obj? = db.objs("rooms").firstOrNull { it["is_private"] != true && it["club"] == null }

    fun room(id: Int, userKey: String): Obj =
        db.objs("rooms").firstOrNull { it["id"] == id && (userKey in it.list("members") || userKey.startsWith("ROOT:")) } ?: notFound()

    private fun participant(key: String): Obj? = b.user(key)?.let {
        obj("id" to it["id"], "role" to it["type"], "nickname" to it["nickname"], "name" to it["name"],
            "last_name" to it["last_name"], "is_online" to b.sockets.online(key))
    }

    private fun lastRead(user: String, room: Any?): Int = state("reads", user)[room.toString()]?.int() ?: 0

    fun messageJson(m: Obj, viewer: String): Map<String, Any?> {
        val sender = "${m["sender_type"]}:${m["sender_id"]}"
        val room = db.objs("rooms").firstOrNull { it["id"] == m["room"] }
        val read = if (sender == viewer) room?.list("members")?.any { it != viewer && lastRead(it.toString(), m["room"]) >= m["id"].int() } == true
        else lastRead(viewer, m["room"]) >= m["id"].int()
        return m + obj("is_read" to read)
    }

    fun roomJson(room: Obj, viewer: String): Obj {
        val msgs = db.objs("messages").filter { it["room"] == room["id"] }
        val peer = room.list("members").map { it.toString() }.firstOrNull { it != viewer }
        return obj("id" to room["id"],
            "name" to if (room["is_private"] == true) (b.user(peer ?: "")?.let { "${it["name"]} ${it["last_name"]}" } ?: room["name"]) else room["name"],
            "unread_count" to msgs.count { "${it["sender_type"]}:${it["sender_id"]}" != viewer && it["id"].int() > lastRead(viewer, room["id"]) },
            "users" to room.list("members").mapNotNull { participant(it.toString()) },
            "last_message" to msgs.lastOrNull()?.let { messageJson(it, viewer) },
            "is_private" to (room["is_private"] == true), "club" to room["club"],
            "muted_until" to state("mutes", viewer)[room["id"].toString()])
    }

    /** Stores a message (sender null = system) and sends NEW_MESSAGE to the room's sockets. */
    fun postMessage(room: Obj, sender: Obj?, text: String, replyTo: Int? = null, entities: Any? = null,
                    attachmentType: String? = null, url: String? = null, meta: Obj? = null): Obj {
        val reply = replyTo?.let { id -> db.objs("messages").firstOrNull { it["id"] == id && it["room"] == room["id"] } }
        val m = obj("id" to b.nextId(), "room" to room["id"], "sender_id" to (sender?.get("id") ?: 0),
            "sender_type" to (sender?.get("type") ?: "SYSTEM"), "sended_at" to Dates.now(), "message" to text,
            "is_pinned" to false, "is_edited" to false, "reply_to" to reply?.get("id"),
            "reply_to_preview" to reply?.let { obj("id" to it["id"], "sender_id" to it["sender_id"], "sender_type" to it["sender_type"],
                "message" to it["message"], "attachment_type" to it["attachment_type"]) },
            "attachment_type" to attachmentType, "attachment_url" to url, "reactions" to mutableListOf<Any?>(),
            "entities" to (entities ?: mutableListOf<Any?>()), "attachment_meta" to meta)
        db.objs("messages") += m
        sender?.let { state("reads", keyOf(it))[room["id"].toString()] = m["id"] }
        b.sockets.broadcast(room["id"].int(), "NEW_MESSAGE") { viewer -> messageJson(m, viewer) }
        return m
    }

    fun markRead(room: Obj, userKey: String) {
        val last = db.objs("messages").filter { it["room"] == room["id"] }.maxOfOrNull { it["id"].int() } ?: return
        state("reads", userKey)[room["id"].toString()] = last
        val u = b.user(userKey) ?: return
        b.sockets.broadcast(room["id"].int(), "ROOM_READ") { obj("user_id" to u["id"], "user_type" to u["type"], "read_at" to Dates.now()) }
    }

    private fun chat() {
        route("GET", "/chat/room") { r ->
            db.objs("rooms").filter { r.meKey in it.list("members") || r.me["type"] == "ROOT" }.map { roomJson(it, r.meKey) }
        }
        route("GET", "/chat/room/dm-contacts") { r ->
            b.users().filter { it["type"] != "MASTER" && keyOf(it) != r.meKey }.map {
                obj("id" to it["id"], "target_type" to it["type"].toString().lowercase(), "name" to "${it["name"]} ${it["last_name"]}",
                    "role_label" to if (it["type"] == "ROOT") "Администратор" else "Менеджер", "avatar_url" to it["avatar_url"])
            }
        }
        route("POST", "/chat/room/start-dm") { r ->
            val target = b.user("${r.field("target_type").orEmpty().uppercase()}:${r.json["target_id"]?.int()}")
                ?.takeIf { it["type"] != "MASTER" } ?: notFound()
            val pair = setOf(r.meKey, keyOf(target))
            val room = db.objs("rooms").firstOrNull { it["is_private"] == true && it.list("members").map { m -> m.toString() }.toSet() == pair }
                ?: obj("id" to b.nextId(), "name" to "${target["name"]} ${target["last_name"]}", "is_private" to true,
                    "members" to pair.toMutableList<Any?>()).also { db.objs("rooms") += it }
            obj("id" to room["id"])
        }
        route("GET", "/chat/room/{id}/messages") { r ->
            val room = room(r.param(0), r.meKey)
            val before = r.query("before")?.toIntOrNull() ?: Int.MAX_VALUE
            val limit = r.query("limit")?.toIntOrNull() ?: 200
            db.objs("messages").filter { it["room"] == room["id"] && it["id"].int() < before }.takeLast(limit).map { messageJson(it, r.meKey) }
        }
        route("POST", "/chat/room/{id}/read") { r -> markRead(room(r.param(0), r.meKey), r.meKey); ok() }
        route("POST", "/chat/room/{id}/mute") { r ->
            val room = room(r.param(0), r.meKey)
            val until = when (r.field("period")) {
                "1h" -> Dates.resolve("@at+1h"); "8h" -> Dates.resolve("@at+8h"); "2d" -> Dates.resolve("@at+2d")
                "forever" -> "2100-01-01T00:00:00Z"; "off" -> null
                else -> bad("Неизвестный период")
            }
            state("mutes", r.meKey)[room["id"].toString()] = until
            obj("muted_until" to until)
        }
        route("POST", "/chat/room/{id}/poke") { r ->
            val room = room(r.param(0), r.meKey)
            val target = "${r.field("role") ?: r.field("user_type") ?: "MASTER"}:${r.json["user_id"]?.int()}"
            if (target !in room.list("members")) notFound()
            db.objs("pokes") += obj("room" to room["id"], "from" to r.meKey, "to" to target, "at" to Dates.now())
            ok()
        }
        route("POST", "/chat/room/{id}/attachment") { r ->
            val room = room(r.param(0), r.meKey)
            val (fields, files) = r.form
            val file = files.firstOrNull() ?: bad("Нет файла")
            val type = fields["attachment_type"] ?: "image"
            val meta = obj("name" to file.filename, "size" to file.data.size.toDouble(), "duration" to fields["duration"].dbl(),
                "album" to fields["album"], "album_index" to fields["album_index"]?.toIntOrNull())
            postMessage(room, r.me, fields["message"] ?: "", fields["reply_to"]?.toIntOrNull(), null, type,
                b.saveMedia("chat/${room["id"]}", file.filename, file.mime, file.data), meta.filterValues { it != null }.toMutableMap())
                .let { messageJson(it, r.meKey) }
        }
        route("POST", "/chat/circle/ticket") { r ->
            val room = room(r.json["room_id"]?.int() ?: bad("Нет room_id"), r.meKey)
            val id = java.util.UUID.randomUUID().toString()
            val ext = r.field("ext") ?: "mp4"
            db.obj("circle_tickets")[id] = obj("user" to r.meKey, "room" to room["id"], "ext" to ext)
            obj("file_id" to id, "ext" to ext, "upload_url" to "${b.origin}/api/chat/circle/upload/$id")
        }
        // The raw mp4 goes to the ticket's URL without a bearer token; the file id is the credential.
        route("POST", "/chat/circle/upload/{s}", auth = false) { r ->
            val t = db.obj("circle_tickets")[r.params[0]]?.obj() ?: notFound()
            t["url"] = b.saveMedia("circles", "${r.params[0]}.${t["ext"]}", "video/mp4", r.rawBytes)
            ok()
        }
        route("POST", "/chat/room/{id}/circle") { r ->
            val room = room(r.param(0), r.meKey)
            val t = db.obj("circle_tickets")[r.field("file_id")]?.obj()?.takeIf { it["user"] == r.meKey && it["room"] == room["id"] } ?: notFound()
            val url = t["url"] ?: bad("Файл кружка не загружен")
            db.obj("circle_tickets").remove(r.field("file_id"))
            val duration = r.json["duration"]?.int() ?: 0
            postMessage(room, r.me, "", r.json["reply_to"]?.int(), null, "circle", url.toString(),
                obj("duration" to duration.toDouble(), "circle" to obj("url" to url, "duration" to duration))).let { messageJson(it, r.meKey) }
        }
    }

    // ───── support assistant ─────

    private fun support() {
        // SupportMessage is read as role/content; from/body are sent alongside for its constructor names.
        fun msg(role: String, text: String) = obj("id" to b.nextId(), "role" to role, "content" to text, "created_at" to Dates.now())
        fun out(m: Obj) = m + obj("from" to m["role"], "body" to m["content"])
        route("GET", "/support/chat") { r -> db.obj("support").objs(r.meKey).map { out(it) } }
        route("POST", "/support/chat") { r ->
            val text = r.field("message")?.trim().orEmpty()
            if (text.isEmpty()) bad("Пустое сообщение")
            val history = db.obj("support").objs(r.meKey)
            history += msg("user", text)
            val lower = text.lowercase()
            val answer = db.objs("support_answers").firstOrNull { a -> a.list("keywords").any { lower.contains(it.toString()) } }?.get("answer")
                ?: "Передал вопрос диспетчеру. Если срочно — нажмите «Позвонить», и специалист свяжется с вами."
            out(msg("assistant", answer.toString()).also { history += it })
        }
    }

    // ───── conferences ─────

    private fun conferences() {
        fun conf(r: Req) = db.objs("conferences").firstOrNull { it["id"] == r.param(0) && r.meKey in it.obj("invites") } ?: notFound()
        fun json(c: Obj, viewer: String) = obj("id" to c["id"], "title" to c["title"], "status" to c["status"],
            "scheduled_at" to c["scheduled_at"], "started_at" to c["started_at"], "host" to c["host"],
            "my_status" to c.obj("invites")[viewer], "participants" to c.obj("invites").values.count { it == "joined" })
        route("GET", "/conf/") { r -> db.objs("conferences").filter { r.meKey in it.obj("invites") }.map { json(it, r.meKey) } }
        route("GET", "/conf/{id}") { r ->
            val c = conf(r)
            obj("recording" to (c["recording"] == true), "invites" to c.obj("invites").map { (k, v) ->
                obj("name" to b.user(k)?.let { "${it["name"]} ${it["last_name"]}" }.orEmpty(), "status" to v) })
        }
        route("POST", "/conf/{id}/join") { r ->
            val c = conf(r)
            if (c["status"] == "ended") throw HttpError(410, "Конференция завершена")
            c.obj("invites")[r.meKey] = "joined"
            obj("url" to b.origin.replace("http", "ws") + "/livekit", "token" to b.issueConferenceToken(r.me, "conf-${c["id"]}"), "room" to "conf-${c["id"]}",
                "conference" to obj("title" to c["title"]))
        }
        route("POST", "/conf/{id}/decline") { r -> conf(r).obj("invites")[r.meKey] = "declined"; ok() }
    }

    // ───── game ─────

    private fun wallet(key: String): Obj = db.obj("wallets").getOrPut(key) { obj("coins" to 0) }.obj()

    private fun walletJson(r: Req): Obj {
        val w = wallet(r.meKey)
        val g = db.obj("game")
        val stars = w.list("stars").map { it.toString() }.filter { OffsetDateTime.parse(it) > OffsetDateTime.now() }
        w["stars"] = stars.toMutableList()
        return obj("coins" to w["coins"], "bought" to w.list("bought"), "stars" to g.obj("stars") + obj("active" to stars.size, "expires" to stars),
            "prices" to g["prices"], "scratch" to w["scratch"]?.obj()?.let { it - "doors" }, "packs" to g["packs"],
            "balance" to master(r).obj("profile")["balance"])
    }

    private fun spend(r: Req, cost: Int): Obj {
        val w = wallet(r.meKey)
        if (w["coins"].int() < cost) throw HttpError(400, "Не хватает Мастер-Коинов", mapOf("coins" to w["coins"]))
        w["coins"] = w["coins"].int() - cost
        return w
    }

    private fun <T> weighted(items: List<T>, weight: (T) -> Int): Int {
        var x = b.random.nextInt(items.sumOf(weight))
        items.forEachIndexed { i, it -> x -= weight(it); if (x < 0) return i }
        return items.lastIndex
    }

    private fun game() {
        val g = db.obj("game")
        route("GET", "/masters/game/wallet") { walletJson(it) }
        route("POST", "/masters/game/slots") { r ->
            val bet = r.json["bet"]?.int() ?: bad("Нет ставки")
            if (bet !in g.obj("prices").list("bets").map { it.int() }) bad("Недопустимая ставка")
            val w = spend(r, bet)
            val symbols = g.objs("symbols")
            val reels = List(3) { weighted(symbols) { s -> s["weight"].int() } }
            val (kind, win) = when {
                reels.distinct().size == 1 -> "jackpot" to bet * symbols[reels[0]]["mult"].int()
                reels.distinct().size == 2 -> "pair" to bet
                else -> "lose" to 0
            }
            w["coins"] = w["coins"].int() + win
            obj("reels" to reels, "win" to win, "kind" to kind, "coins" to w["coins"])
        }
        route("POST", "/masters/game/wheel") { r ->
            val w = spend(r, g.obj("prices")["wheel"].int())
            val sectors = g.objs("wheel")
            val i = weighted(sectors) { it["weight"].int() }
            w["coins"] = w["coins"].int() + sectors[i]["prize"].int()
            obj("sector" to i, "prize" to sectors[i]["prize"], "coins" to w["coins"])
        }
        route("POST", "/masters/game/scratch/buy") { r ->
            if ((wallet(r.meKey)["scratch"] as Obj?)?.get("left")?.int()?.let { it > 0 } == true) bad("Сначала откройте двери текущего билета")
            val w = spend(r, g.obj("prices")["scratch"].int())
            val values = g.list("scratch_values").map { it.int() }
            val doors = List(9) { values[b.random.nextInt(values.size)] }
            w["scratch"] = obj("id" to b.nextId(), "opened" to linkedMapOf<String, Any?>(), "left" to 3, "doors" to doors)
            obj("ticket" to w.obj("scratch")["id"], "doors" to 9, "left" to 3, "coins" to w["coins"])
        }
        route("POST", "/masters/game/scratch/open") { r ->
            val w = wallet(r.meKey)
            val t = w["scratch"] as Obj? ?: bad("Нет билета")
            val door = r.json["door"]?.int() ?: bad("Нет двери")
            if (door !in 0..8 || door.toString() in t.obj("opened")) bad("Эта дверь недоступна")
            if (t["left"].int() <= 0) bad("Билет уже сыгран")
            val value = t.list("doors")[door].int()
            t.obj("opened")[door.toString()] = value
            t["left"] = t["left"].int() - 1
            w["coins"] = w["coins"].int() + value
            val done = t["left"].int() == 0
            val all = if (done) t.list("doors").withIndex().associate { it.index.toString() to it.value } else null
            val win = t.obj("opened").values.sumOf { it.int() }
            obj("door" to door, "option" to value, "multiplier" to value, "value" to value, "left" to t["left"], "coins" to w["coins"],
                "all" to all, "done" to done, "win" to if (done) win else 0)
        }
        route("POST", "/masters/game/shop/{id}") { r ->
            val id = r.param(0)
            val price = g.obj("prices").obj("shop")[id.toString()]?.int() ?: notFound()
            if (id in wallet(r.meKey).list("bought")) bad("Уже куплено")
            val w = spend(r, price)
            w.list("bought") += id
            obj("coins" to w["coins"], "bought" to w["bought"])
        }
        route("POST", "/masters/game/star") { r ->
            val cfg = g.obj("stars")
            val w = wallet(r.meKey)
            if (walletJson(r).obj("stars")["active"].int() >= cfg["max"].int()) bad("Все звёзды уже активны")
            spend(r, cfg["price"].int())
            w.list("stars") += Dates.resolve("@at+${cfg["days"]}d")
            walletJson(r)
        }
        route("POST", "/masters/game/buy") { r ->
            val pack = g.objs("packs").firstOrNull { it["id"] == r.json["pack"]?.int() } ?: notFound()
            val p = master(r).obj("profile")
            val balance = p["balance"].dbl() ?: 0.0
            val price = pack["price"].dbl() ?: 0.0
            if (balance < price) bad("Недостаточно средств на балансе")
            p["balance"] = "%.2f".format(java.util.Locale.US, balance - price)
            wallet(r.meKey)["coins"] = wallet(r.meKey)["coins"].int() + pack["coins"].int()
            walletJson(r)
        }
    }

    // ───── stories (HQ channels) ─────

    private fun stories() {
        fun story(r: Req) = db.objs("stories").firstOrNull { it["id"] == r.param(0) } ?: notFound()
        fun mine(r: Req, s: Obj) = state("story_state", r.meKey).obj(s["id"].toString())
        fun json(r: Req, s: Obj) = s + mine(r, s).let { st ->
            obj("seen" to (st["seen"] == true), "claimed" to (st["claimed"] == true), "reaction" to (st["reaction"] ?: ""),
                "views" to db.obj("story_state").values.count { it.obj()[s["id"].toString()]?.obj()?.get("seen") == true })
        }
        route("GET", "/masters/stories/feed/") { r ->
            val titles = db.obj("story_channels")
            obj("channels" to db.objs("stories").groupBy { it["channel"].toString() }.map { (ch, list) ->
                val items = list.map { json(r, it) }
                obj("channel" to ch, "title" to titles[ch], "has_unseen" to items.any { it["seen"] != true }, "stories" to items)
            })
        }
        route("POST", "/masters/stories/{id}/seen/") { r -> mine(r, story(r))["seen"] = true; ok() }
        route("POST", "/masters/stories/{id}/claim/") { r ->
            val s = story(r); val st = mine(r, s)
            if ((s["reward"] ?: 0).int() <= 0) bad("В этой истории нет награды")
            if (st["claimed"] == true) bad("Награда уже получена")
            st["claimed"] = true
            val w = wallet(r.meKey)
            w["coins"] = w["coins"].int() + s["reward"].int()
            obj("reward" to s["reward"], "coins" to w["coins"])
        }
        route("POST", "/masters/stories/{id}/react/") { r ->
            val st = mine(r, story(r))
            st["reaction"] = r.field("emoji")?.takeIf { it != st["reaction"] } ?: ""
            obj("reaction" to st["reaction"])
        }
        route("POST", "/masters/stories/{id}/reply/") { r ->
            val s = story(r)
            val text = r.field("text")?.trim().orEmpty().ifEmpty { bad("Пустой ответ") }
            dispatchRoom()?.let { postMessage(it, r.me, "Ответ на историю «${s["title"]}»: $text") }
            ok()
        }
    }

    // ───── mood stories ─────

    private fun mood() {
        fun live() = db.objs("mood").filter { OffsetDateTime.parse(it["expires_at"].toString()) > OffsetDateTime.now() }
        fun story(r: Req) = live().firstOrNull { it["id"] == r.param(0) } ?: notFound()
        fun json(s: Obj, viewer: String): Obj {
            val viewers = s.obj("viewers")
            val mine = s["author"] == viewer
            return obj("id" to s["id"], "kind" to s["kind"], "url" to s["url"], "caption" to s["caption"], "background" to s["background"],
                "duration" to s["duration"], "created_at" to s["created_at"], "expires_at" to s["expires_at"],
                "seen" to (viewer in viewers), "reaction" to (viewers[viewer]?.obj()?.get("reaction") ?: ""), "mine" to mine,
                "views" to if (mine) viewers.size else null,
                "reactions" to if (mine) viewers.values.mapNotNull { it.obj()["reaction"]?.toString()?.takeIf { e -> e.isNotEmpty() } }.groupingBy { it }.eachCount() else null)
        }
        route("GET", "/mood/feed") { r ->
            val me = r.me
            val blocked = me.obj("mood_block")
            obj("me" to obj("type" to me["type"], "id" to me["id"], "is_root" to (me["type"] == "ROOT"), "is_staff" to (me["type"] != "MASTER"),
                "can_post" to (blocked["forever"] != true && (blocked["until"] == null || OffsetDateTime.parse(blocked["until"].toString()) < OffsetDateTime.now())),
                "blocked_until" to blocked["until"], "blocked_forever" to (blocked["forever"] == true)),
                "authors" to live().groupBy { it["author"].toString() }.mapNotNull { (key, list) ->
                    val u = b.user(key) ?: return@mapNotNull null
                    val items = list.sortedBy { it["created_at"].toString() }.map { json(it, r.meKey) }
                    obj("type" to u["type"], "id" to u["id"], "name" to (if (u["type"] == "MASTER") "${city(u)["name"]} ${u["name"]} ${u["last_name"]}" else "${u["name"]} ${u["last_name"]}"),
                        "city" to if (u["type"] == "MASTER") city(u)["name"] else "", "avatar" to u["avatar_url"], "mine" to (key == r.meKey),
                        "has_unseen" to items.any { it["seen"] != true && it["mine"] != true }, "last_at" to items.last()["created_at"], "stories" to items)
                }.sortedWith(compareBy<Obj>({ it["mine"] != true }, { it["has_unseen"] != true }).thenByDescending { it["last_at"].toString() }))
        }
        route("POST", "/mood/stories") { r ->
            val (fields, files) = r.form
            val kind = fields["kind"] ?: bad("Нет kind")
            if (kind !in setOf("photo", "video", "text")) bad("Неизвестный вид истории")
            val file = files.firstOrNull { it.field == "file" }
            if (kind != "text" && file == null) bad("Нет файла")
            if (kind == "text" && fields["caption"].isNullOrBlank()) bad("Пустая история")
            val s = obj("id" to b.nextId(), "author" to r.meKey, "kind" to kind, "caption" to (fields["caption"] ?: ""),
                "background" to (fields["background"] ?: ""), "duration" to fields["duration"].dbl(),
                "url" to file?.let { b.saveMedia("mood", it.filename, it.mime, it.data) },
                "created_at" to Dates.now(), "expires_at" to Dates.resolve("@at+24h"), "viewers" to linkedMapOf<String, Any?>())
            db.objs("mood") += s
            json(s, r.meKey)
        }
        route("POST", "/mood/stories/{id}/seen") { r ->
            val s = story(r)
            if (s["author"] != r.meKey) s.obj("viewers").getOrPut(r.meKey) { obj("seen_at" to Dates.now(), "reaction" to "") }
            ok()
        }
        route("POST", "/mood/stories/{id}/react") { r ->
            val s = story(r)
            if (s["author"] == r.meKey) bad("Нельзя реагировать на свою историю")
            val v = s.obj("viewers").getOrPut(r.meKey) { obj("seen_at" to Dates.now(), "reaction" to "") }.obj()
            v["reaction"] = r.field("emoji")?.takeIf { it != v["reaction"] } ?: ""
            obj("reaction" to v["reaction"])
        }
        route("DELETE", "/mood/stories/{id}") { r ->
            val s = story(r)
            if (s["author"] != r.meKey && r.me["type"] != "ROOT") throw HttpError(403, "Можно удалить только свою историю")
            db.objs("mood").remove(s)
            ok()
        }
        route("GET", "/mood/stories/{id}/viewers") { r ->
            val s = story(r)
            if (s["author"] != r.meKey && r.me["type"] != "ROOT") throw HttpError(403, "Только автор видит просмотры")
            val v = s.obj("viewers")
            obj("count" to v.size, "viewers" to v.map { (k, x) ->
                val u = b.user(k)
                obj("name" to u?.let { "${it["name"]} ${it["last_name"]}" }.orEmpty(), "type" to u?.get("type"),
                    "reaction" to x.obj()["reaction"], "seen_at" to x.obj()["seen_at"])
            })
        }
    }

    // ───── learning ─────

    private fun learn() {
        val cfg = db.obj("learn")
        fun progress(r: Req, id: Any?) = state("learn_progress", r.meKey).obj(id.toString())
        fun enrollment(r: Req) = cfg.obj("enrollments").obj(r.meKey)
        fun lessons(course: Obj) = course.objs("modules").flatMap { it.objs("lessons") }
        fun done(r: Req, l: Obj): Boolean {
            val p = progress(r, l["id"])
            return p["watched"] == true && (l.list("quiz").isEmpty() || p["quiz_passed"] == true) &&
                (l["task"] == null || p["hw"] == "passed")
        }
        /** null when open, else why it is locked. */
        fun lockOf(r: Req, course: Obj, l: Obj): String? {
            if (course["slug"] !in enrollment(r).list("courses")) return "attestation"
            val all = lessons(course)
            val prev = all.getOrNull(all.indexOf(l) - 1) ?: return null
            val p = progress(r, prev["id"])
            return when {
                prev["task"] != null && p["hw"] != "passed" -> "homework"
                !done(r, prev) -> "schedule"
                else -> null
            }
        }
        fun hw(r: Req, l: Obj) = if (l["task"] == null) null else progress(r, l["id"]).let { p ->
            obj("state" to (p["hw"] ?: "todo"), "passed" to (p["hw"] == "passed"))
        }
        fun find(r: Req): Pair<Obj, Obj> {
            for (c in cfg.objs("courses")) lessons(c).firstOrNull { it["id"] == r.param(0) }?.let { return c to it }
            notFound()
        }
        fun open(r: Req): Obj = find(r).let { (c, l) -> if (lockOf(r, c, l) != null) throw HttpError(403, "Урок пока закрыт") else l }

        route("GET", "/masters/learn/") { r ->
            val e = enrollment(r)
            obj("status" to (e["status"] ?: "none"), "request" to e["request"],
                "courses" to cfg.objs("courses").map { obj("slug" to it["slug"], "title" to it["title"]) })
        }
        route("POST", "/masters/learn/") { r ->
            val slugs = (r.json["courses"] as List<*>? ?: emptyList<Any>()).map { it.toString() }
            if (slugs.isEmpty() || slugs.any { s -> cfg.objs("courses").none { it["slug"] == s } }) bad("Выберите курсы")
            if (enrollment(r).obj("request")["status"] == "PENDING") bad("Заявка уже на рассмотрении")
            enrollment(r)["request"] = obj("status" to "PENDING", "courses" to slugs, "level" to r.json["level"], "created_at" to Dates.now())
            if (enrollment(r)["status"] == null) enrollment(r)["status"] = "requested"
            ok()
        }
        route("GET", "/masters/learn/program") { r ->
            obj("courses" to cfg.objs("courses").filter { it["slug"] in enrollment(r).list("courses") }.map { c ->
                val all = lessons(c)
                val watched = all.count { progress(r, it["id"])["watched"] == true }
                obj("slug" to c["slug"], "title" to c["title"], "total" to all.size, "watched" to watched,
                    "percent" to if (all.isEmpty()) 0 else watched * 100 / all.size,
                    "nextLessonId" to all.firstOrNull { lockOf(r, c, it) == null && !done(r, it) }?.get("id"),
                    "modules" to c.objs("modules").map { m ->
                        obj("id" to m["id"], "title" to m["title"], "lessons" to m.objs("lessons").map { l ->
                            val p = progress(r, l["id"]); val lock = lockOf(r, c, l)
                            obj("id" to l["id"], "title" to l["title"], "locked" to (lock != null), "lockReason" to lock,
                                "watched" to (p["watched"] == true), "hasVideo" to (l["video"] != null), "hasQuiz" to l.list("quiz").isNotEmpty(),
                                "quizPassed" to (p["quiz_passed"] == true), "hasHomework" to (l["task"] != null), "homework" to hw(r, l))
                        })
                    })
            })
        }
        route("GET", "/masters/learn/lesson/{id}") { r ->
            val l = open(r); val p = progress(r, l["id"])
            obj("id" to l["id"], "title" to l["title"], "summary" to l["summary"], "video" to l["video"], "watched" to (p["watched"] == true),
                "task" to l["task"], "homework" to hw(r, l), "quiz" to l.objs("quiz").map { it - "answer" },
                "quizPassPct" to l["pass_pct"], "quizPassed" to (p["quiz_passed"] == true))
        }
        route("POST", "/masters/learn/lesson/{id}/watched") { r -> progress(r, open(r)["id"])["watched"] = true; ok() }
        route("POST", "/masters/learn/lesson/{id}/quiz") { r ->
            val l = open(r)
            val quiz = l.objs("quiz")
            if (quiz.isEmpty()) bad("В уроке нет теста")
            val answers = (r.json["answers"] as List<*>? ?: emptyList<Any>()).map { it.int() }
            val wrong = quiz.indices.filter { answers.getOrNull(it) != quiz[it]["answer"].int() }
            val percent = (quiz.size - wrong.size) * 100 / quiz.size
            val passPct = l["pass_pct"]?.int() ?: 80
            if (percent >= passPct) progress(r, l["id"])["quiz_passed"] = true
            obj("correct" to quiz.size - wrong.size, "total" to quiz.size, "percent" to percent, "passed" to (percent >= passPct),
                "passPct" to passPct, "wrong" to wrong)
        }
        route("POST", "/masters/learn/lesson/{id}/homework") { r ->
            val l = open(r)
            if (l["task"] == null) bad("В уроке нет домашнего задания")
            val (fields, files) = r.form
            val text = fields["text"]?.trim().orEmpty()
            if (text.isEmpty() && files.isEmpty()) bad("Добавьте ответ или фото")
            val p = progress(r, l["id"])
            p["hw_files"] = files.map { b.saveMedia("homework", it.filename, it.mime, it.data) }
            p["hw_text"] = text
            // Review rule of the stub's curator: a worked answer (40+ characters or a photo) passes.
            p["hw"] = if (text.length >= 40 || files.isNotEmpty()) "passed" else "rework"
            obj("state" to p["hw"])
        }
    }

    // ───── calls (REST side; signalling is in StubSockets) ─────

    private fun calls() {
        route("GET", "/calls/turn-credentials/") { r ->
            obj("username" to "${System.currentTimeMillis() / 1000 + 3600}:${r.meKey}", "password" to java.util.UUID.randomUUID().toString().take(16),
                "ttl" to 3600, "urls" to listOf("stun:127.0.0.1:3478"), "record_ios" to false)
        }
        route("GET", "/calls/history") { r ->
            db.objs("calls").filter { it["caller"] == r.meKey || it["callee"] == r.meKey }.sortedByDescending { it["started_at"].toString() }.map { c ->
                val out = c["caller"] == r.meKey
                val peer = b.user((if (out) c["callee"] else c["caller"]).toString())
                obj("id" to c["id"], "status" to c["status"], "direction" to if (out) "OUT" else "IN", "peer_type" to peer?.get("type"),
                    "peer_id" to peer?.get("id"), "peer_name" to peer?.let { "${it["name"]} ${it["last_name"]}" }, "started_at" to c["started_at"],
                    "duration" to (c["duration"] ?: 0))
            }
        }
        route("POST", "/calls/{s}/decline") { r ->
            val c = db.objs("calls").firstOrNull { it["call_id"].toString().equals(r.params[0], true) && it["callee"] == r.meKey } ?: notFound()
            b.sockets.endCall(c, r.meKey, "REJECTED")
            ok()
        }
        route("POST", "/calls/{s}/recording") { r ->
            val c = db.objs("calls").firstOrNull { it["call_id"].toString().equals(r.params[0], true) && (it["caller"] == r.meKey || it["callee"] == r.meKey) } ?: notFound()
            val f = r.form.second.firstOrNull() ?: Upload("file", "call.m4a", r.raw.getHeader("Content-Type") ?: "audio/mp4", r.rawBytes)
            c.list("recordings") += b.saveMedia("calls", f.filename, f.mime, f.data)
            ok()
        }
    }

    // ───── onboarding (OnboardApi: <origin>/api/onboard/app/…, its own bearer token) ─────

    /** Last e-mail / signing codes sent, by address; a test reads them here (the stub prints them too). */
    val sentCodes = HashMap<String, String>()

    private fun onboarding() {
        val apps = db.obj("onboarding")
        fun code(to: String) = (100000 + b.random.nextInt(900000)).toString().also { sentCodes[to] = it; println("[stub] code for $to: $it") }
        fun app(r: Req): Obj = apps[r.raw.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()]?.obj()
            ?: throw HttpError(401, "Сессия онбординга не найдена")
        fun out(a: Obj): Obj {
            val st = a.obj("state")
            // The stub's reviewer approves a signed application when its status is next read.
            if (st["status"] == "review") {
                val password = java.util.UUID.randomUUID().toString().take(10)
                val id = b.nextId()
                b.db.objs("users") += obj("id" to id, "type" to "MASTER", "email" to st["email"], "password" to password,
                    "name" to st["fullName"].toString().substringBefore(' '), "last_name" to st["fullName"].toString().substringAfter(' ', ""),
                    "nickname" to "master$id", "phone" to st["phone"], "city" to st["cityId"], "profile" to obj("balance" to "0", "current_percent" to 30))
                st["status"] = "approved"; st["credentials"] = obj("login" to st["email"], "password" to password)
            }
            st["status"] = when {
                st["status"] == "approved" || st["signedAt"] != null -> st["status"]
                st["emailVerified"] != true -> "form"
                st["pdDone"] == true && st["videoDone"] == true && st["selfDone"] == true -> "sign"
                else -> "docs"
            }
            return st
        }
        fun form(st: Obj, r: Req) {
            val city = db.objs("cities").firstOrNull { it["id"] == r.json["cityId"]?.int() } ?: bad("Выберите город")
            if (r.field("fullName").isNullOrBlank()) bad("Укажите имя и фамилию")
            if (r.field("phone").orEmpty().count { it.isDigit() } < 10) bad("Укажите телефон")
            st += obj("fullName" to r.field("fullName")!!.trim(), "phone" to r.field("phone"), "cityId" to city["id"], "cityName" to city["name"],
                "country" to city["country"], "specialization" to r.field("specialization"), "learnLevel" to (r.field("learnLevel") ?: "experienced"),
                "learnCourses" to (r.json["learnCourses"] ?: mutableListOf<Any?>()))
        }
        fun start(st: Obj): Obj {
            val token = "ob-" + java.util.UUID.randomUUID()
            apps[token] = obj("state" to st)
            return obj("token" to token, "state" to out(apps[token].obj()))
        }
        route("GET", "/onboard/app/meta", auth = false) {
            obj("open" to true, "cities" to db.objs("cities").map { obj("id" to it["id"], "name" to it["name"], "country" to it["country"]) },
                "specializations" to db.list("specializations"),
                "courses" to db.obj("learn").objs("courses").map { obj("slug" to it["slug"], "title" to it["title"]) })
        }
        route("POST", "/onboard/app/start", auth = false) { r -> start(obj("status" to "form").also { form(it, r) }) }
        route("GET", "/onboard/app/state", auth = false) { r -> out(app(r)) }
        route("POST", "/onboard/app/form", auth = false) { r -> app(r).let { form(it.obj("state"), r); out(it) } }
        route("POST", "/onboard/app/email", auth = false) { r ->
            val a = app(r); val email = r.field("email")?.trim().orEmpty()
            if (!Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(email)) bad("Введите корректный email")
            if (b.users().any { it["email"].toString().equals(email, true) }) bad("Этот email уже зарегистрирован")
            a.obj("state") += obj("email" to email, "emailVerified" to false, "codeSentAt" to Dates.now())
            a["email_code"] = code(email)
            out(a)
        }
        route("POST", "/onboard/app/email/verify", auth = false) { r ->
            val a = app(r)
            if (a["email_code"] == null || r.field("code")?.trim() != a["email_code"]) bad("Неверный код")
            a.obj("state")["emailVerified"] = true
            out(a)
        }
        route("POST", "/onboard/app/pd", auth = false) { r ->
            val a = app(r)
            if (r.json["consent"] != true) bad("Нужно согласие на обработку персональных данных")
            val pd = obj(*listOf("birth", "taxId", "docNumber", "docIssued", "address").map { it to (r.field(it)?.trim() ?: "") }.toTypedArray())
            if (pd.values.any { it.toString().isEmpty() }) bad("Заполните все поля")
            a.obj("state") += obj("pd" to pd, "pdDone" to true)
            out(a)
        }
        route("POST", "/onboard/app/video", auth = false) { r ->
            val a = app(r)
            if ((r.raw.getHeader("x-duration")?.toIntOrNull() ?: 0) < 3) bad("Видео слишком короткое")
            if (r.rawBytes.isEmpty()) bad("Пустое видео")
            a["video"] = b.saveMedia("onboarding", "video.mp4", "video/mp4", r.rawBytes); a.obj("state")["videoDone"] = true
            out(a)
        }
        route("POST", "/onboard/app/self", auth = false) { r ->
            val a = app(r)
            if (r.rawBytes.isEmpty()) bad("Пустое фото")
            a["self"] = b.saveMedia("onboarding", "self.jpg", "image/jpeg", r.rawBytes); a.obj("state")["selfDone"] = true
            out(a)
        }
        route("GET", "/onboard/app/offer", auth = false) { r ->
            val st = out(app(r))
            if (st["status"] != "sign") throw HttpError(409, "Сначала загрузите документы")
            st["contractNo"] = st["contractNo"] ?: "M-${Dates.today().year}-${b.nextId()}"
            obj("contractNo" to st["contractNo"], "title" to "Договор с мастером", "version" to "2.1",
                "text" to "Договор № ${st["contractNo"]} между сервисом и мастером ${st["fullName"]}. Мастер выполняет заказы, полученные через приложение, и оплачивает комиссию в срок.")
        }
        route("POST", "/onboard/app/sign/code", auth = false) { r ->
            val a = app(r)
            if (out(a)["status"] != "sign") throw HttpError(409, "Договор ещё не готов к подписи")
            a["sign_code"] = code(a.obj("state")["phone"].toString()); a.obj("state")["codeSentAt"] = Dates.now()
            out(a)
        }
        route("POST", "/onboard/app/sign", auth = false) { r ->
            val a = app(r)
            if (a["sign_code"] == null || r.field("code")?.trim() != a["sign_code"]) bad("Неверный код")
            a.obj("state") += obj("signedAt" to Dates.now(), "status" to "review")
            LinkedHashMap(a.obj("state"))   // shown as "review"; approved when the state is next read
        }
        route("POST", "/onboard/app/restart", auth = false) { r ->
            val old = app(r)
            apps.values.remove(old)
            val st = old.obj("state").filterKeys { it !in setOf("signedAt", "contractNo", "credentials", "codeSentAt", "status") }.toMutableMap()
            start(st)
        }
    }
}
