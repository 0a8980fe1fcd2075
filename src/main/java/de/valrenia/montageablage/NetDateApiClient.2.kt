package de.valrenia.montageablage

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object NetDateApiClient {

    data class ApiSyncResult(
        val success: Boolean,
        val entries: List<PhoneIndex.ServerEntry>? = null,
        val stats: JSONObject? = null,
        val error: String? = null,
    )

    /**
     * Read timeout for normal calls. CONNECT_TIMEOUT_MS limits only connection setup, to 20 s.
     */
    private const val TIMEOUT_MS = 60_000
    private const val CONNECT_TIMEOUT_MS = 20_000

    fun loginWochenplanung(base: String, shortCode: String, pin: String, userAgent: String?): ApiLoginResult {
        val body = JSONObject()
            .put("short_code", shortCode.trim())
            .put("pin", pin.trim())
        return try {
            val (code, res) = request(base, "/auth/wochenplanung-login", "POST", null, body, userAgent)
            if (code == 200 && res.has("access_token")) {
                // If the server sends no username, it falls back to "wp:" plus the trimmed short
                // code, e.g. "wp:AB12".
                val un = res.optString("username", "wp:${shortCode.trim()}")
                val full = res.optString("full_name", "").trim().ifEmpty { null }
                // Zero or negative ids, including a missing field, become null.
                val eid = res.optInt("employee_id", 0).takeIf { it > 0 }
                ApiLoginResult(
                    ok = true,
                    token = res.optString("access_token"),
                    username = un,
                    full_name = full,
                    hauptrolle = "wp_guest",
                    app_netdate_wochenplanung = true,
                    employee_id = eid,
                )
            } else {
                val msg = res.optString("detail").ifBlank { "Anmeldung fehlgeschlagen ($code)" }
                ApiLoginResult(ok = false, error = msg)
            }
        } catch (e: Exception) {
            ApiLoginResult(ok = false, error = e.message ?: "Anmeldung fehlgeschlagen")
        }
    }

    fun fetchLatestPublishedWochenplanung(
        base: String,
        token: String,
        userAgent: String? = null,
    ): ApiWochenplanungLatestPublishedResult {
        return try {
            val (code, res) = request(base, "/wochenplanung/latest-published", "GET", token, null, userAgent)
            if (code == 200) {
                val week = res.optJSONObject("week")
                // A 200 without a "week" object is still a success, with year, week and
                // publishedAt all null.
                if (week == null) {
                    ApiWochenplanungLatestPublishedResult(ok = true)
                } else {
                    ApiWochenplanungLatestPublishedResult(
                        ok = true,
                        projectYear = week.optInt("year", 0).takeIf { it > 0 },
                        calendarWeek = week.optInt("week", 0).takeIf { it > 0 },
                        publishedAt = week.optString("published_at", "").takeIf { it.isNotBlank() && it != "null" },
                    )
                }
            } else {
                ApiWochenplanungLatestPublishedResult(
                    ok = false,
                    error = res.optString("detail").ifBlank { "Wochenplanung nicht geladen ($code)" },
                )
            }
        } catch (e: Exception) {
            ApiWochenplanungLatestPublishedResult(ok = false, error = e.message ?: "Wochenplanung nicht geladen")
        }
    }

    fun fetchWochenplanungWeek(
        base: String,
        token: String,
        year: Int,
        week: Int,
        userAgent: String? = null,
    ): ApiWochenplanungBoardResult {
        return try {
            val path = "/wochenplanung/weeks/$year/$week"
            val (code, res) = request(base, path, "GET", token, null, userAgent)
            if (code != 200) {
                return ApiWochenplanungBoardResult(
                    ok = false,
                    error = res.optString("detail").ifBlank { "Wochenplanung nicht geladen ($code)" },
                )
            }
            ApiWochenplanungBoardResult(ok = true, data = res)
        } catch (e: Exception) {
            ApiWochenplanungBoardResult(ok = false, error = e.message ?: "Wochenplanung nicht geladen")
        }
    }

    fun fetchWochenplanungMine(
        base: String,
        token: String,
        year: Int? = null,
        week: Int? = null,
        userAgent: String? = null,
    ): ApiWochenplanungMineResult {
        // Only the given parameters are added. For example, week=7 alone gives
        // "/wochenplanung/mine?week=7", and neither gives the bare path.
        val q = buildList<String> {
            year?.let { add("year=$it") }
            week?.let { add("week=$it") }
        }.joinToString("&")
        val path = if (q.isEmpty()) "/wochenplanung/mine" else "/wochenplanung/mine?$q"
        return try {
            val (code, res) = request(base, path, "GET", token, null, userAgent)
            if (code != 200) {
                return ApiWochenplanungMineResult(
                    ok = false,
                    error = res.optString("detail").ifBlank { "Wochenplanung nicht geladen ($code)" },
                )
            }
            ApiWochenplanungMineResult(ok = true, data = res)
        } catch (e: Exception) {
            ApiWochenplanungMineResult(ok = false, error = e.message ?: "Wochenplanung nicht geladen")
        }
    }

    /** Zwei-Faktor-Bestaetigung (Login), optional mit setup_token. */
    fun verify2fa(
        base: String,
        pendingToken: String,
        code: String,
        userAgent: String,
        deviceInstallId: String,
        deviceName: String,
        setupToken: String? = null,
    ): ApiLoginResult {
        val body = JSONObject()
            .put("pending_token", pendingToken)
            .put("code", code.trim())
            .put("client", "netdate_app")
            .put("device_install_id", deviceInstallId)
            .put("device_name", deviceName.trim())
        // setup_token is sent only when non-blank, so a plain verify carries no empty field.
        if (!setupToken.isNullOrBlank()) {
            body.put("setup_token", setupToken.trim())
        }
        // Nothing here catches an exception from request, so it reaches the caller, unlike the
        // other calls in this object.
        val (status, res) = request(base, "/auth/2fa/verify", "POST", null, body, userAgent)
        return if (status == 200 && res.has("access_token")) {
            val user = res.optJSONObject("user")
            ApiLoginResult(
                ok = true,
                token = res.optString("access_token"),
                username = user?.optString("username")?.trim()?.takeIf { it.isNotEmpty() },
                full_name = user?.optString("full_name", "")?.trim()?.takeIf { it.isNotEmpty() },
                is_admin = user?.optBoolean("is_admin", false) == true,
                is_buero = user?.optBoolean("is_buero", false) == true,
                hauptrolle = user?.optString("role", "")?.trim()?.takeIf { it.isNotEmpty() },
                app_netdate_projekt = user?.let {
                    // Admins always get project-app access, even when app_netdate_projekt is false
                    // or missing.
                    it.optBoolean("app_netdate_projekt", false) || it.optBoolean("is_admin", false)
                } == true,
            )
        } else {
            ApiLoginResult(ok = false, error = res.optString("detail").ifBlank { "2FA fehlgeschlagen ($status)" })
        }
    }

    data class ApiProject(val id: Int, val name: String, val displayConfig: JSONObject?)

    /** Projektliste inkl. Zusatz-Konfiguration (GET /projects). */
    fun fetchProjects(base: String, token: String, userAgent: String? = null): Pair<List<ApiProject>, String?> {
        return try {
            // The status code is not checked. An error body that is not a JSON array fails the
            // parse and ends in the catch branch.
            val response = readProjectsArray(base, token, userAgent)
            val arr = JSONArray(response)
            val list = (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                ApiProject(
                    id = o.optInt("id"),
                    name = o.optString("name", "Projekt"),
                    displayConfig = ZusatzDisplayHelper.configFromProjectJson(o),
                )
            }
            list to null
        } catch (e: Exception) {
            // Any failure yields an empty list plus a message, never a partial list.
            emptyList<ApiProject>() to (e.message ?: "Projekte nicht geladen")
        }
    }

    private fun readProjectsArray(base: String, token: String, userAgent: String? = null): String {
        val url = URL(apiUrl(base, "/projects"))
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Accept", "application/json")
        userAgent?.takeIf { it.isNotBlank() }?.let { conn.setRequestProperty("User-Agent", it) }
        captureRenewedToken(conn)
        val response = readBody(conn)
        conn.disconnect()
        return response
    }

    /** Projekt-ID -> Anzeige-Konfiguration (aus /projects). */
    fun fetchProjectDisplayConfigs(base: String, token: String, userAgent: String? = null): Map<Int, JSONObject> {
        // The error from fetchProjects is dropped, so a failed load and projects without any
        // display config both give an empty map.
        return fetchProjects(base, token, userAgent).first.mapNotNull { p ->
            p.displayConfig?.let { p.id to it }
        }.toMap()
    }

    /**
     * Empty selection returns before any connection is opened.
     */
    fun fetchCallerEntries(base: String, token: String, projectIds: List<Int>, userAgent: String? = null): ApiSyncResult {
        if (projectIds.isEmpty()) {
            return ApiSyncResult(success = false, error = "Keine Projekte gewählt")
        }
        val path = "/caller-id/entries?project_ids=${projectIds.joinToString(",")}"
        val url = URL(apiUrl(base, path))
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        // Caller entries for many projects can take longer, so the read timeout is 120 s here
        // instead of the shared 60 s.
        conn.readTimeout = 120_000
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Accept", "application/json")
        userAgent?.takeIf { it.isNotBlank() }?.let { conn.setRequestProperty("User-Agent", it) }
        // The status code is read before the renewed token is captured and the body is read. A
        // non-200 body still has to parse as JSON, or the parse error text becomes the result.
        val code = conn.responseCode
        captureRenewedToken(conn)
        val response = readBody(conn)
        conn.disconnect()
        return try {
            val json = JSONObject(response)
            if (code != 200) {
                return ApiSyncResult(
                    success = false,
                    error = json.optString("detail", "Sync fehlgeschlagen ($code)"),
                )
            }
            val arr = json.optJSONArray("entries") ?: JSONArray()
            val entries = (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val phone = o.optString("phone").trim()
                if (phone.isEmpty()) return@mapNotNull null
                PhoneIndex.ServerEntry(
                    phone = phone,
                    contactName = o.optString("contactName", "").trim(),
                    title = o.optString("title", "").trim(),
                    project = o.optString("project", "").trim(),
                    anschluss = o.optString("anschluss", "").trim(),
                    objectId = if (o.has("objectId") && !o.isNull("objectId")) o.optInt("objectId") else null,
                    projectId = o.optInt("projectId", 0),
                )
            }
            ApiSyncResult(success = true, entries = entries, stats = json.optJSONObject("stats"))
        } catch (e: Exception) {
            ApiSyncResult(success = false, error = e.message ?: "Antwort ungültig")
        }
    }

    fun fetchAppointmentsForDay(
        base: String,
        token: String,
        dateIso: String,
        userAgent: String? = null,
        myTeamsOnly: Boolean = true,
    ): ApiDayAppointmentsResult {
        val teamsParam = if (myTeamsOnly) "&my_teams_only=1" else "&my_teams_only=0"
        // dateIso is URL-encoded, so characters such as '+' or ':' survive the query string.
        val encoded = URLEncoder.encode(dateIso, "UTF-8")
        val path = "/user/today-appointments?date=$encoded$teamsParam"
        val (code, res) = request(base, path, "GET", token, null, userAgent)
        // The day list is pending entries first, then done entries, in server order.
        if (code == 200) {
            val items = mutableListOf<JSONObject>()
            res.optJSONArray("pending")?.let { appendJsonObjects(it, items) }
            res.optJSONArray("done")?.let { appendJsonObjects(it, items) }
            return ApiDayAppointmentsResult(success = true, appointments = items)
        }
        // Rueckfall auf die allgemeine Terminliste, gefiltert auf den Tag
        val list = fetchMyAppointmentsRaw(base, token, 200, myTeamsOnly, dateIso, userAgent)
        return if (list.success) {
            ApiDayAppointmentsResult(success = true, appointments = list.appointments)
        } else {
            val msg = res.optString("detail").ifBlank {
                list.error ?: "Termine nicht geladen ($code)"
            }
            ApiDayAppointmentsResult(success = false, error = msg)
        }
    }

    fun fetchUpcomingAppointments(
        base: String,
        token: String,
        limit: Int = 50,
        myTeamsOnly: Boolean = true,
        userAgent: String? = null,
    ): ApiAppointmentsListResult {
        // No date filter, so this returns up to limit upcoming appointments.
        return fetchMyAppointmentsRaw(base, token, limit, myTeamsOnly, null, userAgent)
    }

}
