/*
 * STAND-IN — part of the NetDate server stand-in (see NetDateStandIn.kt), for tests and the start.
 * Not the real server. This file answers the API under `<base>/api.php/…` from [NetDateState]:
 * every endpoint the app's NetDateApiClient calls (see shared notes hosts.md §1.4).
 */
package de.valrenia.stubs.netdate

import java.net.URLDecoder
import java.net.URLEncoder
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers JSON API calls against a shared NetDateState. ApiRequest carries the method, route,
 * query, headers looked up case-insensitively and a lazily parsed JSON body, and ApiResponse
 * builds replies, with errors carrying a "detail" field. NetDateApi.handle runs each call under a
 * lock on the state: it first consumes any injected failure whose route prefix matches, then
 * splits the route into segments. The three login routes need no token. Every other route needs a
 * Bearer token for an unexpired session whose user, if any, is active, and guest sessions reach
 * only a few routes. Handlers read and change the state's lists, and any ApiError becomes an error
 * response.
 */
class ApiRequest(
    val method: String,
    /** Pfad hinter `/api.php`, z. B. `/auth/login`. */
    val route: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

    val contentType: String get() = header("Content-Type").orEmpty()

    val json: JSONObject by lazy {
        val text = String(body, Charsets.UTF_8).trim()
        if (text.isEmpty()) JSONObject() else try {
            JSONObject(text)
        } catch (_: Exception) {
            throw ApiError(400, "Ungültiges JSON im Anfrage-Body")
        }
    }

    companion object {
        fun parseQuery(raw: String?): Map<String, String> {
            if (raw.isNullOrEmpty()) return emptyMap()
            return raw.split('&').filter { it.isNotEmpty() }.associate { kv ->
                val k = kv.substringBefore('=')
                val v = if (kv.contains('=')) kv.substringAfter('=') else ""
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
        }
    }
}

class ApiResponse(
    val code: Int,
    val body: ByteArray,
    val contentType: String = "application/json; charset=utf-8",
    val headers: MutableMap<String, String> = mutableMapOf(),
) {
    companion object {
        fun json(code: Int, value: Any): ApiResponse = ApiResponse(code, value.toString().toByteArray(Charsets.UTF_8))
        fun ok(value: Any): ApiResponse = json(200, value)
        fun error(code: Int, detail: String, extra: JSONObject? = null): ApiResponse {
            val o = extra?.copy() ?: JSONObject()
            o.put("detail", detail)
            return json(code, o)
        }
    }
}

/** Die API des Stand-ins. Alle Aufrufe laufen unter dem Lock des [state]. */
class NetDateApi(private val state: NetDateState) {

    private class Ctx(val req: ApiRequest, val session: NetDateSession, val user: NetDateUser?) {
        val userOrThrow: NetDateUser get() = user ?: throw ApiError(403, "Nur Wochenplanung freigegeben")
        val byName: String get() = user?.let { it.fullName.ifBlank { it.username } } ?: "Gast"
    }

    fun handle(req: ApiRequest): ApiResponse = synchronized(state) {
        try {
            state.injectedFailures.firstOrNull { it.times > 0 && req.route.startsWith(it.routePrefix) }?.let { f ->
                f.times--
                return@synchronized ApiResponse.error(f.code, f.detail)
            }
            route(req)
        } catch (e: ApiError) {
            ApiResponse.error(e.code, e.detail, e.extra)
        }
    }

    private val seg = Regex("/+")

    private fun route(req: ApiRequest): ApiResponse {
        val p = req.route.trim('/').split(seg).filter { it.isNotEmpty() }
        val m = req.method.uppercase()
        // Anmeldung ohne Token
        when {
            p == listOf("auth", "login") -> return post(m) { login(req) }
            p == listOf("auth", "2fa", "verify") -> return post(m) { verify2fa(req) }
            p == listOf("auth", "wochenplanung-login") -> return post(m) { loginGuest(req) }
        }
        val ctx = authenticate(req)
        val resp = routeAuthed(ctx, p, m)
        if (state.renewTokenOnNextRequest) {
            state.renewTokenOnNextRequest = false
            val fresh = NetDateSession(state.newToken(), ctx.session.userId, ctx.session.guestEmployeeId,
                ctx.session.deviceInstallId, ctx.session.deviceName, System.currentTimeMillis() + state.tokenTtlMinutes * 60_000)
            state.sessions.add(fresh)
            resp.headers["X-Access-Token"] = fresh.token
        }
        return resp
    }

    private fun routeAuthed(c: Ctx, p: List<String>, m: String): ApiResponse {
        val id = { i: Int -> p.getOrNull(i)?.toIntOrNull() ?: throw ApiError(404, "Unbekannte Id: ${p.getOrNull(i)}") }
        // Gäste (Wochenplanung) dürfen nur ihr Profil, Abmelden und die Wochenplanung lesen.
        if (c.session.isGuest) {
            val allowed = p == listOf("auth", "me") || p == listOf("auth", "logout") ||
                ((p.firstOrNull() == "wochenplanung" || p == listOf("absences", "mine")) && m == "GET")
            if (!allowed) throw ApiError(403, "Nur Wochenplanung freigegeben")
        }
        return when (p.firstOrNull()) {
            "auth" -> when (p.getOrNull(1)) {
                "me" -> get(m) { ApiResponse.ok(state.meJson(c.session)) }
                "logout" -> post(m) { logout(c) }
                "change-password" -> post(m) { changePassword(c) }
                else -> notFound(c.req)
            }
            "app" -> when (p.getOrNull(1)) {
                "cloud-config" -> get(m) { cloudConfig(c) }
                "cloud-upload" -> post(m) { cloudUpload(c) }
                "sync-report" -> post(m) { syncReport(c) }
                "fcm-token" -> post(m) { fcmToken(c) }
                else -> notFound(c.req)
            }
            "projects" -> get(m) { projects() }
            "caller-id" -> if (p.getOrNull(1) == "entries") get(m) { callerEntries(c) } else notFound(c.req)
            "user" -> if (p.getOrNull(1) == "today-appointments") get(m) { todayAppointments(c) } else notFound(c.req)
            "my-appointments" -> get(m) { myAppointments(c) }
            "absences" -> if (p.getOrNull(1) == "mine") get(m) { myAbsences(c) } else notFound(c.req)
            "holidays" -> get(m) { holidays(c) }
            "company-events" -> get(m) { companyEvents(c) }
            "teams-live" -> get(m) { teamsLive(c) }
            "messages" -> when {
                p.size == 1 -> get(m) { messages(c) }
                p[1] == "unread-count" -> get(m) { ApiResponse.ok(jsonOf("unread_count" to unreadCount(c.userOrThrow))) }
                p[1] == "read-all" -> post(m) { readAll(c) }
                p.size == 3 && p[2] == "read" -> post(m) { markRead(c, id(1), true) }
                p.size == 3 && p[2] == "unread" -> post(m) { markRead(c, id(1), false) }
                p.size == 3 && p[2] == "answer-km" -> post(m) { answerKm(c, id(1)) }
                else -> notFound(c.req)
            }
            "wochenplanung" -> routeWochenplanung(c, p, m, id)
            "inventory" -> routeInventory(c, p, m, id)
            else -> notFound(c.req)
        }
    }

    private fun routeWochenplanung(c: Ctx, p: List<String>, m: String, id: (Int) -> Int): ApiResponse = when (p.getOrNull(1)) {
        "latest-published" -> get(m) { latestPublished() }
        "weeks" -> if (p.size == 4) get(m) { weekBoard(c, id(2), id(3)) } else notFound(c.req)
        "mine" -> get(m) { wpMine(c) }
        "my-vehicle" -> get(m) { myVehicle(c) }
        "my-equipment" -> get(m) { myEquipment(c) }
        "vehicle-reminders" -> get(m) { vehicleReminders() }
        "employees" -> get(m) { wpEmployees(c) }
        "vehicles" -> when {
            p.size == 2 && m == "GET" -> vehicles(c)
            p.size == 2 && m == "POST" -> saveVehicle(c, null)
            p.size == 3 && m == "PUT" -> saveVehicle(c, id(2))
            p.size == 3 && m == "GET" -> ApiResponse.ok(state.vehicleJson(state.vehicle(id(2)) ?: throw ApiError(404, "Fahrzeug nicht gefunden")))
            p.size == 4 && p[3] == "odometer" -> post(m) { reportOdometer(c, id(2)) }
            p.size == 4 && p[3] == "request-odometer" -> post(m) { requestOdometer(c, id(2)) }
            p.size == 4 && p[3] == "history" -> get(m) { vehicleHistory(id(2)) }
            p.size == 4 && p[3] == "events" -> get(m) { vehicleEvents(id(2)) }
            p.size == 4 && p[3] == "usage" -> get(m) { vehicleUsage(id(2)) }
            p.size <= 4 -> throw ApiError(405, "Methode $m nicht erlaubt")
            else -> notFound(c.req)
        }
        else -> notFound(c.req)
    }

    private fun routeInventory(c: Ctx, p: List<String>, m: String, id: (Int) -> Int): ApiResponse = when (p.getOrNull(1)) {
        "assignees" -> get(m) { assignees() }
        "lookup" -> get(m) { lookup(c) }
        "search" -> get(m) { search(c) }
        "quick-create" -> post(m) { quickCreate(c) }
        "checkout" -> post(m) { checkout(c) }
        "checkin" -> post(m) { checkin(c) }
        "mine" -> get(m) { inventoryMine(c) }
        "next-number" -> get(m) { nextNumber(c) }
        "categories" -> get(m) { ApiResponse.ok(jsonOf("items" to jsonArrayOf(state.categories.sortedBy { it.optInt("sort_order") }))) }
        "custody" -> get(m) { custody(c) }
        "equipment" -> when {
            p.size == 3 && m == "PUT" -> updateEquipment(c, id(2))
            p.size == 3 && m == "GET" -> ApiResponse.ok(jsonOf("equipment" to state.equipmentJson(equipment(id(2)))))
            p.size == 4 && p[3] == "movements" -> get(m) { movements(id(2)) }
            p.size == 4 && p[3] == "photo" && m == "POST" -> uploadPhoto(c, id(2))
            p.size == 4 && p[3] == "photo" && m == "DELETE" -> deletePhoto(c, id(2))
            p.size <= 4 -> throw ApiError(405, "Methode $m nicht erlaubt")
            else -> notFound(c.req)
        }
        "inventur" -> routeInventur(c, p, m, id)
        else -> notFound(c.req)
    }

    private fun routeInventur(c: Ctx, p: List<String>, m: String, id: (Int) -> Int): ApiResponse {
        requireManager(c)
        return when {
            p.size == 2 && m == "GET" -> ApiResponse.ok(jsonOf("items" to jsonArrayOf(
                state.inventurSessions.sortedByDescending { it.inventurDate + it.createdAt }.map { state.inventurSummaryJson(it) })))
            p.size == 2 && m == "POST" -> createInventur(c)
            p.size == 3 && p[2] == "holders" -> get(m) { inventurHolders(c) }
            p.size == 3 && m == "GET" -> ApiResponse.ok(jsonOf("session" to state.inventurDetailJson(inventur(id(2)))))
            p.size == 3 && m == "PUT" -> inventurStatus(c, id(2))
            p.size == 3 && m == "DELETE" -> {
                state.inventurSessions.remove(inventur(id(2)))
                ApiResponse.ok(jsonOf("ok" to true))
            }
            p.size == 4 && p[3] == "lines" && m == "PUT" -> inventurLines(c, id(2))
            p.size == 4 && p[3] == "excel" -> get(m) { inventurExcel(id(2)) }
            p.size <= 4 -> throw ApiError(405, "Methode $m nicht erlaubt")
            else -> notFound(c.req)
        }
    }

    // ── Allgemeines ──────────────────────────────────────

    private inline fun get(m: String, block: () -> ApiResponse): ApiResponse =
        if (m == "GET") block() else throw ApiError(405, "Methode $m nicht erlaubt")

    private inline fun post(m: String, block: () -> ApiResponse): ApiResponse =
        if (m == "POST") block() else throw ApiError(405, "Methode $m nicht erlaubt")

    private fun notFound(req: ApiRequest): ApiResponse = ApiResponse.error(404, "Unbekannter Endpunkt: ${req.method} ${req.route}")

    private fun authenticate(req: ApiRequest): Ctx {
        val auth = req.header("Authorization").orEmpty().trim()
        val token = if (auth.startsWith("Bearer ", ignoreCase = true)) auth.substring(7).trim() else ""
        if (token.isEmpty()) throw ApiError(401, "Nicht angemeldet")
        val s = state.sessionFor(token) ?: throw ApiError(401, "Sitzung abgelaufen – bitte neu anmelden")
        if (s.expiresAtMs < System.currentTimeMillis()) throw ApiError(401, "Sitzung abgelaufen – bitte neu anmelden")
        val u = s.userId?.let { state.user(it) }
        if (s.userId != null && (u == null || !u.active)) throw ApiError(401, "Sitzung abgelaufen – bitte neu anmelden")
        return Ctx(req, s, u)
    }

    private fun requireOffice(c: Ctx): NetDateUser {
        val u = c.userOrThrow
        if (!u.isOffice) throw ApiError(403, "Keine Berechtigung (nur Büro/Admin)")
        return u
    }

    private fun requireManager(c: Ctx): NetDateUser {
        val u = c.userOrThrow
        if (!u.canManageInventory) throw ApiError(403, "Keine Berechtigung für die Inventarverwaltung")
        return u
    }

    private fun employeeOf(c: Ctx): NetDateEmployee? =
        state.employee(c.session.guestEmployeeId ?: c.user?.employeeId)

    private fun qDate(c: Ctx, key: String, default: LocalDate?): LocalDate? {
        val v = c.req.query[key]?.trim().orEmpty()
        if (v.isEmpty()) return default
        return try { LocalDate.parse(v.take(10)) } catch (_: Exception) { throw ApiError(400, "Ungültiges Datum in '$key': $v") }
    }

    private fun bodyInt(o: JSONObject, key: String): Int? = o.intOrNull(key)?.takeIf { it > 0 }

    // ── Anmeldung ────────────────────────────────────────

    private fun issueSession(userId: Int?, guestEmployeeId: Int?, deviceId: String?, deviceName: String?): NetDateSession {
        val s = NetDateSession(state.newToken(), userId, guestEmployeeId, deviceId, deviceName,
            System.currentTimeMillis() + state.tokenTtlMinutes * 60_000)
        state.sessions.add(s)
        return s
    }

    private fun checkSetupToken(raw: String?, u: NetDateUser): SetupToken? {
        val t = raw?.trim().orEmpty()
        if (t.isEmpty()) return null
        val st = state.setupTokens.firstOrNull { it.token == t }
        if (st == null || st.usedAt != null || st.expires.isBefore(state.today) || !st.username.equals(u.username, true)) {
            throw ApiError(400, "Einrichtung abgelaufen oder ungültig – bitte neuen Einrichtungs-QR anfordern")
        }
        return st
    }

    private fun loginSuccess(u: NetDateUser, deviceId: String?, deviceName: String?, setup: SetupToken?, client: String?, userAgent: String?): ApiResponse {
        if (setup != null) {
            setup.usedAt = state.nowTs()
            if (setup.requirePasswordChange) u.mustChangePassword = true
        }
        state.deviceLogins.add(DeviceLogin(u.username, client, deviceId, deviceName, userAgent, state.nowTs()))
        val s = issueSession(u.id, null, deviceId, deviceName)
        return ApiResponse.ok(jsonOf("access_token" to s.token, "token_type" to "bearer",
            "expires_in" to state.tokenTtlMinutes * 60, "user" to state.userJson(u),
            "must_change_password" to u.mustChangePassword))
    }

    private fun login(req: ApiRequest): ApiResponse {
        val b = req.json
        val username = b.optString("username", "").trim()
        val password = b.optString("password", "")
        if (username.isEmpty() || password.isEmpty()) throw ApiError(400, "Benutzername und Passwort angeben")
        val u = state.userByName(username)
        if (u == null || u.password != password) throw ApiError(401, "Benutzername oder Passwort falsch")
        if (!u.active) throw ApiError(403, "Zugang gesperrt – bitte an das Büro wenden")
        val setup = checkSetupToken(b.str("setup_token"), u)
        val deviceId = b.str("device_install_id")
        val deviceName = b.str("device_name")?.trim()
        if (u.twoFactorCode != null) {
            val pending = PendingTwoFactor(state.newToken(), u.id, System.currentTimeMillis() + state.pending2faMinutes * 60_000,
                deviceId, deviceName, setup?.token)
            state.pendingTwoFactor.add(pending)
            return ApiResponse.ok(jsonOf("requires_2fa_verify" to true, "pending_token" to pending.pendingToken,
                "username" to u.username, "detail" to "Bitte den 6-stelligen Code eingeben"))
        }
        return loginSuccess(u, deviceId, deviceName, setup, b.str("client"), req.header("User-Agent"))
    }

    private fun verify2fa(req: ApiRequest): ApiResponse {
        val b = req.json
        val pt = b.optString("pending_token", "").trim()
        val pending = state.pendingTwoFactor.firstOrNull { it.pendingToken == pt }
        if (pending == null || pending.expiresAtMs < System.currentTimeMillis()) {
            pending?.let { state.pendingTwoFactor.remove(it) }
            throw ApiError(401, "Anmeldung abgelaufen – bitte erneut anmelden")
        }
        val u = state.user(pending.userId) ?: throw ApiError(401, "Anmeldung abgelaufen – bitte erneut anmelden")
        val code = b.optString("code", "").trim()
        if (code != u.twoFactorCode) {
            pending.attempts++
            if (pending.attempts >= 5) {
                state.pendingTwoFactor.remove(pending)
                throw ApiError(429, "Zu viele Versuche – bitte erneut anmelden")
            }
            throw ApiError(401, if (!code.matches(Regex("\\d{6,8}"))) "Der Code muss aus 6 Ziffern bestehen" else "Code ungültig")
        }
        state.pendingTwoFactor.remove(pending)
        val setup = pending.setupToken?.let { t -> state.setupTokens.firstOrNull { it.token == t } }
        return loginSuccess(u, b.str("device_install_id") ?: pending.deviceInstallId,
            b.str("device_name")?.trim() ?: pending.deviceName, setup, b.str("client"), req.header("User-Agent"))
    }

    private fun loginGuest(req: ApiRequest): ApiResponse {
        val b = req.json
        val code = b.optString("short_code", "").trim()
        val pin = b.optString("pin", "").trim()
        if (code.isEmpty() || pin.isEmpty()) throw ApiError(400, "Kürzel und PIN angeben")
        val e = state.employees.firstOrNull { it.shortCode.equals(code, ignoreCase = true) }
        if (e == null || e.pin.isNullOrEmpty() || e.pin != pin) throw ApiError(401, "Kürzel oder PIN falsch")
        if (!e.active) throw ApiError(403, "Mitarbeiter ist nicht aktiv")
        val s = issueSession(null, e.id, null, null)
        return ApiResponse.ok(jsonOf("access_token" to s.token, "token_type" to "bearer", "username" to "wp:${e.shortCode}",
            "full_name" to e.name, "employee_id" to e.id, "wochenplanung_only" to true))
    }

    private fun logout(c: Ctx): ApiResponse {
        state.sessions.remove(c.session)
        return ApiResponse.ok(jsonOf("ok" to true))
    }

    private fun changePassword(c: Ctx): ApiResponse {
        val u = c.userOrThrow
        val b = c.req.json
        fun fail(detail: String): Nothing =
            throw ApiError(400, detail, jsonOf("success" to false, "error" to detail))
        val newPw = b.optString("new_password", "")
        val current = b.str("current_password")
        if (current == null) {
            if (!u.mustChangePassword) fail("Aktuelles Passwort fehlt")
        } else if (current != u.password) {
            fail("Aktuelles Passwort ist falsch")
        }
        if (newPw.length < 8) fail("Das neue Passwort muss mindestens 8 Zeichen lang sein")
        if (newPw == u.password) fail("Das neue Passwort muss sich vom alten unterscheiden")
        u.password = newPw
        u.mustChangePassword = false
        return ApiResponse.ok(jsonOf("success" to true, "detail" to "Passwort geändert", "token" to c.session.token))
    }

    // ── App ──────────────────────────────────────────────

    private fun cloudConfig(c: Ctx): ApiResponse {
        val u = c.userOrThrow
        return ApiResponse.ok(jsonOf("enabled" to u.cloudEnabled, "wifi_only" to u.cloudWifiOnly))
    }

    private fun cloudUpload(c: Ctx): ApiResponse {
        val u = c.userOrThrow
        if (!u.cloudEnabled) throw ApiError(403, "Doku-Cloud ist für dieses Konto nicht freigeschaltet")
        if (!c.req.contentType.startsWith("multipart/form-data", ignoreCase = true)) throw ApiError(400, "multipart/form-data erwartet")
        val parts = Multipart.parse(c.req.contentType, c.req.body)
        fun field(n: String) = parts.firstOrNull { it.name == n && it.fileName == null }?.text?.trim().orEmpty()
        val file = parts.firstOrNull { it.name == "file" } ?: throw ApiError(400, "Datei fehlt")
        val project = field("project")
        if (project.isEmpty()) throw ApiError(400, "Projekt fehlt")
        val fileName = file.fileName?.trim().orEmpty()
        if (fileName.isEmpty()) throw ApiError(400, "Dateiname fehlt")
        val up = CloudUpload(u.username, project, field("anschluss"), field("work_name"), fileName,
            file.contentType ?: "application/octet-stream", file.bytes, state.nowTs())
        state.cloudUploads.add(up)
        val path = listOf(project, up.anschluss, up.workName, fileName).filter { it.isNotEmpty() }.joinToString("/")
        return ApiResponse.ok(jsonOf("success" to true, "path" to path, "size" to file.bytes.size))
    }

    private fun syncReport(c: Ctx): ApiResponse {
        val b = c.req.json.copy()
        b.put("username", c.userOrThrow.username)
        b.put("received_at", state.nowTs())
        state.syncReports.add(b)
        return ApiResponse.ok(jsonOf("ok" to true))
    }

    private fun fcmToken(c: Ctx): ApiResponse {
        val t = c.req.json.optString("fcm_token", "").trim()
        if (t.isEmpty()) throw ApiError(400, "fcm_token fehlt")
        state.fcmTokens[c.userOrThrow.username] = t
        return ApiResponse.ok(jsonOf("ok" to true))
    }

    // ── Projekte, Anrufer-Kennung ────────────────────────

    private fun projects(): ApiResponse = ApiResponse.ok(jsonArrayOf(state.projects.map { p ->
        val o = p.copy()
        val dc = JSONObject()
        p.optJSONObject("we_ge_map")?.let { dc.put("we_ge_map", it) }
        p.optJSONArray("zusatz_order")?.let { dc.put("zusatz_order", it) }
        o.put("display_config", dc)
    }))

    private val phoneKeys = listOf("rufnummer", "telefon", "telefonnummer", "tel", "handy", "mobil", "phone")
    private val nameKeys = listOf("name", "ansprechpartner", "kontaktperson", "kundenname", "kunde", "person")

    private fun callerEntries(c: Ctx): ApiResponse {
        val raw = c.req.query["project_ids"].orEmpty()
        val ids = raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }.map {
            it.toIntOrNull() ?: throw ApiError(400, "Ungültige Projekt-Id: $it")
        }
        if (ids.isEmpty()) throw ApiError(400, "Keine Projekte gewählt")
        val entries = mutableListOf<JSONObject>()
        val seen = mutableSetOf<String>()
        fun add(o: JSONObject) {
            val key = o.optString("phone").filter { it.isDigit() } + "|" + o.opt("objectId")
            if (seen.add(key)) entries.add(o)
        }
        for (pid in ids) {
            val pname = state.project(pid)?.optString("name") ?: continue
            state.phoneEntries.filter { it.optInt("project_id") == pid }.forEach { e ->
                add(jsonOf("phone" to e.optString("phone"), "contactName" to e.optString("contactName"), "title" to e.optString("title"),
                    "project" to pname, "anschluss" to e.optString("anschluss"), "objectId" to e.intOrNull("objectId"), "projectId" to pid))
            }
            state.appointments.filter { it.optInt("project_id") == pid }.forEach { a ->
                val name = nameKeys.firstNotNullOfOrNull { a.str(it)?.trim()?.takeIf { s -> s.isNotEmpty() } } ?: ""
                val gebiet = a.optString("anschlussgebiet", "")
                val street = listOfNotNull(a.str("strasse"), a.str("hausnummer")).joinToString(" ")
                val title = listOf(gebiet, street).filter { it.isNotBlank() }.joinToString("-").ifBlank { a.optString("titel") }
                phoneKeys.mapNotNull { a.str(it)?.trim()?.takeIf { s -> s.isNotEmpty() } }.forEach { phone ->
                    add(jsonOf("phone" to phone, "contactName" to name, "title" to title, "project" to pname,
                        "anschluss" to gebiet, "objectId" to a.intOrNull("objekt_id"), "projectId" to pid))
                }
            }
        }
        val stats = jsonOf("entries" to entries.size, "projects" to jsonArrayOf(ids.mapNotNull { pid ->
            state.project(pid)?.let { jsonOf("id" to pid, "name" to it.optString("name"), "entries" to entries.count { e -> e.optInt("projectId") == pid }) }
        }))
        return ApiResponse.ok(jsonOf("entries" to jsonArrayOf(entries), "stats" to stats))
    }

    // ── Termine, Abwesenheiten, Feiertage, Ereignisse ────

    private fun todayAppointments(c: Ctx): ApiResponse {
        val u = c.userOrThrow
        val day = qDate(c, "date", null) ?: throw ApiError(400, "Parameter 'date' fehlt")
        val myTeams = c.req.query["my_teams_only"] == "1"
        val list = state.appointmentsVisibleTo(u, myTeams).filter { it.optString("termin_datum") == day.toString() }
        val (done, pending) = list.partition { it.optString("status").equals("erledigt", true) }
        return ApiResponse.ok(jsonOf("date" to day.toString(), "pending" to jsonArrayOf(pending.map { state.appointmentJson(it) }),
            "done" to jsonArrayOf(done.map { state.appointmentJson(it) })))
    }

    private fun myAppointments(c: Ctx): ApiResponse {
        val u = c.userOrThrow
        val limit = (c.req.query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 500)
        val myTeams = c.req.query["my_teams_only"] == "1"
        val on = qDate(c, "date", null)
        val from = qDate(c, "date_from", null)
        val to = qDate(c, "date_to", null)
        var list = state.appointmentsVisibleTo(u, myTeams)
        list = when {
            on != null -> list.filter { it.optString("termin_datum") == on.toString() }
            from != null || to != null -> list.filter {
                state.inRange(it.optString("termin_datum"), from ?: LocalDate.MIN, to ?: LocalDate.MAX)
            }
            else -> list.filter { it.optString("termin_datum") >= state.today.toString() }
        }
        return ApiResponse.ok(jsonArrayOf(list.take(limit).map { state.appointmentJson(it) }))
    }

    private fun myAbsences(c: Ctx): ApiResponse {
        val from = qDate(c, "from", state.today)!!
        val to = qDate(c, "to", state.today.plusDays(365))!!
        if (to.isBefore(from)) throw ApiError(400, "'to' liegt vor 'from'")
        val empId = (if (c.session.isGuest) c.session.guestEmployeeId else c.userOrThrow.employeeId)
            ?: return ApiResponse.ok(jsonOf("absences" to JSONArray()))
        val items = state.absencesOfEmployee(empId, from, to).map { a ->
            val o = a.copy()
            val type = a.optString("type", "user")
            o.put("type", type)
            o.put("is_own", type == "user")
            state.team(a.intOrNull("team_id"))?.let { t -> o.put("team_name", t.name).put("team_color", t.color) }
            o.remove("employee_id")
            o
        }.sortedBy { it.optString("start_date") }
        return ApiResponse.ok(jsonOf("absences" to jsonArrayOf(items)))
    }

    private fun holidays(c: Ctx): ApiResponse {
        val from = qDate(c, "from", state.today)!!
        val to = qDate(c, "to", state.today.plusDays(120))!!
        if (!state.holidaysEnabled) return ApiResponse.ok(jsonOf("enabled" to false, "holidays" to JSONArray()))
        val items = state.holidays.filter { state.inRange(it.optString("date"), from, to) }.sortedBy { it.optString("date") }
        return ApiResponse.ok(jsonOf("enabled" to true, "holidays" to jsonArrayOf(items)))
    }

    private fun companyEvents(c: Ctx): ApiResponse {
        val u = c.userOrThrow
        val from = qDate(c, "from", state.today)!!
        val to = qDate(c, "to", state.today.plusDays(120))!!
        val teamsOf = state.teamIdsOf(u)
        val items = state.companyEvents.filter { e ->
            state.inRange(e.optString("event_date"), from, to) && (u.isOffice || when (e.optString("audience_type", "all")) {
                "teams" -> e.intList("team_ids").any { it in teamsOf }
                "users" -> u.id in e.intList("user_ids")
                else -> true
            })
        }.sortedWith(compareBy({ it.optString("event_date") }, { it.optString("uhrzeit_start") })).map { e ->
            val o = e.copy()
            o.remove("team_ids")
            o.remove("user_ids")
            o
        }
        return ApiResponse.ok(jsonOf("events" to jsonArrayOf(items)))
    }

    private fun teamsLive(c: Ctx): ApiResponse {
        requireOffice(c)
        val now = state.now().toLocalTime()
        val nowHm = String.format("%02d:%02d", now.hour, now.minute)
        val teams = state.teams.mapNotNull { t ->
            val todays = state.appointments.filter { it.optInt("team_id") == t.id && it.optString("termin_datum") == state.today.toString() }
                .sortedBy { it.optString("uhrzeit_start") }
            val pick = todays.firstOrNull { it.optString("uhrzeit_start").take(5) <= nowHm && nowHm <= it.optString("uhrzeit_ende").take(5) }
                ?: return@mapNotNull null
            val a = state.appointmentJson(pick)
            jsonOf("appointment_id" to pick.optInt("id"), "team_id" to t.id, "team_name" to t.name, "team_color" to t.color,
                "label" to a.optString("titel"), "address" to a.optString("address"), "anschlussgebiet" to a.optString("anschlussgebiet"),
                "project_id" to a.optInt("project_id"), "project_name" to a.optString("project_name"), "project_color" to a.optString("project_color"),
                "members" to jsonArrayOf(state.employees.filter { t.id in it.teamIds && it.active }.map { it.name }),
                "uhrzeit_start" to a.optString("uhrzeit_start"), "uhrzeit_ende" to a.optString("uhrzeit_ende"),
                "we_ge_display" to a.optString("we_ge_display", ""), "live_now" to true, "status" to a.optString("status"),
                "appointments_today" to todays.size)
        }
        return ApiResponse.ok(jsonOf("teams" to jsonArrayOf(teams), "now_time" to nowHm, "today" to state.today.toString()))
    }

    // ── Postfach ─────────────────────────────────────────

    private fun unreadCount(u: NetDateUser): Int = state.messages.count { it.optInt("user_id") == u.id && it.str("read_at") == null }

    private fun messageJson(m: JSONObject): JSONObject {
        val o = m.copy()
        o.remove("user_id")
        o.put("is_read", m.str("read_at") != null)
        o.put("is_answered", m.str("answered_at") != null)
        if (!o.has("read_at")) o.put("read_at", JSONObject.NULL)
        if (!o.has("answered_at")) o.put("answered_at", JSONObject.NULL)
        return o
    }

    private fun messages(c: Ctx): ApiResponse {
        val u = c.userOrThrow
        val items = state.messages.filter { it.optInt("user_id") == u.id }.sortedByDescending { it.optString("created_at") }
        return ApiResponse.ok(jsonOf("items" to jsonArrayOf(items.map { messageJson(it) }), "unread_count" to unreadCount(u)))
    }

    private fun ownMessage(u: NetDateUser, id: Int): JSONObject =
        state.messages.firstOrNull { it.optInt("id") == id && it.optInt("user_id") == u.id } ?: throw ApiError(404, "Nachricht nicht gefunden")

    private fun markRead(c: Ctx, id: Int, read: Boolean): ApiResponse {
        val u = c.userOrThrow
        val m = ownMessage(u, id)
        if (read) { if (m.str("read_at") == null) m.put("read_at", state.nowTs()) } else m.put("read_at", JSONObject.NULL)
        return ApiResponse.ok(jsonOf("ok" to true, "unread_count" to unreadCount(u)))
    }

    private fun readAll(c: Ctx): ApiResponse {
        val u = c.userOrThrow
        var n = 0
        state.messages.filter { it.optInt("user_id") == u.id && it.str("read_at") == null }.forEach { it.put("read_at", state.nowTs()); n++ }
        return ApiResponse.ok(jsonOf("ok" to true, "marked" to n, "unread_count" to 0))
    }

    private fun answerKm(c: Ctx, id: Int): ApiResponse {
        val u = c.userOrThrow
        val m = ownMessage(u, id)
        if (m.optString("msg_type") != "km_request") throw ApiError(400, "Diese Nachricht ist keine Kilometer-Anfrage")
        if (m.str("answered_at") != null) throw ApiError(409, "Die Anfrage wurde bereits beantwortet")
        val km = c.req.json.intOrNull("km") ?: throw ApiError(400, "Kilometerstand fehlt")
        val vid = m.optJSONObject("payload")?.intOrNull("vehicle_id") ?: throw ApiError(400, "Anfrage ohne Fahrzeug")
        state.recordOdometer(vid, km, c.req.json.str("odometer_read_at"), c.byName, "Postfach")
        m.put("answered_at", state.nowTs())
        m.put("answer_km", km)
        if (m.str("read_at") == null) m.put("read_at", state.nowTs())
        return ApiResponse.ok(jsonOf("ok" to true, "unread_count" to unreadCount(u)))
    }

    // ── Wochenplanung ────────────────────────────────────

    private fun canSeePlan(c: Ctx, plan: WeekPlan?): Boolean = plan != null && (plan.status == "published" || c.user?.isOffice == true)

    private fun latestPublished(): ApiResponse {
        val plan = state.weekPlans.filter { it.status == "published" && it.publishedAt != null }
            .maxWithOrNull(compareBy<WeekPlan>({ it.publishedAt }, { it.year }, { it.week }))
            ?: return ApiResponse.ok(jsonOf("week" to null))
        return ApiResponse.ok(jsonOf("week" to state.weekJson(plan.year, plan.week, plan)))
    }

    private fun weekBoard(c: Ctx, year: Int, week: Int): ApiResponse {
        if (!IsoWeek.isValid(year, week)) throw ApiError(400, "Ungültige Kalenderwoche $week/$year")
        val plan = state.weekPlans.firstOrNull { it.year == year && it.week == week }
        val visible = canSeePlan(c, plan)
        val monday = IsoWeek.monday(year, week)
        val sunday = monday.plusDays(6)
        val days = (0..6).map { i ->
            val d = monday.plusDays(i.toLong())
            jsonOf("date" to d.toString(), "weekday" to WEEKDAY_SHORT[i],
                "holiday" to state.holidays.firstOrNull { it.optString("date") == d.toString() }?.optString("name"))
        }
        val rows = if (visible) plan!!.assignments.sortedWith(compareBy({ it.optString("date") }, { it.optInt("employee_id") })) else emptyList()
        val emps = state.employees.filter { it.active }
        val absences = emps.flatMap { e ->
            state.absencesOfEmployee(e.id, monday, sunday).map { a ->
                jsonOf("employee_id" to e.id, "start_date" to a.optString("start_date"), "end_date" to a.optString("end_date"),
                    "label" to a.optString("label"), "type" to a.optString("type", "user"))
            }
        }
        return ApiResponse.ok(jsonOf(
            "week" to state.weekJson(year, week, plan),
            "viewer_employee_id" to (employeeOf(c)?.id ?: 0),
            "days" to jsonArrayOf(days),
            "employees" to jsonArrayOf(emps.map { e ->
                jsonOf("name" to e.name, "short_code" to e.shortCode, "team_ids" to jsonArrayOf(e.teamIds)).withIds(e.id)
            }),
            "assignments" to jsonArrayOf(rows.map { state.assignmentJson(it) }),
            "absences" to jsonArrayOf(absences),
        ))
    }

    private fun wpMine(c: Ctx): ApiResponse {
        val e = employeeOf(c) ?: throw ApiError(404, "Kein Mitarbeiter mit diesem Konto verknüpft")
        val (cy, cw) = IsoWeek.of(state.today)
        val year = c.req.query["year"]?.toIntOrNull() ?: cy
        val week = c.req.query["week"]?.toIntOrNull() ?: cw
        if (!IsoWeek.isValid(year, week)) throw ApiError(400, "Ungültige Kalenderwoche $week/$year")
        val plan = state.weekPlans.firstOrNull { it.year == year && it.week == week }
        val visible = canSeePlan(c, plan)
        val mine = if (visible) plan!!.assignments.filter { it.optInt("employee_id") == e.id }.sortedBy { it.optString("date") } else emptyList()
        val monday = IsoWeek.monday(year, week)
        val days = (0..6).map { i ->
            val d = monday.plusDays(i.toLong()).toString()
            jsonOf("date" to d, "weekday" to WEEKDAY_SHORT[i],
                "entries" to jsonArrayOf(mine.filter { it.optString("date") == d }.map { state.assignmentJson(it) }))
        }
        val firstVehicle = mine.firstNotNullOfOrNull { state.vehicle(it.intOrNull("vehicle_id")) }
        return ApiResponse.ok(jsonOf(
            "year" to year, "week" to state.weekJson(year, week, plan), "week_number" to week,
            "published" to (plan?.status == "published"),
            "employee" to jsonOf("id" to e.id, "name" to e.name, "short_code" to e.shortCode),
            "days" to jsonArrayOf(days),
            "assignments" to jsonArrayOf(mine.map { state.assignmentJson(it) }),
            "work_days" to mine.map { it.optString("date") }.distinct().size,
            "projects" to jsonArrayOf(mine.mapNotNull { state.project(it.intOrNull("project_id"))?.optString("name") }.distinct()),
            "vehicle" to firstVehicle?.let { jsonOf("id" to it.optInt("id"), "name" to it.optString("name"), "kennzeichen" to it.str("kennzeichen")) },
        ))
    }

    private fun myVehicle(c: Ctx): ApiResponse {
        val e = employeeOf(c) ?: throw ApiError(404, "Kein Mitarbeiter mit diesem Konto verknüpft")
        val todayRow = state.weekPlans.filter { it.status == "published" }.flatMap { it.assignments }
            .firstOrNull { it.optInt("employee_id") == e.id && it.optString("date") == state.today.toString() }
        val vehicle = state.vehicle(todayRow?.intOrNull("vehicle_id"))
            ?: state.vehicles.firstOrNull { it.optBoolean("is_active", true) && it.optString("vehicle_type") != "trailer" && e.id in it.intList("assigned_employee_ids") }
            ?: throw ApiError(404, "Kein Fahrzeug zugewiesen")
        val trailer = state.vehicle(todayRow?.intOrNull("trailer_id")) ?: state.vehicle(vehicle.intOrNull("trailer_id"))
        val reminders = listOfNotNull(vehicle, trailer).mapNotNull { state.vehicleReminderJson(it) }
        return ApiResponse.ok(jsonOf(
            "employee" to jsonOf("id" to e.id, "name" to e.name),
            "vehicle" to state.vehicleJson(vehicle),
            "trailer" to trailer?.let { state.vehicleJson(it) },
            "reminders" to jsonArrayOf(reminders),
            "reminder_count" to reminders.sumOf { it.optJSONArray("reasons")?.length() ?: 0 },
        ))
    }

    private val technikCategories = setOf("technik", "splice", "measure", "blow")

    private fun myEquipment(c: Ctx): ApiResponse {
        val e = employeeOf(c) ?: throw ApiError(404, "Kein Mitarbeiter mit diesem Konto verknüpft")
        val vehicleIds = state.vehicles.filter { e.id in it.intList("assigned_employee_ids") }.map { it.optInt("id") }
        val items = state.equipment.filter {
            it.data.optBoolean("is_active", true) && it.data.optString("category", "technik") in technikCategories &&
                ((it.holderType == "employee" && it.holderId == e.id) || (it.holderType == "vehicle" && it.holderId in vehicleIds))
        }
        if (items.isEmpty()) throw ApiError(404, "Keine Technik zugewiesen")
        return ApiResponse.ok(jsonOf("employee" to jsonOf("id" to e.id, "name" to e.name),
            "items" to jsonArrayOf(items.map { state.equipmentJson(it) })))
    }

    private fun vehicleReminders(): ApiResponse = ApiResponse.ok(jsonOf("items" to jsonArrayOf(
        state.vehicles.filter { it.optBoolean("is_active", true) }.mapNotNull { state.vehicleReminderJson(it) })))

    private fun wpEmployees(c: Ctx): ApiResponse {
        val activeOnly = c.req.query["active"] == "1"
        return ApiResponse.ok(jsonOf("items" to jsonArrayOf(state.employees.filter { !activeOnly || it.active }.map {
            jsonOf("name" to it.name, "short_code" to it.shortCode, "active" to it.active).withIds(it.id)
        })))
    }

    private fun vehicles(c: Ctx): ApiResponse {
        val activeOnly = c.req.query["active"] == "1"
        val type = c.req.query["type"]?.trim().orEmpty()
        val items = state.vehicles.filter {
            (!activeOnly || it.optBoolean("is_active", true)) && (type.isEmpty() || it.optString("vehicle_type", "vehicle") == type)
        }
        return ApiResponse.ok(jsonOf("items" to jsonArrayOf(items.map { state.vehicleJson(it) })))
    }

    private val vehicleFields = listOf("name", "vehicle_type", "kennzeichen", "next_tuv_date", "tire_set", "tire_tread_mm",
        "last_service_date", "last_service_km", "next_service_date", "next_service_km", "fleet_status", "has_trailer_hitch",
        "transmission", "notes", "is_active", "stationed_project_id", "assigned_employee_ids", "trailer_id")

    private fun saveVehicle(c: Ctx, id: Int?): ApiResponse {
        val u = requireOffice(c)
        val b = c.req.json
        val v = if (id == null) JSONObject().put("id", state.newId()).put("vehicle_type", "vehicle").put("is_active", true)
        else state.vehicle(id) ?: throw ApiError(404, "Fahrzeug nicht gefunden")
        val name = if (b.has("name")) b.optString("name").trim() else v.optString("name")
        if (name.isEmpty()) throw ApiError(400, "Name fehlt")
        val changed = mutableListOf<String>()
        for (k in vehicleFields) if (b.has(k)) {
            if (v.opt(k)?.toString() != b.opt(k)?.toString()) changed.add(k)
            v.put(k, b.opt(k))
        }
        if (id == null) state.vehicles.add(v)
        state.addVehicleHistory(v.optInt("id"), if (id == null) "Fahrzeug angelegt" else "Geändert: ${changed.joinToString(", ").ifEmpty { "—" }}",
            u.fullName)
        return ApiResponse.json(if (id == null) 201 else 200, state.vehicleJson(v))
    }

    private fun reportOdometer(c: Ctx, id: Int): ApiResponse {
        val b = c.req.json
        // The client sends the reading under "km"; some app versions send it under the empty key.
        val km = b.intOrNull("km") ?: b.intOrNull("odometer_km") ?: b.intOrNull("") ?: throw ApiError(400, "Kilometerstand fehlt")
        val v = state.recordOdometer(id, km, b.str("odometer_read_at"), c.byName, "App")
        // Open km requests for this vehicle are answered by the report.
        c.user?.let { u ->
            state.messages.filter {
                it.optInt("user_id") == u.id && it.optString("msg_type") == "km_request" && it.str("answered_at") == null &&
                    it.optJSONObject("payload")?.intOrNull("vehicle_id") == id
            }.forEach { it.put("answered_at", state.nowTs()).put("answer_km", km) }
        }
        return ApiResponse.ok(jsonOf("ok" to true, "vehicle" to state.vehicleJson(v)))
    }

    private fun requestOdometer(c: Ctx, id: Int): ApiResponse {
        val u = requireOffice(c)
        val v = state.vehicle(id) ?: throw ApiError(404, "Fahrzeug nicht gefunden")
        val recipients = state.users.filter { it.employeeId != null && it.employeeId in v.intList("assigned_employee_ids") }
        if (recipients.isEmpty()) throw ApiError(400, "Dem Fahrzeug ist niemand mit App-Zugang zugewiesen")
        for (r in recipients) {
            state.messages.add(jsonOf("id" to state.newId(), "user_id" to r.id, "msg_type" to "km_request", "title" to "Kilometerstand melden",
                "body" to "Bitte den aktuellen Kilometerstand vom ${v.optString("name")} melden.", "sender_name" to u.fullName,
                "payload" to jsonOf("vehicle_id" to id, "vehicle_name" to v.optString("name"), "kennzeichen" to v.str("kennzeichen")),
                "created_at" to state.nowTs()))
        }
        return ApiResponse.ok(jsonOf("ok" to true, "sent" to recipients.size))
    }

    private fun vehicleHistory(id: Int): ApiResponse {
        state.vehicle(id) ?: throw ApiError(404, "Fahrzeug nicht gefunden")
        return ApiResponse.ok(jsonOf("items" to jsonArrayOf(state.vehicleHistory.filter { it.optInt("vehicle_id") == id }
            .sortedByDescending { it.optString("changed_at") }.map { it.copy().withIds(it.optInt("id")) })))
    }

    private fun vehicleEvents(id: Int): ApiResponse {
        state.vehicle(id) ?: throw ApiError(404, "Fahrzeug nicht gefunden")
        return ApiResponse.ok(jsonOf("items" to jsonArrayOf(state.vehicleEvents.filter { it.optInt("vehicle_id") == id }
            .sortedWith(compareByDescending<JSONObject> { it.optString("event_date") }.thenByDescending { it.optString("created_at") })
            .map { it.copy().withIds(it.optInt("id")) })))
    }

    /** Nutzung aus der Wochenplanung: je Mitarbeiter zusammenhängende Tage mit diesem Fahrzeug. */
    private fun vehicleUsage(id: Int): ApiResponse {
        state.vehicle(id) ?: throw ApiError(404, "Fahrzeug nicht gefunden")
        val rows = state.weekPlans.filter { it.status == "published" }.flatMap { it.assignments }
            .filter { it.intOrNull("vehicle_id") == id || it.intOrNull("trailer_id") == id }
        val items = mutableListOf<JSONObject>()
        rows.groupBy { it.optInt("employee_id") }.forEach { (empId, list) ->
            val dates = list.map { LocalDate.parse(it.optString("date")) }.distinct().sorted()
            var start: LocalDate? = null
            var prev: LocalDate? = null
            var n = 0
            fun flush() {
                if (start != null) items.add(jsonOf("employee_id" to empId, "employee_name" to (state.employee(empId)?.name ?: "#$empId"),
                    "date_from" to start.toString(), "date_to" to prev.toString(), "days" to n))
            }
            for (d in dates) {
                // Weekends between two working days do not break a run.
                if (prev != null && d.toEpochDay() - prev!!.toEpochDay() <= 3 && (d.toEpochDay() - prev!!.toEpochDay() == 1L || d.dayOfWeek.value == 1)) {
                    n++
                } else {
                    flush()
                    start = d
                    n = 1
                }
                prev = d
            }
            flush()
        }
        items.sortByDescending { it.optString("date_from") }
        return ApiResponse.ok(jsonOf("items" to jsonArrayOf(items)))
    }

    // ── Inventar ─────────────────────────────────────────

    private fun equipment(id: Int): EquipmentRec = state.equipmentById(id) ?: throw ApiError(404, "Gerät nicht gefunden")

    private fun eqResp(e: EquipmentRec, code: Int = 200): ApiResponse = ApiResponse.json(code, jsonOf("equipment" to state.equipmentJson(e)))

    private fun assignees(): ApiResponse = ApiResponse.ok(jsonOf(
        "employees" to jsonArrayOf(state.employees.filter { it.active }.map { jsonOf("name" to it.name, "short_code" to it.shortCode).withIds(it.id) }),
        "vehicles" to jsonArrayOf(state.vehicles.filter { it.optBoolean("is_active", true) }.map {
            jsonOf("label" to state.vehicleLabel(it), "name" to it.optString("name"), "kennzeichen" to it.str("kennzeichen")).withIds(it.optInt("id"))
        }),
    ))

    private fun findByNumber(number: String): EquipmentRec? = state.equipment.firstOrNull {
        it.data.optString("inventory_number").equals(number, ignoreCase = true)
    } ?: state.equipment.firstOrNull { e ->
        e.data.optJSONArray("accessories")?.objects()?.any { it.optString("inventory_number").equals(number, ignoreCase = true) } == true
    }

    private fun allNumbers(): List<String> = state.equipment.flatMap { e ->
        listOfNotNull(e.data.str("inventory_number")) +
            (e.data.optJSONArray("accessories")?.objects()?.mapNotNull { it.str("inventory_number") } ?: emptyList())
    }

    private fun lookup(c: Ctx): ApiResponse {
        val number = c.req.query["number"]?.trim().orEmpty()
        if (number.isEmpty()) throw ApiError(400, "Inventarnummer fehlt")
        val e = findByNumber(number)
        return ApiResponse.ok(jsonOf("found" to (e != null), "needs_create" to (e == null),
            "inventory_number" to (e?.data?.optString("inventory_number") ?: number), "equipment" to e?.let { state.equipmentJson(it) }))
    }

    private fun search(c: Ctx): ApiResponse {
        val q = c.req.query["q"]?.trim().orEmpty()
        if (q.isEmpty()) return ApiResponse.ok(jsonOf("items" to JSONArray()))
        val limit = (c.req.query["limit"]?.toIntOrNull() ?: 25).coerceIn(1, 50)
        val terms = q.lowercase().split(Regex("\\s+"))
        val items = state.equipment.filter { e ->
            val hay = listOf(e.data.optString("name"), e.data.optString("inventory_number"), e.data.optString("serial_number"),
                state.category(e.data.intOrNull("inventory_category_id"))?.optString("name").orEmpty(), state.custodyLabel(e),
                e.data.optJSONArray("accessories")?.toString().orEmpty()).joinToString(" ").lowercase()
            terms.all { hay.contains(it) }
        }.sortedBy { it.data.optString("inventory_number") }.take(limit)
        return ApiResponse.ok(jsonOf("items" to jsonArrayOf(items.map { state.equipmentJson(it) })))
    }

    private fun movements(id: Int): ApiResponse {
        val e = equipment(id)
        val list = state.movements.filter { it.optInt("equipment_id") == id }
            .sortedWith(compareByDescending<JSONObject> { it.optString("created_at") }.thenByDescending { it.optInt("id") })
        return ApiResponse.ok(jsonOf("movements" to jsonArrayOf(list.map { state.movementJson(it) }), "equipment" to state.equipmentJson(e)))
    }

    private fun updateEquipment(c: Ctx, id: Int): ApiResponse {
        requireManager(c)
        val e = equipment(id)
        val b = c.req.json
        if (b.has("name")) {
            val n = b.optString("name").trim()
            if (n.isEmpty()) throw ApiError(400, "Name fehlt")
            e.data.put("name", n)
        }
        if (b.has("serial_number")) e.data.put("serial_number", b.str("serial_number")?.trim()?.ifEmpty { null } ?: JSONObject.NULL)
        if (b.has("notes")) e.data.put("notes", b.str("notes")?.trim()?.ifEmpty { null } ?: JSONObject.NULL)
        if (b.has("inventory_category_id")) {
            val cid = b.intOrNull("inventory_category_id")
            if (cid == null) e.data.put("inventory_category_id", JSONObject.NULL) else {
                val cat = state.category(cid) ?: throw ApiError(400, "Kategorie $cid unbekannt")
                e.data.put("inventory_category_id", cid)
                cat.str("category")?.let { e.data.put("category", it) }
            }
        }
        (b.str("location") ?: b.str("custody_location"))?.let { loc ->
            if (e.holderType == "storage") e.location = loc.trim().ifEmpty { null }
        }
        return eqResp(e)
    }

    private fun uploadPhoto(c: Ctx, id: Int): ApiResponse {
        requireManager(c)
        val e = equipment(id)
        if (!c.req.contentType.startsWith("multipart/form-data", ignoreCase = true)) throw ApiError(400, "multipart/form-data erwartet")
        val part = Multipart.parse(c.req.contentType, c.req.body).firstOrNull { it.name == "photo" } ?: throw ApiError(400, "Foto fehlt")
        if (part.bytes.isEmpty()) throw ApiError(400, "Foto ist leer")
        val isJpeg = part.bytes.size > 3 && part.bytes[0] == 0xFF.toByte() && part.bytes[1] == 0xD8.toByte()
        val isPng = part.bytes.size > 3 && part.bytes[0] == 0x89.toByte() && part.bytes[1] == 'P'.code.toByte()
        if (!isJpeg && !isPng) throw ApiError(415, "Nur JPEG- oder PNG-Bilder")
        e.data.str("photo_url")?.let { state.media.remove(it) }
        val path = "uploads/inventory/photos/$id-${state.newId()}.${if (isJpeg) "jpg" else "png"}"
        state.media[path] = part.bytes
        e.data.put("photo_url", path)
        return eqResp(e)
    }

    private fun deletePhoto(c: Ctx, id: Int): ApiResponse {
        requireManager(c)
        val e = equipment(id)
        val path = e.data.str("photo_url") ?: throw ApiError(404, "Kein Foto vorhanden")
        state.media.remove(path)
        e.data.put("photo_url", JSONObject.NULL)
        return eqResp(e)
    }

    private fun quickCreate(c: Ctx): ApiResponse {
        requireManager(c)
        val b = c.req.json
        val number = b.optString("inventory_number", "").trim()
        val name = b.optString("name", "").trim()
        if (number.isEmpty()) throw ApiError(400, "Inventarnummer fehlt")
        if (name.isEmpty()) throw ApiError(400, "Bezeichnung fehlt")
        if (allNumbers().any { it.equals(number, ignoreCase = true) }) throw ApiError(409, "Inventarnummer $number ist bereits vergeben")
        val category = b.optString("category", "technik").trim().ifEmpty { "technik" }
        val cat = state.categories.firstOrNull { it.optString("category") == category }
        val checkoutTo = bodyInt(b, "checkout_employee_id")
        if (checkoutTo != null && state.employee(checkoutTo)?.active != true) throw ApiError(404, "Mitarbeiter nicht gefunden")
        val data = jsonOf("id" to state.newId(), "inventory_number" to number, "name" to name, "category" to category,
            "inventory_category_id" to cat?.optInt("id"), "purchase_date" to state.today.toString(), "is_active" to true,
            "source" to b.optString("source", "app"), "service_interval_months" to 12)
        val e = EquipmentRec(data, "storage", null, null)
        state.equipment.add(e)
        state.movements.add(jsonOf("id" to state.newId(), "equipment_id" to e.id, "action" to "create", "to_location" to "storage",
            "note" to "Angelegt per App", "created_by_name" to c.byName, "created_at" to state.nowTs()))
        if (checkoutTo != null) state.moveEquipment(e, "checkout", "employee", checkoutTo, null, c.byName)
        return eqResp(e, 201)
    }

    private fun checkout(c: Ctx): ApiResponse {
        requireManager(c)
        val b = c.req.json
        val e = equipment(bodyInt(b, "equipment_id") ?: throw ApiError(400, "equipment_id fehlt"))
        val toEmp = bodyInt(b, "to_employee_id")
        val toVeh = bodyInt(b, "to_vehicle_id")
        if (toEmp == null && toVeh == null) throw ApiError(400, "Ziel fehlt (Mitarbeiter oder Fahrzeug)")
        if (toEmp != null && toVeh != null) throw ApiError(400, "Nur ein Ziel angeben (Mitarbeiter oder Fahrzeug)")
        if (!e.data.optBoolean("is_active", true)) throw ApiError(409, "Gerät ist ausgemustert")
        if (toEmp != null) {
            if (state.employee(toEmp)?.active != true) throw ApiError(404, "Mitarbeiter nicht gefunden")
            if (e.holderType == "employee" && e.holderId == toEmp) throw ApiError(409, "Gerät ist bereits bei diesem Mitarbeiter")
            state.moveEquipment(e, "checkout", "employee", toEmp, b.str("note"), c.byName)
        } else {
            if (state.vehicle(toVeh)?.optBoolean("is_active", true) != true) throw ApiError(404, "Fahrzeug nicht gefunden")
            if (e.holderType == "vehicle" && e.holderId == toVeh) throw ApiError(409, "Gerät ist bereits in diesem Fahrzeug")
            state.moveEquipment(e, "checkout", "vehicle", toVeh, b.str("note"), c.byName)
        }
        return eqResp(e)
    }

    private fun checkin(c: Ctx): ApiResponse {
        requireManager(c)
        val b = c.req.json
        val e = equipment(bodyInt(b, "equipment_id") ?: throw ApiError(400, "equipment_id fehlt"))
        if (e.holderType == "storage") throw ApiError(409, "Gerät ist bereits im Lager")
        state.moveEquipment(e, "checkin", "storage", null, b.str("note"), c.byName)
        return eqResp(e)
    }

    private fun inventoryMine(c: Ctx): ApiResponse {
        val e = employeeOf(c) ?: throw ApiError(404, "Kein Mitarbeiter mit diesem Konto verknüpft")
        return ApiResponse.ok(jsonOf("employee" to jsonOf("id" to e.id, "name" to e.name),
            "items" to jsonArrayOf(state.heldBy("employee", e.id).map { state.equipmentJson(it) })))
    }

    private fun nextNumber(c: Ctx): ApiResponse {
        requireManager(c)
        val year = c.req.query["year"]?.toIntOrNull() ?: state.today.year
        if (year !in 2000..2100) throw ApiError(400, "Ungültiges Jahr")
        val prefix = "INV-$year-"
        val max = allNumbers().filter { it.startsWith(prefix) }.mapNotNull { it.removePrefix(prefix).toIntOrNull() }.maxOrNull() ?: 0
        return ApiResponse.ok(jsonOf("inventory_number" to prefix + String.format("%04d", max + 1), "year" to year))
    }

    private fun custody(c: Ctx): ApiResponse {
        requireManager(c)
        val items = state.equipment
            .sortedWith(compareBy({ it.holderType }, { state.custodyLabel(it) }, { it.data.optString("inventory_number") }))
        return ApiResponse.ok(jsonOf("items" to jsonArrayOf(items.map { state.equipmentJson(it) })))
    }

    // ── Inventur ─────────────────────────────────────────

    private fun inventur(id: Int): InventurSessionRec = state.inventurSession(id) ?: throw ApiError(404, "Inventur nicht gefunden")

    private fun inventurHolders(c: Ctx): ApiResponse {
        val items = when (c.req.query["kind"]) {
            "employee" -> state.employees.filter { it.active }.map { e ->
                jsonOf("label" to e.name, "name" to e.name, "kennzeichen" to null, "sub" to e.shortCode,
                    "item_count" to state.heldBy("employee", e.id).size).withIds(e.id)
            }
            "vehicle" -> state.vehicles.filter { it.optBoolean("is_active", true) }.map { v ->
                jsonOf("label" to state.vehicleLabel(v), "name" to v.optString("name"), "kennzeichen" to v.str("kennzeichen"),
                    "sub" to if (v.optString("vehicle_type") == "trailer") "Anhänger" else "Fahrzeug",
                    "item_count" to state.heldBy("vehicle", v.optInt("id")).size).withIds(v.optInt("id"))
            }
            else -> throw ApiError(400, "Parameter 'kind' muss employee oder vehicle sein")
        }
        return ApiResponse.ok(jsonOf("items" to jsonArrayOf(items)))
    }

    private fun createInventur(c: Ctx): ApiResponse {
        val b = c.req.json
        val type = b.optString("holder_type", "").trim()
        if (type != "employee" && type != "vehicle") throw ApiError(400, "holder_type muss employee oder vehicle sein")
        val holderId = bodyInt(b, "holder_id") ?: throw ApiError(400, "holder_id fehlt")
        val date = b.str("inventur_date")?.trim()?.takeIf { it.isNotEmpty() }?.let {
            try { LocalDate.parse(it).toString() } catch (_: Exception) { throw ApiError(400, "Ungültiges Inventurdatum") }
        } ?: state.today.toString()
        state.inventurSessions.firstOrNull { it.holderType == type && it.holderId == holderId && it.status == "open" }?.let {
            throw ApiError(409, "Für ${it.holderLabel} läuft bereits eine offene Inventur (#${it.id})")
        }
        val s = state.buildInventurSession(state.newId(), type, holderId, date, c.byName, state.nowTs())
        state.inventurSessions.add(s)
        return ApiResponse.json(201, jsonOf("session" to state.inventurDetailJson(s)))
    }

    private fun inventurLines(c: Ctx, id: Int): ApiResponse {
        val s = inventur(id)
        if (s.status == "done") throw ApiError(409, "Die Inventur ist abgeschlossen")
        val lines = c.req.json.optJSONArray("lines") ?: throw ApiError(400, "lines fehlt")
        val updates = lines.objects().map { o ->
            val lid = o.intOrNull("id") ?: o.intOrNull("") ?: throw ApiError(400, "Zeile ohne id")
            val line = s.lines.firstOrNull { it.id == lid } ?: throw ApiError(400, "Unbekannte Zeile $lid")
            Triple(line, o.optBoolean("vorhanden", false), o.str("note")?.trim()?.ifEmpty { null })
        }
        for ((line, present, note) in updates) {
            line.vorhanden = present
            line.note = note
            line.checked = true
        }
        return ApiResponse.ok(jsonOf("session" to state.inventurDetailJson(s)))
    }

    private fun inventurStatus(c: Ctx, id: Int): ApiResponse {
        val s = inventur(id)
        val b = c.req.json
        if (b.has("status")) {
            when (val st = b.optString("status")) {
                "open" -> { s.status = "open"; s.completedAt = null }
                "done" -> { s.status = "done"; s.completedAt = state.nowTs() }
                else -> throw ApiError(400, "Ungültiger Status '$st' (open oder done)")
            }
        }
        if (b.has("note")) s.note = b.str("note")?.trim()?.ifEmpty { null }
        return ApiResponse.ok(jsonOf("session" to state.inventurDetailJson(s)))
    }

    private fun inventurExcel(id: Int): ApiResponse {
        val s = inventur(id)
        val rows = mutableListOf(
            listOf("Inventur-Protokoll"),
            listOf("Träger", s.holderLabel),
            listOf("Datum", state.deDate(s.inventurDate)),
            listOf("Status", if (s.status == "done") "abgeschlossen" else "offen"),
            listOf("Erstellt von", s.createdByName),
            listOf(),
            listOf("Nr.", "Inventarnummer", "Bezeichnung", "Zubehör", "Vorhanden", "Notiz"),
        )
        s.lines.forEachIndexed { i, l ->
            rows.add(listOf((i + 1).toString(), l.inventoryNumber.orEmpty(), l.name, if (l.isAccessory) "ja" else "",
                when { !l.checked -> "offen"; l.vorhanden == true -> "ja"; else -> "nein" }, l.note.orEmpty()))
        }
        val bytes = Xlsx.write("Inventur", rows)
        val name = "Inventur_${s.holderLabel}_${s.inventurDate}.xlsx"
        val ascii = name.map { if (it.isLetterOrDigit() && it.code < 128 || it in "._-") it else '_' }.joinToString("")
        val resp = ApiResponse(200, bytes, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
        resp.headers["Content-Disposition"] = "attachment; filename*=UTF-8''" +
            URLEncoder.encode(name, "UTF-8").replace("+", "%20") + "; filename=\"$ascii\""
        return resp
    }
}
