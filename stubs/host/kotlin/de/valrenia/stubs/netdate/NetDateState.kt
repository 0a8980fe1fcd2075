/*
 * STAND-IN — part of the NetDate server stand-in (see NetDateStandIn.kt), for tests and the start.
 * Not the real server. This file holds the server's in-memory state, seeded from
 * netdate-seed.json, and turns it into the JSON shapes the app reads. Tests may read and change it.
 */
package de.valrenia.stubs.netdate

import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

class NetDateUser(
    val id: Int,
    val username: String,
    var password: String,
    val fullName: String,
    val role: String,
    val isAdmin: Boolean,
    val isBuero: Boolean,
    val appNetdateProjekt: Boolean,
    val employeeId: Int?,
    /** Fester 6-stelliger Code für die Zwei-Faktor-Anmeldung; null = keine 2FA. */
    var twoFactorCode: String?,
    val inventoryRole: String,
    var cloudEnabled: Boolean,
    var cloudWifiOnly: Boolean,
    var mustChangePassword: Boolean,
    var active: Boolean,
) {
    val isOffice: Boolean get() = isAdmin || isBuero
    val canManageInventory: Boolean get() = isOffice || inventoryRole == "manager"
}

class NetDateEmployee(
    val id: Int,
    val name: String,
    val shortCode: String,
    var pin: String?,
    val teamIds: List<Int>,
    var active: Boolean,
)

class NetDateTeam(val id: Int, val name: String, val color: String)

class NetDateSession(
    val token: String,
    val userId: Int?,
    /** Gesetzt bei der Wochenplanungs-Gastanmeldung (Kürzel + PIN). */
    val guestEmployeeId: Int?,
    val deviceInstallId: String?,
    val deviceName: String?,
    var expiresAtMs: Long,
) {
    val isGuest: Boolean get() = userId == null
}

class PendingTwoFactor(
    val pendingToken: String,
    val userId: Int,
    val expiresAtMs: Long,
    val deviceInstallId: String?,
    val deviceName: String?,
    val setupToken: String?,
    var attempts: Int = 0,
)

class SetupToken(
    val token: String,
    val username: String,
    val expires: LocalDate,
    val requirePasswordChange: Boolean,
    var usedAt: String? = null,
)

class CloudUpload(
    val username: String,
    val project: String,
    val anschluss: String,
    val workName: String,
    val fileName: String,
    val contentType: String,
    val bytes: ByteArray,
    val receivedAt: String,
)

class DeviceLogin(
    val username: String,
    val client: String?,
    val deviceInstallId: String?,
    val deviceName: String?,
    val userAgent: String?,
    val at: String,
)

class RecordedRequest(
    val method: String,
    /** Pfad hinter `/api.php` (oder der ganze Pfad außerhalb der API). */
    val route: String,
    val query: String?,
    val headers: Map<String, String>,
    val body: ByteArray,
    var status: Int = 0,
) {
    val bodyText: String get() = String(body, Charsets.UTF_8)
}

class EquipmentRec(
    /** Stammdaten im JSON-Format der API (ohne Verwahrung). */
    val data: JSONObject,
    /** "storage", "employee" oder "vehicle". */
    var holderType: String,
    var holderId: Int?,
    var location: String?,
) {
    val id: Int get() = data.optInt("id")
}

class WeekPlan(
    val year: Int,
    val week: Int,
    var status: String,
    var publishedAt: String?,
    /** Eine Zeile je Mitarbeiter und Tag: id, employee_id, date, project_id, site, vehicle_id, trailer_id, note. */
    val assignments: MutableList<JSONObject>,
)

class InventurLineRec(
    val id: Int,
    val equipmentId: Int,
    val inventoryNumber: String?,
    val name: String,
    val isAccessory: Boolean,
    var vorhanden: Boolean? = null,
    var note: String? = null,
    var checked: Boolean = false,
)

class InventurSessionRec(
    val id: Int,
    val holderType: String,
    val holderId: Int,
    val holderLabel: String,
    val inventurDate: String,
    var status: String,
    var note: String?,
    val createdByName: String,
    val createdAt: String,
    val lines: MutableList<InventurLineRec>,
    var completedAt: String? = null,
)

/** Ein vom Test eingeplanter Fehler: die nächsten [times] Anfragen auf [routePrefix] enden mit [code]. */
class InjectedFailure(val routePrefix: String, val code: Int, val detail: String, var times: Int)

class NetDateState(seedJson: String, val today: LocalDate = LocalDate.now()) {

    private val random = SecureRandom()
    private val tsFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val deFmt = DateTimeFormatter.ofPattern("dd.MM.yyyy")

    // ── Server-Einstellungen ──
    var serverName: String = "NetDate Stand-in"
    var holidaysEnabled: Boolean = true
    var tokenTtlMinutes: Long = 720
    var pending2faMinutes: Long = 5

    // ── Update-Feed ──
    /** Dateiname der APK im Feld "apk" von changelog.json. */
    var updateApkName: String = "NetDate-2.1.12.apk"
    /** Einträge von changelog.json `releases` (neueste zuerst); Tests dürfen sie ersetzen. */
    val releases: MutableList<JSONObject> = mutableListOf()
    /** Bytes unter /support-app-dl/…; null = ein erzeugter Platzhalter (ZIP, > 1 KB). */
    var apkBytes: ByteArray? = null

    // ── Stammdaten ──
    val users = mutableListOf<NetDateUser>()
    val employees = mutableListOf<NetDateEmployee>()
    val teams = mutableListOf<NetDateTeam>()
    val setupTokens = mutableListOf<SetupToken>()
    val projects = mutableListOf<JSONObject>()
    val appointments = mutableListOf<JSONObject>()
    val absences = mutableListOf<JSONObject>()
    val holidays = mutableListOf<JSONObject>()
    val companyEvents = mutableListOf<JSONObject>()
    val messages = mutableListOf<JSONObject>()
    val weekPlans = mutableListOf<WeekPlan>()
    val vehicles = mutableListOf<JSONObject>()
    val vehicleEvents = mutableListOf<JSONObject>()
    val vehicleHistory = mutableListOf<JSONObject>()
    val categories = mutableListOf<JSONObject>()
    val equipment = mutableListOf<EquipmentRec>()
    val movements = mutableListOf<JSONObject>()
    val inventurSessions = mutableListOf<InventurSessionRec>()
    val phoneEntries = mutableListOf<JSONObject>()

    // ── Laufzeit ──
    val sessions = mutableListOf<NetDateSession>()
    val pendingTwoFactor = mutableListOf<PendingTwoFactor>()
    val deviceLogins = mutableListOf<DeviceLogin>()
    val cloudUploads = mutableListOf<CloudUpload>()
    val syncReports = mutableListOf<JSONObject>()
    val fcmTokens = mutableMapOf<String, String>()
    /** Medien unter `uploads/…` (Pfad ohne führenden Schrägstrich) → Bytes. */
    val media = mutableMapOf<String, ByteArray>()
    val requests = mutableListOf<RecordedRequest>()
    val injectedFailures = mutableListOf<InjectedFailure>()
    /** Wenn gesetzt, bekommt die nächste angemeldete Anfrage ein neues Token im Header X-Access-Token. */
    var renewTokenOnNextRequest: Boolean = false

    private var nextId = 10_000

    private val relDate = Regex("^@([+-]?\\d+)(?:[ T](\\d{1,2}:\\d{2}(?::\\d{2})?))?$")

    init {
        load(JSONObject(seedJson))
    }

    fun newId(): Int = synchronized(this) { ++nextId }

    fun newToken(): String {
        val b = ByteArray(24)
        random.nextBytes(b)
        return b.joinToString("") { String.format("%02x", it) }
    }

    fun now(): LocalDateTime = LocalDateTime.of(today, LocalTime.now().withNano(0))

    fun nowTs(): String = now().format(tsFmt)

    fun deDate(iso: String?): String = try {
        LocalDate.parse(iso!!.take(10)).format(deFmt)
    } catch (_: Exception) {
        iso.orEmpty()
    }

    // ── Seed ─────────────────────────────────────────────

    /** Ersetzt "@±N" (Datum) und "@±N HH:mm" (Zeitstempel) relativ zu [today], rekursiv. */
    private fun resolve(v: Any?): Any? = when (v) {
        is JSONObject -> {
            val out = JSONObject()
            for (k in v.keys()) out.put(k, resolve(v.opt(k)))
            out
        }
        is JSONArray -> JSONArray().also { a -> for (i in 0 until v.length()) a.put(resolve(v.opt(i))) }
        is String -> relDate.find(v.trim())?.let { m ->
            val d = today.plusDays(m.groupValues[1].toLong())
            val t = m.groupValues[2]
            if (t.isEmpty()) d.toString() else LocalDateTime.of(d, LocalTime.parse(if (t.length == 4) "0$t" else t)).format(tsFmt)
        } ?: v
        else -> v
    }

    private fun load(raw: JSONObject) {
        val seed = resolve(raw) as JSONObject
        seed.optJSONObject("server")?.let { s ->
            serverName = s.optString("name", serverName)
            holidaysEnabled = s.optBoolean("holidays_enabled", true)
            tokenTtlMinutes = s.optLong("token_ttl_minutes", tokenTtlMinutes)
            pending2faMinutes = s.optLong("pending_2fa_minutes", pending2faMinutes)
        }
        seed.optJSONObject("update")?.let { u ->
            updateApkName = u.optString("apk", updateApkName)
            u.optJSONArray("releases")?.objects()?.let { releases.addAll(it) }
        }
        seed.optJSONArray("teams")?.objects()?.forEach {
            teams.add(NetDateTeam(it.optInt("id"), it.optString("name"), it.optString("color", "#607D8B")))
        }
        seed.optJSONArray("employees")?.objects()?.forEach {
            employees.add(
                NetDateEmployee(
                    it.optInt("id"), it.optString("name"), it.optString("short_code"),
                    it.str("pin"), it.intList("team_ids"), it.optBoolean("active", true),
                ),
            )
        }
        seed.optJSONArray("users")?.objects()?.forEach {
            users.add(
                NetDateUser(
                    id = it.optInt("id"),
                    username = it.optString("username"),
                    password = it.optString("password"),
                    fullName = it.optString("full_name"),
                    role = it.optString("role", "monteur"),
                    isAdmin = it.optBoolean("is_admin", false),
                    isBuero = it.optBoolean("is_buero", false),
                    appNetdateProjekt = it.optBoolean("app_netdate_projekt", false),
                    employeeId = it.intOrNull("employee_id"),
                    twoFactorCode = it.str("two_factor_code"),
                    inventoryRole = it.optString("inventory_role", "none"),
                    cloudEnabled = it.optBoolean("cloud_enabled", false),
                    cloudWifiOnly = it.optBoolean("cloud_wifi_only", true),
                    mustChangePassword = it.optBoolean("must_change_password", false),
                    active = it.optBoolean("active", true),
                ),
            )
        }
        seed.optJSONArray("setup_tokens")?.objects()?.forEach {
            setupTokens.add(
                SetupToken(
                    it.optString("token"), it.optString("username"),
                    LocalDate.parse(it.optString("expires", today.plusDays(7).toString())),
                    it.optBoolean("require_password_change", false),
                ),
            )
        }
        seed.optJSONArray("projects")?.objects()?.let { projects.addAll(it) }
        seed.optJSONArray("appointments")?.objects()?.forEach { a ->
            val off = a.optLong("day_offset", 0)
            a.remove("day_offset")
            a.put("termin_datum", today.plusDays(off).toString())
            appointments.add(a)
        }
        seed.optJSONArray("absences")?.objects()?.let { absences.addAll(it) }
        seed.optJSONArray("holidays")?.objects()?.let { holidays.addAll(it) }
        seed.optJSONArray("company_events")?.objects()?.let { companyEvents.addAll(it) }
        seed.optJSONArray("messages")?.objects()?.let { messages.addAll(it) }
        seed.optJSONArray("week_plans")?.objects()?.forEach { p ->
            val (y, w) = IsoWeek.of(today.plusWeeks(p.optLong("week_offset", 0)))
            val monday = IsoWeek.monday(y, w)
            val rows = mutableListOf<JSONObject>()
            p.optJSONArray("assignments")?.objects()?.forEach { a ->
                val days = a.intList("days").ifEmpty { listOfNotNull(a.intOrNull("day")) }
                for (d in days) {
                    val row = a.copy()
                    row.remove("days")
                    row.remove("day")
                    row.put("id", newId())
                    row.put("date", monday.plusDays(d.toLong()).toString())
                    rows.add(row)
                }
            }
            weekPlans.add(WeekPlan(y, w, p.optString("status", "draft"), p.str("published_at"), rows))
        }
        seed.optJSONArray("vehicles")?.objects()?.let { vehicles.addAll(it) }
        seed.optJSONArray("vehicle_events")?.objects()?.let { vehicleEvents.addAll(it) }
        seed.optJSONArray("vehicle_history")?.objects()?.let { vehicleHistory.addAll(it) }
        seed.optJSONArray("inventory_categories")?.objects()?.let { categories.addAll(it) }
        seed.optJSONArray("equipment")?.objects()?.forEach { e ->
            val holder = e.optJSONObject("holder")
            val location = e.str("location")
            val photoColor = e.str("photo_color")
            e.remove("holder")
            e.remove("location")
            e.remove("photo_color")
            val rec = EquipmentRec(e, holder?.optString("type", "storage") ?: "storage", holder?.intOrNull("id"), location)
            if (photoColor != null) {
                val path = "uploads/inventory/photos/${rec.id}-seed.jpg"
                media[path] = Media.icon(photoColor, "jpg", 320)
                e.put("photo_url", path)
            }
            equipment.add(rec)
        }
        seed.optJSONArray("inventory_movements")?.objects()?.let { movements.addAll(it) }
        seed.optJSONArray("phone_entries")?.objects()?.let { phoneEntries.addAll(it) }
        seed.optJSONArray("inventur_sessions")?.objects()?.forEach { s ->
            val session = buildInventurSession(
                s.optInt("id"), s.optString("holder_type"), s.optInt("holder_id"),
                s.optString("inventur_date", today.toString()), "Birgit Büro",
                s.optString("inventur_date", today.toString()) + " 08:00:00",
            )
            session.status = s.optString("status", "open")
            session.note = s.str("note")
            if (s.optBoolean("all_present", false)) session.lines.forEach { it.vorhanden = true; it.checked = true }
            inventurSessions.add(session)
        }
        // Ids of everything seeded stay below newId().
        val maxSeen = listOf(
            appointments.map { it.optInt("id") }, messages.map { it.optInt("id") }, vehicles.map { it.optInt("id") },
            vehicleEvents.map { it.optInt("id") }, vehicleHistory.map { it.optInt("id") }, equipment.map { it.id },
            movements.map { it.optInt("id") }, inventurSessions.map { it.id }, absences.map { it.optInt("id") },
            companyEvents.map { it.optInt("id") },
        ).flatten().maxOrNull() ?: 0
        if (maxSeen >= nextId) nextId = maxSeen + 1
    }

    // ── Nachschlagen ─────────────────────────────────────

    fun user(id: Int?): NetDateUser? = users.firstOrNull { it.id == id }
    fun userByName(name: String): NetDateUser? = users.firstOrNull { it.username.equals(name.trim(), ignoreCase = true) }
    fun employee(id: Int?): NetDateEmployee? = employees.firstOrNull { it.id == id }
    fun team(id: Int?): NetDateTeam? = teams.firstOrNull { it.id == id }
    fun project(id: Int?): JSONObject? = projects.firstOrNull { it.optInt("id") == id }
    fun vehicle(id: Int?): JSONObject? = vehicles.firstOrNull { it.optInt("id") == id }
    fun equipmentById(id: Int?): EquipmentRec? = equipment.firstOrNull { it.id == id }
    fun category(id: Int?): JSONObject? = categories.firstOrNull { it.optInt("id") == id }
    fun message(id: Int?): JSONObject? = messages.firstOrNull { it.optInt("id") == id }
    fun inventurSession(id: Int?): InventurSessionRec? = inventurSessions.firstOrNull { it.id == id }

    fun sessionFor(token: String): NetDateSession? = sessions.firstOrNull { it.token == token }

    fun teamIdsOf(user: NetDateUser): List<Int> = employee(user.employeeId)?.teamIds.orEmpty()

    fun displayName(user: NetDateUser): String = user.fullName.ifBlank { user.username }

    // ── Hilfen für Tests ─────────────────────────────────

    /** Lässt das Token ablaufen; die nächste Anfrage damit bekommt 401 "Sitzung abgelaufen". */
    fun expireSession(token: String) = synchronized(this) { sessionFor(token)?.expiresAtMs = 0L }

    fun expireAllSessions() = synchronized(this) { sessions.forEach { it.expiresAtMs = 0L } }

    /** Die nächsten [times] Anfragen, deren Pfad mit [routePrefix] beginnt, enden mit [code] und [detail]. */
    fun failNext(routePrefix: String, code: Int, detail: String, times: Int = 1) = synchronized(this) {
        injectedFailures.add(InjectedFailure(routePrefix, code, detail, times))
    }

    /** Veröffentlicht die Wochenplanung des Jahres/der KW (legt sie leer an, falls nötig). */
    fun publishWeek(year: Int, week: Int): WeekPlan = synchronized(this) {
        val plan = weekPlans.firstOrNull { it.year == year && it.week == week }
            ?: WeekPlan(year, week, "draft", null, mutableListOf()).also { weekPlans.add(it) }
        plan.status = "published"
        plan.publishedAt = nowTs()
        plan
    }

    /** Legt eine Nachricht für [username] an und gibt ihre Id zurück. */
    fun addMessage(username: String, title: String, body: String, msgType: String = "text", payload: JSONObject? = null, sender: String = "Büro"): Int =
        synchronized(this) {
            val u = userByName(username) ?: throw IllegalArgumentException("Unbekannter Benutzer $username")
            val id = newId()
            messages.add(
                jsonOf("id" to id, "user_id" to u.id, "msg_type" to msgType, "title" to title, "body" to body,
                    "sender_name" to sender, "payload" to payload, "created_at" to nowTs()),
            )
            id
        }

    /** Setzt die neueste Version im Update-Feed (oben in `releases`). */
    fun setLatestRelease(versionName: String, versionCode: Int, highlights: List<String> = emptyList(), released: Boolean = true) =
        synchronized(this) {
            releases.removeAll { it.optInt("versionCode") == versionCode }
            releases.add(0, jsonOf("version" to versionName, "versionCode" to versionCode, "date" to today.toString(),
                "released" to released, "highlights" to jsonArrayOf(highlights)))
            updateApkName = "NetDate-$versionName.apk"
        }

    fun equipmentPhoto(equipmentId: Int): ByteArray? =
        equipmentById(equipmentId)?.data?.str("photo_url")?.let { media[it.trimStart('/')] }

    // ── Darstellung: Benutzer ────────────────────────────

    fun userJson(u: NetDateUser): JSONObject = jsonOf(
        "id" to u.id,
        "username" to u.username,
        "full_name" to u.fullName,
        "is_admin" to u.isAdmin,
        "is_buero" to u.isBuero,
        "role" to u.role,
        "app_netdate_projekt" to (u.appNetdateProjekt || u.isAdmin),
        "must_change_password" to u.mustChangePassword,
    )

    fun meJson(s: NetDateSession): JSONObject {
        val u = user(s.userId)
        if (u == null) {
            val e = employee(s.guestEmployeeId)!!
            return jsonOf(
                "username" to "wp:${e.shortCode}", "full_name" to e.name, "is_admin" to false, "is_buero" to false,
                "role" to "wp_guest", "wochenplanung_only" to true, "wp_employee_id" to e.id,
                "app_netdate_projekt" to false, "inventory_role" to "none", "inventory_can_manage" to false,
            )
        }
        return userJson(u)
            .put("wochenplanung_only", false)
            .put("wp_employee_id", u.employeeId ?: 0)
            .put("inventory_role", if (u.canManageInventory) "manager" else u.inventoryRole)
            .put("inventory_can_manage", u.canManageInventory)
            .put("device_name", s.deviceName ?: JSONObject.NULL)
    }

    // ── Darstellung: Termine ─────────────────────────────

    fun weGeDisplay(appt: JSONObject): String {
        appt.str("we_ge_display")?.let { return it }
        val zd = appt.optJSONObject("zusatzdaten") ?: return ""
        val map = project(appt.optInt("project_id"))?.optJSONObject("we_ge_map") ?: return ""
        return if (map.optString("mode") == "combined") {
            zd.str(map.optString("combined_key")).orEmpty()
        } else {
            listOfNotNull(
                zd.str(map.optString("we_key"))?.let { "WE $it" },
                zd.str(map.optString("ge_key"))?.let { "GE $it" },
            ).joinToString(" · ")
        }
    }

    fun appointmentJson(a: JSONObject): JSONObject {
        val o = a.copy()
        val p = project(a.optInt("project_id"))
        val t = team(a.optInt("team_id"))
        o.put("project_name", p?.optString("name") ?: "Projekt")
        o.put("project_color", p?.optString("color") ?: "")
        o.put("team_name", t?.name ?: "")
        o.put("team_color", t?.color ?: "")
        o.put("objekt_status", a.optString("status"))
        weGeDisplay(a).takeIf { it.isNotEmpty() }?.let { o.put("we_ge_display", it) }
        return o
    }

    fun appointmentsVisibleTo(u: NetDateUser, myTeamsOnly: Boolean): List<JSONObject> {
        val mine = teamIdsOf(u)
        return appointments
            .filter { !myTeamsOnly || it.optInt("team_id") in mine }
            .sortedWith(compareBy<JSONObject>({ it.optString("termin_datum") }, { it.optString("uhrzeit_start") }, { it.optInt("id") }))
    }

    // ── Darstellung: Fahrzeuge ───────────────────────────

    fun vehicleLabel(v: JSONObject): String =
        listOfNotNull(v.str("name"), v.str("kennzeichen")).joinToString(" · ")

    fun vehicleJson(v: JSONObject): JSONObject {
        val o = v.copy()
        val ids = v.intList("assigned_employee_ids")
        o.put("assigned_employees", jsonArrayOf(ids.mapNotNull { employee(it) }.map { jsonOf("id" to it.id, "name" to it.name) }))
        v.intOrNull("stationed_project_id")?.let { pid -> o.put("stationed_project_name", project(pid)?.optString("name")) }
        return o
    }

    /** Erinnerungen (TÜV, Inspektion nach Datum/km, Kilometerstand) — gleiche Schwellen wie die App (45 Tage, 2000 km). */
    fun vehicleReminderReasons(v: JSONObject): List<JSONObject> {
        val out = mutableListOf<JSONObject>()
        val trailer = v.optString("vehicle_type") == "trailer"
        fun dateCheck(key: String, kind: String, name: String) {
            val iso = v.str(key) ?: return
            val d = try { LocalDate.parse(iso.take(10)) } catch (_: Exception) { return }
            val days = ChronoUnit.DAYS.between(today, d)
            if (days < 0) out.add(jsonOf("kind" to kind, "severity" to "overdue", "date" to iso, "label" to "$name überfällig seit ${deDate(iso)}"))
            else if (days <= 45) out.add(jsonOf("kind" to kind, "severity" to "soon", "date" to iso, "label" to "$name fällig am ${deDate(iso)}"))
        }
        dateCheck("next_tuv_date", "tuv", "TÜV")
        dateCheck("next_service_date", "service", "Inspektion")
        if (!trailer) {
            val odo = v.intOrNull("odometer_km")
            val next = v.intOrNull("next_service_km")
            if (odo != null && next != null) {
                val remain = next - odo
                if (remain <= 0) out.add(jsonOf("kind" to "service_km", "severity" to "overdue", "label" to "Inspektion überfällig (km)"))
                else if (remain <= 2000) out.add(jsonOf("kind" to "service_km", "severity" to "soon", "label" to "Inspektion in $remain km"))
            }
            val readAt = v.str("odometer_read_at")
            if (odo == null && readAt == null) {
                out.add(jsonOf("kind" to "odometer", "severity" to "soon", "label" to "Kilometerstand fehlt"))
            } else if (readAt != null) {
                val age = try { ChronoUnit.DAYS.between(LocalDate.parse(readAt.take(10)), today) } catch (_: Exception) { 0L }
                if (age > 365) out.add(jsonOf("kind" to "odometer", "severity" to "soon", "label" to "Kilometerstand älter als $age Tage"))
            }
        }
        return out
    }

    fun vehicleReminderJson(v: JSONObject): JSONObject? {
        val reasons = vehicleReminderReasons(v)
        if (reasons.isEmpty()) return null
        val severity = if (reasons.any { it.optString("severity") == "overdue" }) "overdue" else "soon"
        return jsonOf("name" to v.optString("name"), "kennzeichen" to v.str("kennzeichen"), "vehicle_type" to v.optString("vehicle_type", "vehicle"),
            "severity" to severity, "reasons" to jsonArrayOf(reasons)).withIds(v.optInt("id"))
    }

    fun addVehicleHistory(vehicleId: Int, summary: String, by: String) {
        vehicleHistory.add(jsonOf("id" to newId(), "vehicle_id" to vehicleId, "changed_at" to nowTs(), "summary" to summary, "changed_by_name" to by))
    }

    /** Meldet einen Kilometerstand: prüft, setzt ihn am Fahrzeug und schreibt Ereignis und Verlauf. */
    fun recordOdometer(vehicleId: Int, km: Int, readAt: String?, by: String, source: String): JSONObject {
        val v = vehicle(vehicleId) ?: throw ApiError(404, "Fahrzeug nicht gefunden")
        if (v.optString("vehicle_type") == "trailer") throw ApiError(400, "Anhänger haben keinen Kilometerstand")
        if (km <= 0) throw ApiError(400, "Kilometerstand fehlt")
        val current = v.intOrNull("odometer_km")
        if (current != null && km < current) {
            throw ApiError(400, "Kilometerstand kleiner als zuletzt gemeldet ($current km)")
        }
        val date = readAt?.trim()?.takeIf { it.isNotEmpty() }?.let {
            try { LocalDate.parse(it.take(10)) } catch (_: Exception) { throw ApiError(400, "Ungültiges Ablesedatum") }
        } ?: today
        if (date.isAfter(today)) throw ApiError(400, "Ablesedatum liegt in der Zukunft")
        v.put("odometer_km", km)
        v.put("odometer_read_at", date.toString())
        vehicleEvents.add(
            jsonOf("id" to newId(), "vehicle_id" to vehicleId, "event_type" to "odometer", "type_label" to "Kilometerstand",
                "event_date" to date.toString(), "odometer_km" to km, "title" to "Kilometerstand gemeldet ($source)",
                "created_by_name" to by, "created_at" to nowTs()),
        )
        addVehicleHistory(vehicleId, "Kilometerstand $km km gemeldet", by)
        return v
    }

    // ── Darstellung: Inventar ────────────────────────────

    fun custodyLabel(e: EquipmentRec): String = when (e.holderType) {
        "employee" -> employee(e.holderId)?.name ?: "Mitarbeiter #${e.holderId}"
        "vehicle" -> vehicle(e.holderId)?.let { "Fahrzeug: ${vehicleLabel(it)}" } ?: "Fahrzeug #${e.holderId}"
        else -> "Lager"
    }

    fun equipmentJson(e: EquipmentRec): JSONObject {
        val o = e.data.copy()
        val cat = category(e.data.intOrNull("inventory_category_id"))
        o.put("inventory_category_name", cat?.optString("name") ?: JSONObject.NULL)
        if (!o.has("category")) o.put("category", cat?.optString("category") ?: "technik")
        o.put("icon_url", "uploads/inventory/icons/${o.optString("category", "technik")}.png")
        e.data.str("purchase_date")?.let { pd ->
            try {
                val days = ChronoUnit.DAYS.between(LocalDate.parse(pd.take(10)), today)
                o.put("age_years", Math.round(days / 365.25 * 10) / 10.0)
            } catch (_: Exception) {}
        }
        val label = custodyLabel(e)
        o.put("custody_label", label)
        o.put("custody_location", e.location ?: label)
        o.put("custody", jsonOf("type" to e.holderType, "employee_id" to e.holderId.takeIf { e.holderType == "employee" },
            "vehicle_id" to e.holderId.takeIf { e.holderType == "vehicle" }, "location" to (e.location ?: label), "label" to label))
        o.put("standard_label", e.data.str("default_slot") ?: "Lager")
        val lastOut = movements.filter { it.optInt("equipment_id") == e.id && it.optString("action") == "checkout" }
            .maxByOrNull { it.optString("created_at") }
        o.put("assignment_summary", if (e.holderType == "storage") "Im Lager" + (e.location?.let { " ($it)" } ?: "")
            else "Ausgegeben an $label" + (lastOut?.let { " seit ${deDate(it.optString("created_at"))}" } ?: ""))
        val lastUsage = movements.filter { it.optInt("equipment_id") == e.id && it.intOrNull("to_employee_id") != null }
            .maxByOrNull { it.optString("created_at") }
        if (lastUsage != null) {
            o.put("last_usage", jsonOf("date" to lastUsage.optString("created_at").take(10),
                "employee_name" to employee(lastUsage.intOrNull("to_employee_id"))?.name))
        }
        return o
    }

    fun movementJson(m: JSONObject): JSONObject {
        val o = m.copy()
        o.put("from_employee_name", employee(m.intOrNull("from_employee_id"))?.name ?: "")
        o.put("from_vehicle_name", vehicle(m.intOrNull("from_vehicle_id"))?.let { vehicleLabel(it) } ?: "")
        o.put("to_employee_name", employee(m.intOrNull("to_employee_id"))?.name ?: "")
        o.put("to_vehicle_name", vehicle(m.intOrNull("to_vehicle_id"))?.let { vehicleLabel(it) } ?: "")
        if (!o.has("from_location")) o.put("from_location", "")
        if (!o.has("to_location")) o.put("to_location", "")
        return o
    }

    /** Bucht eine Bewegung und setzt den neuen Verwahrer. */
    fun moveEquipment(e: EquipmentRec, action: String, toType: String, toId: Int?, note: String?, by: String, toLocation: String? = null) {
        val m = jsonOf("id" to newId(), "equipment_id" to e.id, "action" to action, "note" to note,
            "created_by_name" to by, "created_at" to nowTs())
        when (e.holderType) {
            "employee" -> m.put("from_employee_id", e.holderId)
            "vehicle" -> m.put("from_vehicle_id", e.holderId)
            else -> m.put("from_location", "storage")
        }
        when (toType) {
            "employee" -> m.put("to_employee_id", toId)
            "vehicle" -> m.put("to_vehicle_id", toId)
            else -> m.put("to_location", "storage")
        }
        movements.add(m)
        e.holderType = toType
        e.holderId = if (toType == "storage") null else toId
        e.location = if (toType == "storage") toLocation else null
    }

    fun heldBy(type: String, id: Int): List<EquipmentRec> =
        equipment.filter { it.holderType == type && it.holderId == id && it.data.optBoolean("is_active", true) }

    fun holderLabel(type: String, id: Int): String? = when (type) {
        "employee" -> employee(id)?.name
        "vehicle" -> vehicle(id)?.let { vehicleLabel(it) }
        else -> null
    }

    fun buildInventurSession(id: Int, holderType: String, holderId: Int, date: String, by: String, createdAt: String): InventurSessionRec {
        val label = holderLabel(holderType, holderId) ?: throw ApiError(404, "Träger nicht gefunden")
        val lines = mutableListOf<InventurLineRec>()
        var lineId = id * 1000
        for (e in heldBy(holderType, holderId).sortedBy { it.data.optString("inventory_number") }) {
            lines.add(InventurLineRec(++lineId, e.id, e.data.str("inventory_number"), e.data.optString("name"), false))
            e.data.optJSONArray("accessories")?.objects()?.forEach { a ->
                lines.add(InventurLineRec(++lineId, e.id, a.str("inventory_number"), a.optString("name"), true))
            }
        }
        return InventurSessionRec(id, holderType, holderId, label, date, "open", null, by, createdAt, lines)
    }

    fun inventurSummaryJson(s: InventurSessionRec): JSONObject {
        val checked = s.lines.count { it.checked }
        val present = s.lines.count { it.checked && it.vorhanden == true }
        return jsonOf(
            "holder_type" to s.holderType, "holder_id" to s.holderId, "holder_label" to s.holderLabel,
            "inventur_date" to s.inventurDate, "status" to s.status, "line_count" to s.lines.size,
            "checked_count" to present, "open_count" to s.lines.size - checked,
            "present_count" to present,
            "missing_count" to s.lines.count { it.checked && it.vorhanden == false },
            "note" to s.note, "created_by_name" to s.createdByName, "created_at" to s.createdAt,
            "completed_at" to s.completedAt,
        ).withIds(s.id)
    }

    fun inventurDetailJson(s: InventurSessionRec): JSONObject = inventurSummaryJson(s).put(
        "lines",
        jsonArrayOf(s.lines.map {
            jsonOf("equipment_id" to it.equipmentId, "inventory_number" to it.inventoryNumber, "name" to it.name,
                "note" to it.note, "vorhanden" to (if (it.checked) it.vorhanden else null), "is_accessory" to it.isAccessory,
                "checked" to it.checked).withIds(it.id)
        }),
    )

    // ── Darstellung: Wochenplanung ───────────────────────

    fun weekJson(year: Int, week: Int, plan: WeekPlan?): JSONObject {
        val monday = IsoWeek.monday(year, week)
        return jsonOf("year" to year, "week" to week, "status" to (plan?.status ?: "draft"),
            "date_from" to monday.toString(), "date_to" to monday.plusDays(6).toString(),
            "published_at" to plan?.publishedAt)
    }

    fun assignmentJson(a: JSONObject): JSONObject {
        val o = a.copy()
        val e = employee(a.intOrNull("employee_id"))
        val p = project(a.intOrNull("project_id"))
        val v = vehicle(a.intOrNull("vehicle_id"))
        val t = vehicle(a.intOrNull("trailer_id"))
        val date = LocalDate.parse(a.optString("date"))
        o.put("weekday", WEEKDAY_SHORT[date.dayOfWeek.value - 1])
        o.put("employee_name", e?.name ?: "")
        o.put("short_code", e?.shortCode ?: "")
        o.put("project_name", p?.optString("name") ?: "")
        o.put("project_color", p?.optString("color") ?: "")
        o.put("site", a.optString("site", ""))
        o.put("vehicle_name", v?.optString("name") ?: JSONObject.NULL)
        o.put("kennzeichen", v?.str("kennzeichen") ?: JSONObject.NULL)
        o.put("trailer_name", t?.optString("name") ?: JSONObject.NULL)
        o.put("trailer_kennzeichen", t?.str("kennzeichen") ?: JSONObject.NULL)
        if (!o.has("note")) o.put("note", "")
        return o
    }

    /** Abwesenheiten (eigene und Team) eines Mitarbeiters, die sich mit [from]..[to] überschneiden. */
    fun absencesOfEmployee(empId: Int, from: LocalDate, to: LocalDate): List<JSONObject> {
        val teamsOf = employee(empId)?.teamIds.orEmpty()
        return absences.filter { a ->
            val own = a.optString("type", "user") == "user" && a.intOrNull("employee_id") == empId
            val team = a.optString("type") == "team" && a.intOrNull("team_id") in teamsOf
            (own || team) && overlaps(a.optString("start_date"), a.optString("end_date"), from, to)
        }
    }

    fun overlaps(startIso: String, endIso: String, from: LocalDate, to: LocalDate): Boolean = try {
        val s = LocalDate.parse(startIso.take(10))
        val e = LocalDate.parse(endIso.ifBlank { startIso }.take(10))
        !e.isBefore(from) && !s.isAfter(to)
    } catch (_: Exception) {
        false
    }

    fun inRange(iso: String, from: LocalDate, to: LocalDate): Boolean = try {
        val d = LocalDate.parse(iso.take(10))
        !d.isBefore(from) && !d.isAfter(to)
    } catch (_: Exception) {
        false
    }
}
