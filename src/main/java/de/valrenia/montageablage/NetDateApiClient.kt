/*
 * Wraps the app's server API in blocking HttpURLConnection calls. Each network method builds a
 * path under <base>/api.php, sends a GET, POST, PUT or DELETE with a bearer token, and turns the
 * JSON reply into a result object, a Pair or null. Most calls go through request, which sets
 * headers and timeouts, writes an optional JSON body, reads the status and parses the body. The
 * multipart uploads, the project list, the phone entries, the appointment list and the Excel
 * download open their own connections instead. After a response the X-Access-Token header is
 * checked, and a changed token is saved to FolderPrefs, but only once bindAppContext has stored a
 * context. Error text comes from the server's detail field where present, otherwise from a fixed
 * German message that includes the status code; nested data classes and private factory functions
 * at the end give the parsed results their shapes.
 */
package de.valrenia.montageablage

import android.content.Context
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStreamWriter
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Apart from the weak context reference it holds no state, so every network method takes the
 * server base and token as arguments. The calls block on network I/O, so on Android they must run
 * off the main thread.
 */
object NetDateApiClient {

    /** Für proaktives Token-Erneuern mit den FolderPrefs. */
    @Volatile
    private var appContextRef: WeakReference<Context>? = null


    /**
     * Keeps only a weak reference to the application context, not to the Context passed in.
     * captureRenewedToken and changePassword reach FolderPrefs through it without keeping a
     * component alive. Until this is called, or after the reference has been cleared, renewed
     * tokens are not stored and changePassword has no stored token to fall back on.
     */
    fun bindAppContext(ctx: Context) {
        appContextRef = WeakReference(ctx.applicationContext)
    }


    /**
     * Übernimmt ein vom Server als `X-Access-Token` zurückgesendetes, erneuertes Token
     * in die FolderPrefs. Ignoriert identische/leere Werte.
     */
    private fun captureRenewedToken(conn: HttpURLConnection) {
        // A missing header and a header holding only spaces both end up empty here and stop the
        // method.
        val newToken = conn.getHeaderField("X-Access-Token")?.trim().orEmpty()
        if (newToken.isEmpty()) return
        // Without a bound context there is nowhere to store the token, so it is dropped without
        // any error.
        val ctx = appContextRef?.get() ?: return
        // Skips the write when the server repeats the token that is already stored, so responses
        // with an unchanged token cause no preference writes.
        if (newToken == FolderPrefs.getApiToken(ctx)) return
        // Rewrites the token together with the stored username and full name, so the saved account
        // identity stays the same and only the token changes.
        FolderPrefs.setApiToken(
            ctx,
            newToken,
            FolderPrefs.getApiUsername(ctx),
            FolderPrefs.getApiFullName(ctx)
        )
    }


    fun normalizeBaseUrl(raw: String): String {
        val s = raw.trim().trimEnd('/')
        // Blank input gives an empty string rather than a bare scheme, so an unset server stays
        // recognisably empty for callers.
        if (s.isEmpty()) return ""
        // Any value without an http or https prefix, compared case-insensitively, is taken to be
        // HTTPS.
        return if (!s.startsWith("http://", true) && !s.startsWith("https://", true)) {
            "https://$s"
        } else {
            s
        }
    }


    private fun apiUrl(base: String, path: String): String {
        val b = normalizeBaseUrl(base)
        // Adds the leading slash when it is missing, so "auth/me" and "/auth/me" produce the same
        // URL.
        val p = if (path.startsWith("/")) path else "/$path"
        return "$b/api.php$p"
    }


    /**
     * Returns the body text for any status. HttpURLConnection's inputStream throws for error
     * statuses, so failed replies are read from errorStream instead.
     */
    private fun readBody(conn: HttpURLConnection): String {
        // Only 2xx counts as success here; any other status, 3xx included, is read from
        // errorStream.
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        // errorStream can be null when the server sent no body, which ends as an empty string; use
        // closes the reader after the whole text is read.
        return stream?.bufferedReader()?.use { it.readText() }.orEmpty()
    }


    /**
     * Shared JSON round trip that returns the status code with the parsed body. It throws only on
     * URL, connection or I/O errors, which the calling methods either catch or pass on. The
     * returned object is never null: an empty reply becomes an empty object, and a non-JSON reply
     * becomes an object whose only key is _raw, holding the text.
     */
    private fun request(
        base: String,
        path: String,
        method: String = "GET",
        token: String? = null,
        jsonBody: JSONObject? = null,
        userAgent: String? = null,
    ): Pair<Int, JSONObject> {
        // openConnection does not contact the server yet; the connection is made when the body is
        // written or the status code is read.
        val conn = URL(apiUrl(base, path)).openConnection() as HttpURLConnection
        conn.requestMethod = method
        // Waits 20 s to connect and 60 s for data, in milliseconds as HttpURLConnection expects.
        // readProjectsArray and the uploads set their own values.
        conn.connectTimeout = 20_000
        conn.readTimeout = 60_000
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // A blank user agent is not sent, so the connection's default User-Agent value stays in
        // place.
        if (!userAgent.isNullOrBlank()) conn.setRequestProperty("User-Agent", userAgent)
        // A null or blank token means no Authorization header at all, as in the login calls, which
        // pass none.
        if (!token.isNullOrBlank()) {
            conn.setRequestProperty("Authorization", "Bearer $token")
        }
        // Only requests with a body switch to output mode; GET and DELETE calls that pass null
        // send nothing after the headers.
        if (jsonBody != null) {
            conn.doOutput = true
            // Closing the writer closes the connection's output stream, which ends the request
            // body before the status code is read below.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { w ->
                w.write(jsonBody.toString())
            }
        }
        // Reading the status sends the request if it has not gone out yet and waits for the
        // response headers, which makes the X-Access-Token header readable in the next step.
        val code = conn.responseCode
        // Proaktives Token-Erneuern — vor readBody.
        captureRenewedToken(conn)
        // Because the token check has already run, a renewed token is saved even if reading the
        // body here throws.
        val text = readBody(conn)
        // Disconnects once the body is fully read; from here on only the text in memory is used.
        conn.disconnect()
        // Parse failures never escape: any exception from the JSON constructor turns into the _raw
        // fallback below.
        val obj = try {
            if (text.isBlank()) JSONObject() else JSONObject(text)
        } catch (_: Exception) {
            // Keeps the unparsed text, which fetchMessages shows in part as an error message when
            // no detail is present.
            JSONObject().put("_raw", text)
        }
        // Callers must check the status themselves; a 4xx or 5xx still comes back as a normal pair
        // with whatever body the server sent.
        return code to obj
    }


    /**
     * Password login with three outcomes. Success returns the token and the user flags. A second
     * factor returns requires2Fa with a pending token for verify2fa. Anything else is a failure
     * with an error text. Network exceptions thrown by request are not caught here and reach the
     * caller.
     */
    fun login(
        base: String,
        username: String,
        password: String,
        userAgent: String,
        deviceInstallId: String,
        deviceName: String,
        setupToken: String? = null,
    ): ApiLoginResult {
        // The password is sent exactly as given, while username and device name are trimmed;
        // client is fixed to netdate_app.
        val body = JSONObject()
            .put("username", username.trim())
            .put("password", password)
            .put("client", "netdate_app")
            .put("device_install_id", deviceInstallId)
            .put("device_name", deviceName.trim())
        // setup_token is included only when a non-blank value was passed, and it is then trimmed.
        if (!setupToken.isNullOrBlank()) {
            body.put("setup_token", setupToken.trim())
        }
        val (code, json) = request(base, "/auth/login", "POST", jsonBody = body, userAgent = userAgent)
        // Success needs both status 200 and an access_token key; a 200 without a token falls
        // through to the 2FA and error checks. If the user object is missing, the username falls
        // back to the trimmed input and all flags are false.
        if (code == 200 && json.has("access_token")) {
            val user = json.optJSONObject("user")
            return ApiLoginResult(
                ok = true,
                token = json.optString("access_token"),
                username = user?.optString("username") ?: username.trim(),
                fullName = user?.optString("full_name", "")?.trim()?.takeIf { it.isNotEmpty() },
                isAdmin = user?.optBoolean("is_admin", false) == true,
                isBuero = user?.optBoolean("is_buero", false) == true,
                role = user?.optString("role", "")?.trim()?.takeIf { it.isNotEmpty() },
                appNetdateProjekt = user?.optBoolean("app_netdate_projekt", false) == true ||
                    user?.optBoolean("is_admin", false) == true,
            )
        }
        // Checked whatever the status code is, so a second-factor reply is recognised on any code.
        // The username falls back to the trimmed input when the reply has none.
        if (json.optBoolean("requires_2fa_verify")) {
            return ApiLoginResult(
                ok = false,
                requires2Fa = true,
                pendingToken = json.optString("pending_token"),
                username = json.optString("username", username.trim()),
            )
        }
        // Falls back to a message with the status code, e.g. "Login fehlgeschlagen (401)" for a
        // 401 reply without detail.
        val err = json.optString("detail").ifBlank { "Login fehlgeschlagen ($code)" }
        return ApiLoginResult(ok = false, apiError = err)
    }


    /** Aktuelles Benutzerprofil vom Server (GET /auth/me); null bei Fehler. */
    fun fetchCurrentUser(base: String, token: String, userAgent: String? = null): ApiUserProfile? {
        // Token-only GET; any status other than 200 gives null, and network exceptions are not
        // caught.
        val (code, json) = request(base, "/auth/me", token = token, userAgent = userAgent)
        if (code != 200) return null
        val un = json.optString("username", "").trim()
        // A reply without a non-blank username is treated as a failure, so callers never get a
        // profile with an empty name.
        if (un.isEmpty()) return null
        // Missing flags default to false. A wp_employee_id of 0 or below becomes null.
        // inventory_role defaults to none, also when sent blank. app_netdate_projekt is set for
        // admins too.
        return ApiUserProfile(
            username = un,
            fullName = json.optString("full_name", "").trim(),
            isAdmin = json.optBoolean("is_admin", false),
            isBuero = json.optBoolean("is_buero", false),
            role = json.optString("role", "").trim(),
            wochenplanungOnly = json.optBoolean("wochenplanung_only", false),
            wpEmployeeId = json.optInt("wp_employee_id", 0).takeIf { it > 0 },
            appNetDateProjekt = json.optBoolean("app_netdate_projekt", false) ||
                json.optBoolean("is_admin", false),
            inventoryRole = json.optString("inventory_role", "none").trim().ifBlank { "none" },
            inventoryCanManage = json.optBoolean("inventory_can_manage", false),
        )
    }


    /** Nextcloud-Sync-Status dieses Mitarbeiters (GET /app/cloud-config). */
    fun fetchCloudConfig(base: String, token: String, userAgent: String? = null): NextcloudDokuSync.CloudConfig? {
        // Three outcomes: null when the request throws, a disabled config for any non-200 status,
        // and the server's values otherwise.
        return try {
            val (code, json) = request(base, "/app/cloud-config", token = token, userAgent = userAgent)
            // The return inside try leaves fetchCloudConfig itself; a failed status disables sync
            // instead of reporting an error. On success wifi_only defaults to true when the key is
            // missing.
            if (code != 200) return NextcloudDokuSync.CloudConfig(enabled = false)
            NextcloudDokuSync.CloudConfig(
                enabled = json.optBoolean("enabled", false),
                wifiOnly = json.optBoolean("wifi_only", true)
            )
        } catch (_: Exception) {
            null
        }
    }


    /**
     * Lädt eine Projekt-Datei über den Server hoch (multipart POST /app/cloud-upload).
     * [openStream] liefert den Dateiinhalt. Gibt null bei Erfolg, sonst eine Fehlermeldung zurück.
     */
    fun uploadCloudFile(
        base: String,
        token: String,
        project: String,
        anschluss: String,
        workName: String,
        fileName: String,
        mimeType: String,
        openStream: () -> InputStream?,
        userAgent: String? = null,
    ): String? {
        // The boundary is built from the current time in milliseconds. It separates the form parts
        // in the body and in the Content-Type header below, so both must use the same value.
        val boundary = "----NetDateCloud${System.currentTimeMillis()}"
        // Opening and configuring the connection has its own catch, so a bad URL returns an error
        // text before the try that needs conn in its finally block.
        val conn = try {
            (URL(apiUrl(base, "/app/cloud-upload")).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 30_000
                readTimeout = 180_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                setRequestProperty("Authorization", "Bearer $token")
                if (!userAgent.isNullOrBlank()) setRequestProperty("User-Agent", userAgent)
            }
        } catch (e: Exception) {
            // Result convention for this method: null means uploaded, and any string is the error
            // to show.
            return e.message ?: "Upload fehlgeschlagen"
        }
        // From here on every path, including the early return for an unreadable file, passes
        // through finally and disconnects.
        return try {
            conn.outputStream.use { out ->
                fun field(name: String, value: String) {
                    // Writes one text field: boundary line, Content-Disposition header, blank
                    // line, value and CRLF. Values are sent as UTF-8 without any escaping.
                    out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray(Charsets.UTF_8))
                }
                field("project", project)
                field("anschluss", anschluss)
                field("work_name", workName)
                // A double quote would end the quoted filename early, so it becomes an underscore;
                // e.g. a"b.pdf is sent as a_b.pdf.
                val cleanName = fileName.replace("\"", "_")
                // Header of the file part; a blank mimeType is sent as application/octet-stream.
                out.write(
                    ("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$cleanName\"\r\n" +
                        "Content-Type: ${mimeType.ifBlank { "application/octet-stream" }}\r\n\r\n")
                        .toByteArray(Charsets.UTF_8)
                )
                // openStream is called only after the text fields are written. If it returns null,
                // the method returns "Datei nicht lesbar" at once, use closes the output stream,
                // and finally disconnects.
                val input = openStream() ?: return "Datei nicht lesbar"
                // Copies the whole stream into the request body and closes the input afterwards.
                input.use { it.copyTo(out) }
                // Closing delimiter; the two trailing dashes mark the end of the multipart body.
                out.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
                out.flush()
            }
            // The status is read only after use has closed the output stream, so the server
            // receives a complete body before the client waits for an answer.
            val code = conn.responseCode
            captureRenewedToken(conn) // Proaktives Erneuern auch beim Cloud-Upload
            val text = readBody(conn)
            conn.disconnect()
            // Same parsing as in request: an empty body becomes an empty object, and non-JSON
            // becomes an object with _raw.
            val json = try { if (text.isBlank()) JSONObject() else JSONObject(text) } catch (_: Exception) { JSONObject().put("_raw", text) }
            when {
                // A 2xx counts as success unless the reply explicitly says success false; a
                // missing success key is treated as true.
                code in 200..299 && json.optBoolean("success", true) -> null
                else -> json.optString("detail").ifBlank { "Upload fehlgeschlagen ($code)" }
            }
        } catch (e: Exception) {
            // Exceptions while writing or reading, including those from openStream, become their
            // message or a fixed text.
            e.message ?: "Upload fehlgeschlagen"
        } finally {
            // Also releases the connection on the early-return and exception paths, which skip the
            // disconnect above.
            conn.disconnect()
        }
    }


    /**
     * Read timeout in milliseconds, used only by readProjectsArray; request and the other methods
     * set their own literal values.
     */
    private const val TIMEOUT_MS = 60_000

    /**
     * Connect timeout in milliseconds, shared by readProjectsArray and fetchCallerEntries.
     */
    private const val CONNECT_TIMEOUT_MS = 20_000


    /**
     * Login by short code and PIN instead of username and password. Both values are trimmed, and
     * every failure, network exceptions included, becomes a result with ok false.
     */
    fun loginWochenplanung(base: String, shortCode: String, pin: String, userAgent: String?): ApiLoginResult {
        val body = JSONObject()
            .put("short_code", shortCode.trim())
            .put("pin", pin.trim())
        return try {
            // The positional arguments are method POST, no token, the JSON body and the user
            // agent.
            val (code, res) = request(base, "/auth/wochenplanung-login", "POST", null, body, userAgent)
            // Needs status 200 and an access_token key, as in login.
            if (code == 200 && res.has("access_token")) {
                // Without a username in the reply, one is built from the short code; e.g. code "
                // AB " gives "wp:AB".
                val un = res.optString("username", "wp:${shortCode.trim()}")
                val full = res.optString("full_name", "").trim().ifEmpty { null }
                // An employee_id of 0, or none at all, becomes null.
                val eid = res.optInt("employee_id", 0).takeIf { it > 0 }
                // These sessions get the fixed role wp_guest and the weekly-planning-only flag;
                // the admin, office and projekt flags stay false.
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
                // The failure text is the server's detail or a German message with the status
                // code.
                val msg = res.optString("detail").ifBlank { "Anmeldung fehlgeschlagen ($code)" }
                ApiLoginResult(ok = false, error = msg)
            }
        } catch (e: Exception) {
            ApiLoginResult(ok = false, error = e.message ?: "Anmeldung fehlgeschlagen")
        }
    }


    /**
     * Asks which week was published most recently. A result with ok true and every field null
     * means the server answered 200 without a week object.
     */
    fun fetchLatestPublishedWochenplanung(
        base: String,
        token: String,
        userAgent: String? = null,
    ): ApiWochenplanungLatestPublishedResult {
        return try {
            val (code, res) = request(base, "/wochenplanung/latest-published", "GET", token, null, userAgent)
            if (code == 200) {
                val week = res.optJSONObject("week")
                // A missing week object, or one that is not an object, is not an error; it just
                // means no week has been published.
                if (week == null) {
                    ApiWochenplanungLatestPublishedResult(ok = true)
                } else {
                    // A year or week of 0, or none at all, becomes null; published_at is dropped
                    // when blank or when it is the literal text null.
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


    /**
     * Loads the board for one year and calendar week and returns the whole JSON reply as payload,
     * without parsing it.
     */
    fun fetchWochenplanungWeek(
        base: String,
        token: String,
        year: Int,
        week: Int,
        userAgent: String? = null,
    ): ApiWochenplanungBoardResult {
        return try {
            // Year and week are put into the path segments unchecked.
            val path = "/wochenplanung/weeks/$year/$week"
            val (code, res) = request(base, path, "GET", token, null, userAgent)
            if (code != 200) {
                return ApiWochenplanungBoardResult(
                    ok = false,
                    error = res.optString("detail").ifBlank { "Wochenplanung nicht geladen ($code)" },
                )
            }
            // The non-200 case returned above; from here on the unparsed reply is the payload.
            ApiWochenplanungBoardResult(ok = true, data = res)
        } catch (e: Exception) {
            ApiWochenplanungBoardResult(ok = false, error = e.message ?: "Wochenplanung nicht geladen")
        }
    }


    /**
     * Like fetchWochenplanungWeek but for the caller's own plan, with year and week as optional
     * query parameters.
     */
    fun fetchWochenplanungMine(
        base: String,
        token: String,
        year: Int? = null,
        week: Int? = null,
        userAgent: String? = null,
    ): ApiWochenplanungMineResult {
        // Only the values given are added: with week 7 alone the path is
        // /wochenplanung/mine?week=7, and with neither value there is no query string.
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
        // Second login step after login returned requires2Fa. It sends the pending token and the
        // trimmed code with the same client and device fields as login. Exceptions from request
        // are not caught here.
        val body = JSONObject()
            .put("pending_token", pendingToken)
            .put("code", code.trim())
            .put("client", "netdate_app")
            .put("device_install_id", deviceInstallId)
            .put("device_name", deviceName.trim())
        if (!setupToken.isNullOrBlank()) {
            body.put("setup_token", setupToken.trim())
        }
        // No Authorization header is sent; the pending token travels in the body instead.
        val (status, res) = request(base, "/auth/2fa/verify", "POST", null, body, userAgent)
        // Unlike login, a missing user.username stays null instead of falling back to an input
        // value, and a failure carries only the error text, never another pending token.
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
                    // Projekt access is set when the user object has either the projekt flag or
                    // the admin flag; without a user object it is false.
                    it.optBoolean("app_netdate_projekt", false) || it.optBoolean("is_admin", false)
                } == true,
            )
        } else {
            ApiLoginResult(ok = false, error = res.optString("detail").ifBlank { "2FA fehlgeschlagen ($status)" })
        }
    }


    /** Projektliste inkl. Zusatz-Konfiguration (GET /projects). */
    fun fetchProjects(base: String, token: String, userAgent: String? = null): Pair<List<ApiProject>, String?> {
        // Returns the list and null on success, or an empty list and an error text. The status
        // code is not checked, so an error reply that is not an array is reported through the
        // JSONArray parse error.
        return try {
            // readProjectsArray returns the raw body text whatever the status was.
            val response = readProjectsArray(base, token, userAgent)
            val arr = JSONArray(response)
            val list = (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Entries that are not objects were skipped above. A missing id becomes 0 and a
                // missing name becomes Projekt. The display configuration is built from the same
                // object by ZusatzDisplayHelper.
                ApiProject(
                    id = o.optInt("id"),
                    name = o.optString("name", "Projekt"),
                    displayConfig = ZusatzDisplayHelper.configFromProjectJson(o),
                )
            }
            list to null
        } catch (e: Exception) {
            emptyList<ApiProject>() to (e.message ?: "Projekte nicht geladen")
        }
    }


    /**
     * GET /projects on its own connection, returning the body text unparsed; the status is used
     * only to pick the stream and is not returned.
     */
    private fun readProjectsArray(base: String, token: String, userAgent: String? = null): String {
        val url = URL(apiUrl(base, "/projects"))
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Accept", "application/json")
        userAgent?.takeIf { it.isNotBlank() }?.let { conn.setRequestProperty("User-Agent", it) }
        // The header lookup connects and fetches the response; readBody then chooses the stream
        // from the status code.
        captureRenewedToken(conn)
        val response = readBody(conn)
        conn.disconnect()
        return response
    }


    /** Projekt-ID -> Anzeige-Konfiguration (aus /projects). */
    fun fetchProjectDisplayConfigs(base: String, token: String, userAgent: String? = null): Map<Int, JSONObject> {
        // Maps project id to display configuration and leaves out projects without one. A failed
        // load gives an empty map, and a repeated id keeps its last entry because toMap overwrites
        // earlier ones.
        return fetchProjects(base, token, userAgent).first.mapNotNull { p ->
            p.displayConfig?.let { p.id to it }
        }.toMap()
    }


    /**
     * Loads the phone-number entries for the chosen projects; an empty id list returns an error
     * without sending a request.
     */
    fun fetchCallerEntries(base: String, token: String, projectIds: List<Int>, userAgent: String? = null): ApiSyncResult {
        if (projectIds.isEmpty()) {
            return ApiSyncResult(success = false, error = "Keine Projekte gewählt")
        }
        // The ids are comma-joined into one parameter; e.g. [3, 7] gives project_ids=3,7.
        val path = "/caller-id/entries?project_ids=${projectIds.joinToString(",")}"
        val url = URL(apiUrl(base, path))
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        // The read timeout is 120 s, twice the 60 s that request uses.
        conn.readTimeout = 120_000
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Accept", "application/json")
        userAgent?.takeIf { it.isNotBlank() }?.let { conn.setRequestProperty("User-Agent", it) }
        // Connecting and reading happen before the try below, so network exceptions from these
        // lines are not turned into a result and reach the caller.
        val code = conn.responseCode
        captureRenewedToken(conn)
        val response = readBody(conn)
        conn.disconnect()
        return try {
            // A non-JSON body, on any status, throws here and ends as a failure carrying the
            // parser's message.
            val json = JSONObject(response)
            // The fallback text is used only when detail is absent or JSON null; a detail that is
            // an empty string gives an empty error.
            if (code != 200) {
                return ApiSyncResult(
                    success = false,
                    error = json.optString("detail", "Sync fehlgeschlagen ($code)"),
                )
            }
            val arr = json.optJSONArray("entries") ?: JSONArray()
            val entries = (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Entries that are not objects, or that lack a non-blank phone, are dropped; the
                // remaining text fields are trimmed and default to empty.
                val phone = o.optString("phone").trim()
                if (phone.isEmpty()) return@mapNotNull null
                // objectId is null when the key is missing or JSON null, while a missing projectId
                // becomes 0.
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
            // stats is passed on as the raw object, or null when absent.
            ApiSyncResult(success = true, entries = entries, stats = json.optJSONObject("stats"))
        } catch (e: Exception) {
            ApiSyncResult(success = false, error = e.message ?: "Antwort ungültig")
        }
    }


    /**
     * Loads one day's appointments from /user/today-appointments. If that does not answer 200, it
     * tries /my-appointments with the same date and a limit of 200. Exceptions from the first
     * request are not caught.
     */
    fun fetchAppointmentsForDay(
        base: String,
        token: String,
        dateIso: String,
        userAgent: String? = null,
        myTeamsOnly: Boolean = true,
    ): ApiDayAppointmentsResult {
        // my_teams_only is always sent, as 1 or 0; the date is URL-encoded before it goes into the
        // query.
        val teamsParam = if (myTeamsOnly) "&my_teams_only=1" else "&my_teams_only=0"
        val encoded = URLEncoder.encode(dateIso, "UTF-8")
        val path = "/user/today-appointments?date=$encoded$teamsParam"
        val (code, res) = request(base, path, "GET", token, null, userAgent)
        // Pending entries come first, then done entries, each in server order; a missing list adds
        // nothing.
        if (code == 200) {
            val items = mutableListOf<JSONObject>()
            res.optJSONArray("pending")?.let { appendJsonObjects(it, items) }
            res.optJSONArray("done")?.let { appendJsonObjects(it, items) }
            return ApiDayAppointmentsResult(success = true, appointments = items)
        }
        // Rueckfall auf die allgemeine Terminliste, gefiltert auf den Tag
        val list = fetchMyAppointmentsRaw(base, token, 200, myTeamsOnly, dateIso, userAgent)
        // The fallback's list is returned as it is, so the result looks the same whichever
        // endpoint answered.
        return if (list.success) {
            ApiDayAppointmentsResult(success = true, appointments = list.appointments)
        } else {
            // The error prefers the first endpoint's detail, then the fallback's error, then a
            // message with the first status code.
            val msg = res.optString("detail").ifBlank {
                list.error ?: "Termine nicht geladen ($code)"
            }
            ApiDayAppointmentsResult(success = false, error = msg)
        }
    }


    /**
     * Thin wrapper over fetchMyAppointmentsRaw with no date filter; the limit is clamped there to
     * 1..500.
     */
    fun fetchUpcomingAppointments(
        base: String,
        token: String,
        limit: Int = 50,
        myTeamsOnly: Boolean = true,
        userAgent: String? = null,
    ): ApiAppointmentsListResult {
        return fetchMyAppointmentsRaw(base, token, limit, myTeamsOnly, null, userAgent)
    }


    /**
     * The caller's absences between two dates. Both dates are URL-encoded and passed on unchecked;
     * every failure becomes a result.
     */
    fun fetchMyAbsences(
        base: String,
        token: String,
        fromIso: String,
        toIso: String,
        userAgent: String? = null,
    ): ApiAbsencesResult {
        val path = "/absences/mine?from=${URLEncoder.encode(fromIso, "UTF-8")}&to=${URLEncoder.encode(toIso, "UTF-8")}"
        try {
            val (code, json) = request(base, path, "GET", token, userAgent = userAgent)
            if (code != 200) {
                val detail = json.optString("detail")
                return ApiAbsencesResult(
                    false,
                    error = detail.ifBlank { "Abwesenheiten nicht geladen ($code)" },
                )
            }
            // A missing absences key gives an empty success; entries that are not objects are
            // skipped.
            val arr = json.optJSONArray("absences") ?: JSONArray()
            val list = ArrayList<JSONObject>()
            appendJsonObjects(arr, list)
            return ApiAbsencesResult(true, list)
        } catch (e: Exception) {
            return ApiAbsencesResult(false, error = e.message ?: "Abwesenheiten nicht geladen")
        }
    }


    /**
     * Holidays between two dates, fetched and parsed like the absences; every failure becomes a
     * result.
     */
    fun fetchHolidays(
        base: String,
        token: String,
        fromIso: String,
        toIso: String,
        userAgent: String? = null,
    ): ApiHolidaysResult {
        val path = "/holidays?from=${URLEncoder.encode(fromIso, "UTF-8")}&to=${URLEncoder.encode(toIso, "UTF-8")}"
        try {
            val (code, json) = request(base, path, "GET", token, userAgent = userAgent)
            if (code != 200) {
                val detail = json.optString("detail")
                return ApiHolidaysResult(
                    false,
                    error = detail.ifBlank { "Feiertage nicht geladen ($code)" },
                )
            }
            val arr = json.optJSONArray("holidays") ?: JSONArray()
            val list = ArrayList<JSONObject>()
            appendJsonObjects(arr, list)
            // enabled falls back to whether any holidays came back; e.g. a reply with two holidays
            // and no enabled key counts as enabled, and an empty one as disabled.
            return ApiHolidaysResult(
                true,
                list,
                json.optBoolean("enabled", list.isNotEmpty()),
            )
        } catch (e: Exception) {
            return ApiHolidaysResult(false, error = e.message ?: "Feiertage nicht geladen")
        }
    }


    /**
     * Current team status. Besides the team objects, the result carries the server's now_time and
     * today strings, which are empty when missing.
     */
    fun fetchTeamsLive(
        base: String,
        token: String,
        userAgent: String? = null,
    ): ApiTeamsLiveResult {
        try {
            val (code, json) = request(base, "/teams-live", "GET", token, userAgent = userAgent)
            if (code != 200) {
                val detail = json.optString("detail")
                return ApiTeamsLiveResult(
                    false,
                    error = detail.ifBlank { "Live-Termine nicht geladen ($code)" },
                )
            }
            val arr = json.optJSONArray("teams") ?: JSONArray()
            val list = ArrayList<JSONObject>()
            appendJsonObjects(arr, list)
            return ApiTeamsLiveResult(
                true,
                list,
                json.optString("now_time", ""),
                json.optString("today", ""),
            )
        } catch (e: Exception) {
            return ApiTeamsLiveResult(
                false,
                error = e.message ?: "Live-Termine nicht geladen",
            )
        }
    }


    /**
     * Company events between two dates, handled like fetchMyAbsences but read from the events key.
     */
    fun fetchCompanyEvents(
        base: String,
        token: String,
        fromIso: String,
        toIso: String,
        userAgent: String? = null,
    ): ApiCompanyEventsResult {
        val path = "/company-events?from=${URLEncoder.encode(fromIso, "UTF-8")}&to=${URLEncoder.encode(toIso, "UTF-8")}"
        try {
            val (code, json) = request(base, path, "GET", token, userAgent = userAgent)
            if (code != 200) {
                val detail = json.optString("detail")
                return ApiCompanyEventsResult(
                    false,
                    error = detail.ifBlank { "Firmenereignisse nicht geladen ($code)" },
                )
            }
            val arr = json.optJSONArray("events") ?: JSONArray()
            val list = ArrayList<JSONObject>()
            appendJsonObjects(arr, list)
            return ApiCompanyEventsResult(true, list)
        } catch (e: Exception) {
            return ApiCompanyEventsResult(false, error = e.message ?: "Firmenereignisse nicht geladen")
        }
    }


    /**
     * Shared loader for /my-appointments, whose reply is a bare JSON array. It opens its own
     * connection and parses the text as a JSONArray, since request would have wrapped an array
     * reply under _raw. Every failure, network errors included, comes back as a result.
     */
    private fun fetchMyAppointmentsRaw(
        base: String,
        token: String,
        limit: Int,
        myTeamsOnly: Boolean,
        onDate: String?,
        userAgent: String? = null,
        dateFrom: String? = null,
        dateTo: String? = null,
    ): ApiAppointmentsListResult {
        val path = buildString {
            // The limit is clamped: 0 becomes 1 and 900 becomes 500.
            append("/my-appointments?limit=").append(limit.coerceIn(1, 500))
            if (myTeamsOnly) append("&my_teams_only=1")
            // Each filter is added only when non-blank and is URL-encoded; onDate is sent as date,
            // and the range as date_from and date_to.
            if (!onDate.isNullOrBlank()) {
                append("&date=").append(URLEncoder.encode(onDate, "UTF-8"))
            }
            if (!dateFrom.isNullOrBlank()) {
                append("&date_from=").append(URLEncoder.encode(dateFrom, "UTF-8"))
            }
            if (!dateTo.isNullOrBlank()) {
                append("&date_to=").append(URLEncoder.encode(dateTo, "UTF-8"))
            }
        }
        return try {
            val conn = (URL(apiUrl(base, path)).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 20_000
                readTimeout = 60_000
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
                if (!userAgent.isNullOrBlank()) setRequestProperty("User-Agent", userAgent)
            }
            val code = conn.responseCode
            captureRenewedToken(conn)
            val text = readBody(conn)
            conn.disconnect()
            // For a non-200 reply the error is the JSON detail or, when the body is not JSON, the
            // raw body text itself.
            if (code != 200) {
                val detail = try {
                    JSONObject(text).optString("detail")
                } catch (_: Exception) {
                    if (text.isNullOrBlank()) "" else text
                }
                return ApiAppointmentsListResult(
                    false,
                    error = detail.ifBlank { "Termine nicht geladen ($code)" },
                )
            }
            // A 200 body that is not an array throws here and is reported through the catch.
            val arr = JSONArray(text)
            val list = ArrayList<JSONObject>()
            appendJsonObjects(arr, list)
            ApiAppointmentsListResult(true, list)
        } catch (e: Exception) {
            ApiAppointmentsListResult(false, error = e.message ?: "Termine nicht geladen")
        }
    }


    /**
     * Range variant: passes from and to as date_from and date_to with no single date; the limit
     * defaults to the 500 maximum.
     */
    fun fetchAppointmentsInRange(
        apiBaseUrl: String,
        apiToken: String,
        from: String,
        to: String,
        myTeamsOnly: Boolean,
        userAgent: String? = null,
        limit: Int = 500,
    ): ApiAppointmentsListResult =
        fetchMyAppointmentsRaw(apiBaseUrl, apiToken, limit, myTeamsOnly, null, userAgent, from, to)


    /**
     * Appends only the elements that are JSON objects, in order; nulls, numbers and strings in the
     * array are skipped.
     */
    private fun appendJsonObjects(arr: JSONArray, out: MutableList<JSONObject>) {
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.let { out.add(it) }
        }
    }


    /**
     * Reports sync counters to the server. Both the status and any exception are ignored, so the
     * caller gets no feedback.
     */
    fun reportAppSync(base: String, token: String, userAgent: String, dayGroupsApplied: Int = 0, appointmentsCached: Int = 0) {
        try {
            // Besides the two counters, the body carries a fixed app_version string set here.
            request(base, "/app/sync-report", "POST", token, JSONObject()
                .put("day_groups_applied", dayGroupsApplied)
                .put("appointments_cached", appointmentsCached)
                .put("app_version", "2.1.11"), userAgent)
        } catch (_: Exception) {}
    }


    /**
     * Server-side logout with an empty JSON body; the status is ignored and exceptions are
     * swallowed.
     */
    fun logout(base: String, token: String, userAgent: String) {
        try {
            request(base, "/auth/logout", "POST", token, JSONObject(), userAgent)
        } catch (_: Exception) {}
    }


    /**
     * Registers the push token. true means the request finished without an exception, whatever
     * status the server returned.
     */
    fun registerFcmToken(base: String, token: String, fcmToken: String, userAgent: String): Boolean =
        try {
            request(base, "/app/fcm-token", "POST", token, JSONObject().put("fcm_token", fcmToken), userAgent)
            true
        } catch (_: Exception) {
            false
        }


    /**
     * Fields are passed to ApiInboxMessage by position. msg_type defaults to text and title to
     * Nachricht, and body and sender name become null when blank.
     */
    private fun parseInboxMessage(o: JSONObject): ApiInboxMessage {
        // The payload may arrive as an object or as a JSON string.
        val payloadObj = when (val rawPayload = o.opt("payload")) {
            is JSONObject -> rawPayload
            is String -> try {
                // A blank string counts as no payload, and invalid JSON also turns into null
                // rather than failing the whole message.
                if (rawPayload.isBlank()) null else JSONObject(rawPayload)
            } catch (_: Exception) {
                null
            }
            else -> null
        }
        // is_read and is_answered come from the flags when present. Otherwise a non-null,
        // non-blank read_at or answered_at marks the message as read or answered.
        return ApiInboxMessage(
            o.optInt("id"),
            o.optString("msg_type", "text"),
            o.optString("title", "Nachricht"),
            o.optString("body", "").trim().takeIf { it.isNotEmpty() },
            o.optString("sender_name", "").trim().takeIf { it.isNotEmpty() },
            payloadObj,
            o.optBoolean("is_read", !o.isNull("read_at") && o.optString("read_at").isNotBlank()),
            o.optBoolean("is_answered", !o.isNull("answered_at") && o.optString("answered_at").isNotBlank()),
            o.optString("created_at", ""),
        )
    }


    /**
     * Parses an inbox reply into a successful result and keeps the full JSON as raw; items that
     * are not objects are skipped.
     */
    fun inboxListFromJson(json: JSONObject): ApiInboxListResult {
        val itemsArr = json.optJSONArray("items") ?: JSONArray()
        val items = ArrayList<ApiInboxMessage>()
        for (j in 0 until itemsArr.length()) {
            itemsArr.optJSONObject(j)?.let { items.add(parseInboxMessage(it)) }
        }
        // Uses the server's unread_count when present; otherwise it counts the parsed items that
        // are not read, e.g. 3 items with 1 read give 2.
        val unreadCount = json.optInt("unread_count", items.count { !it.isRead })
        return ApiInboxListResult(true, items, unreadCount, raw = json)
    }


    /**
     * Loads the inbox: a 200 reply goes through inboxListFromJson, any other status becomes an
     * error, and exceptions become their message.
     */
    fun fetchMessages(base: String, token: String, userAgent: String? = null): ApiInboxListResult = try {
        val (code, json) = request(base, "/messages", token = token, userAgent = userAgent)
        if (code != 200) {
            // The error text tries detail, then message, then the first 120 characters of a
            // non-JSON body, then a message with the status code.
            val detail = json.optString("detail").ifBlank {
                json.optString("message").ifBlank {
                    val raw = json.optString("_raw").take(120)
                    if (raw.isNotBlank()) raw else "Nachrichten nicht geladen ($code)"
                }
            }
            ApiInboxListResult(false, error = detail)
        } else {
            inboxListFromJson(json)
        }
    } catch (e: Exception) {
        ApiInboxListResult(false, error = e.message ?: "Nachrichten nicht geladen")
    }


    /**
     * Returns the count on 200 (0 when the key is absent), and null on any other status or on an
     * exception, so an unknown count stays distinct from zero.
     */
    fun fetchUnreadMessageCount(base: String, token: String, userAgent: String? = null): Int? = try {
        val (code, json) = request(base, "/messages/unread-count", token = token, userAgent = userAgent)
        if (code == 200) json.optInt("unread_count", 0) else null
    } catch (_: Exception) {
        null
    }


    /**
     * Marks one message as read with an empty JSON body. The new unread_count from the reply is
     * passed back, 0 when absent.
     */
    fun markMessageRead(
        base: String,
        token: String,
        messageId: Int,
        userAgent: String? = null,
    ): ApiInboxActionResult = try {
        val (code, json) = request(
            base,
            "/messages/$messageId/read",
            "POST",
            token,
            JSONObject(),
            userAgent,
        )
        if (code != 200) {
            val detail = json.optString("detail")
            ApiInboxActionResult(false, error = detail.ifBlank { "Fehler ($code)" })
        } else {
            ApiInboxActionResult(true, unreadCount = json.optInt("unread_count"))
        }
    } catch (e: Exception) {
        ApiInboxActionResult(false, error = e.message)
    }


    /**
     * Counterpart of markMessageRead with the same result handling; on failure unreadCount is
     * null.
     */
    fun markMessageUnread(
        base: String,
        token: String,
        messageId: Int,
        userAgent: String? = null,
    ): ApiInboxActionResult = try {
        val (code, json) = request(
            base, "/messages/$messageId/unread", "POST", token,
            JSONObject(), userAgent,
        )
        if (code == 200) {
            ApiInboxActionResult(ok = true, unreadCount = json.optInt("unread_count"), error = null)
        } else {
            val msg = json.optString("detail").ifBlank { "Fehler ($code)" }
            ApiInboxActionResult(ok = false, unreadCount = null, error = msg)
        }
    } catch (e: Exception) {
        ApiInboxActionResult(ok = false, unreadCount = null, error = e.message)
    }


    /**
     * Answers a mileage request message. km is sent as an integer, and odometer_read_at is sent
     * trimmed, only when given and non-blank.
     */
    fun answerKmRequest(
        base: String,
        token: String,
        messageId: Int,
        km: Int,
        odometerReadAt: String?,
        userAgent: String? = null,
    ): ApiInboxActionResult = try {
        val body = JSONObject().put("km", km)
        if (!odometerReadAt.isNullOrBlank()) {
            body.put("odometer_read_at", odometerReadAt.trim())
        }
        val (code, json) = request(
            base, "/messages/$messageId/answer-km", "POST", token, body, userAgent,
        )
        if (code == 200) {
            ApiInboxActionResult(ok = true, unreadCount = null, error = null)
        } else {
            val msg = json.optString("detail").ifBlank { "Fehler ($code)" }
            ApiInboxActionResult(ok = false, unreadCount = null, error = msg)
        }
    } catch (e: Exception) {
        ApiInboxActionResult(ok = false, unreadCount = null, error = e.message)
    }


    /**
     * Passwort ändern. Aufrufe mit [baseUrl] statt [base] und ohne [token] nutzen das gespeicherte
     * API-Token (über [bindAppContext]); [username] nennt nur den Benutzer, der Server erkennt ihn
     * am Token.
     */
    fun changePassword(
        base: String = "",
        token: String = "",
        newPassword: String,
        userAgent: String? = null,
        currentPassword: String? = null,
        baseUrl: String? = null,
        username: String? = null,
    ): ApiInboxActionResult = try {
        // baseUrl, when given, replaces base; the local val shadows the parameter for the rest of
        // the method.
        val base = baseUrl ?: base
        // A blank token falls back to the stored one through the bound context. If no context is
        // bound it stays empty, and request then sends no Authorization header.
        val token = token.ifBlank { appContextRef?.get()?.let { FolderPrefs.getApiToken(it) }.orEmpty() }
        val body = JSONObject().put("new_password", newPassword)
        // current_password is sent only when non-empty; both passwords are sent exactly as given,
        // without trimming.
        if (!currentPassword.isNullOrEmpty()) {
            body.put("current_password", currentPassword)
        }
        val (code, json) = request(
            base, "/auth/change-password", "POST", token, body, userAgent,
        )
        if (code == 200) {
            ApiInboxActionResult(ok = true, unreadCount = null, error = null)
        } else {
            val msg = json.optString("detail").ifBlank { "Fehler ($code)" }
            ApiInboxActionResult(ok = false, unreadCount = null, error = msg)
        }
    } catch (e: Exception) {
        ApiInboxActionResult(ok = false, unreadCount = null, error = e.message)
    }


    /**
     * Reads an optional string: null when the key is missing, JSON null, blank after trimming, or
     * the text null in any case. E.g. " NULL " gives null, and " AB-12 " gives "AB-12".
     */
    private fun optNullableString(obj: JSONObject, key: String): String? {
        if (!obj.has(key) || obj.isNull(key)) return null
        return obj.optString(key, "").trim().takeIf { it.isNotEmpty() && !it.equals("null", true) }
    }


    /**
     * Turns a vehicle object into ApiVehicle, or returns null when the object is missing or its id
     * is below 1.
     */
    fun parseVehicle(obj: JSONObject?): ApiVehicle? {
        if (obj == null) return null
        val id = obj.optInt("id", 0)
        if (id < 1) return null
        // Only non-blank employee names are kept, trimmed, in array order; entries that are not
        // objects are skipped.
        val assigned = mutableListOf<String>()
        obj.optJSONArray("assigned_employees")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val n = o.optString("name", "").trim()
                if (n.isNotEmpty()) assigned.add(n)
            }
        }
        // Numeric fields are null only when the key is missing or JSON null; a present non-numeric
        // value goes through optInt or optDouble and gives 0 or NaN. fleet_status falls back to
        // available, also when blank, and is_active defaults to true.
        return ApiVehicle(
            id = id,
            name = obj.optString("name", "").trim(),
            vehicleType = obj.optString("vehicle_type", "vehicle"),
            kennzeichen = optNullableString(obj, "kennzeichen"),
            nextTuvDate = optNullableString(obj, "next_tuv_date"),
            tireSet = optNullableString(obj, "tire_set"),
            tireTreadMm = if (obj.has("tire_tread_mm") && !obj.isNull("tire_tread_mm")) {
                obj.optDouble("tire_tread_mm")
            } else null,
            lastServiceDate = optNullableString(obj, "last_service_date"),
            lastServiceKm = if (obj.has("last_service_km") && !obj.isNull("last_service_km")) {
                obj.optInt("last_service_km")
            } else null,
            nextServiceDate = optNullableString(obj, "next_service_date"),
            nextServiceKm = if (obj.has("next_service_km") && !obj.isNull("next_service_km")) {
                obj.optInt("next_service_km")
            } else null,
            odometerKm = if (obj.has("odometer_km") && !obj.isNull("odometer_km")) {
                obj.optInt("odometer_km")
            } else null,
            odometerReadAt = optNullableString(obj, "odometer_read_at"),
            fleetStatus = obj.optString("fleet_status", "available").ifBlank { "available" },
            hasTrailerHitch = obj.optBoolean("has_trailer_hitch", false),
            transmission = optNullableString(obj, "transmission"),
            notes = optNullableString(obj, "notes"),
            isActive = obj.optBoolean("is_active", true),
            stationedProjectId = if (obj.has("stationed_project_id") && !obj.isNull("stationed_project_id")) {
                // A stationed project id of 0 or below becomes null, like a missing one.
                obj.optInt("stationed_project_id").takeIf { it > 0 }
            } else null,
            stationedProjectName = optNullableString(obj, "stationed_project_name"),
            assignedEmployees = assigned,
        )
    }


    /**
     * Parses the my-vehicle reply: vehicle and trailer each through parseVehicle, the employee's
     * trimmed name, and a reminder count.
     */
    fun myVehicleFromJson(json: JSONObject): MyVehicleResult {
        val emp = json.optJSONObject("employee")
        val vehicle = parseVehicle(json.optJSONObject("vehicle"))
        val trailer = parseVehicle(json.optJSONObject("trailer"))
        val employeeName = emp?.optString("name", "")?.trim()?.takeIf { it.isNotEmpty() }
        val reminders = json.optJSONArray("reminders")
        // reminder_count wins when present, then the length of the reminders array, then 0; e.g.
        // no count and three reminders give 3.
        val reminderCount = json.optInt("reminder_count", reminders?.length() ?: 0)
        // The positional arguments are success true, no error, notFound false, and the full JSON
        // as raw.
        return MyVehicleResult(true, vehicle, trailer, employeeName, reminderCount, null, false, json)
    }


    /**
     * GET my-vehicle with three failure cases. A 404 sets notFound, so having no vehicle stays
     * distinct from an error. Any other non-200 is a plain error, and exceptions keep only their
     * message.
     */
    fun fetchMyVehicle(
        base: String,
        token: String,
        userAgent: String? = null,
    ): MyVehicleResult = try {
        val (code, json) = request(base, "/wochenplanung/my-vehicle", "GET", token, userAgent = userAgent)
        when (code) {
            404 -> MyVehicleResult(
                false, null, null, null, 0,
                json.optString("detail").ifBlank { "Kein Fahrzeug zugewiesen" },
                true, null,
            )
            200 -> myVehicleFromJson(json)
            else -> MyVehicleResult(
                false, null, null, null, 0,
                json.optString("detail").ifBlank { "Fehler ($code)" },
                false, null,
            )
        }
    } catch (e: Exception) {
        MyVehicleResult(false, null, null, null, 0, e.message, false, null)
    }


    /**
     * Parses equipment JSON into ApiEquipment, or returns null for a missing object or an id below
     * 1. Every equipment list and single-item reply here goes through it.
     */
    fun parseEquipment(obj: JSONObject?): ApiEquipment? {
        if (obj == null) return null
        val id = obj.optInt("id", 0)
        if (id < 1) return null
        val accessories = mutableListOf<ApiEquipmentAccessory>()
        obj.optJSONArray("accessories")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val name = o.optString("name", "").trim()
                // Accessories without a name are skipped; serial and inventory number are optional
                // and read with optNullableString.
                if (name.isEmpty()) continue
                accessories.add(
                    ApiEquipmentAccessory(
                        name = name,
                        serial = optNullableString(o, "serial"),
                        inventoryNumber = optNullableString(o, "inventory_number"),
                    ),
                )
            }
        }
        // last_usage is a nested object; its date and employee name are null when it is missing.
        val lastUsage = obj.optJSONObject("last_usage")
        // serviceIntervalMonths defaults to 12 and is clamped to 1..120, so 0 gives 1 and 240
        // gives 120. category falls back to technik, also when blank. photo_url falls back to
        // photo_path. custody.location takes precedence over custody_location.
        return ApiEquipment(
            id = id,
            name = obj.optString("name", "").trim(),
            category = obj.optString("category", "technik").ifBlank { "technik" },
            inventoryCategoryId = if (obj.has("inventory_category_id") && !obj.isNull("inventory_category_id")) {
                obj.optInt("inventory_category_id").takeIf { it > 0 }
            } else null,
            inventoryCategoryName = optNullableString(obj, "inventory_category_name"),
            serialNumber = optNullableString(obj, "serial_number"),
            inventoryNumber = optNullableString(obj, "inventory_number"),
            purchaseDate = optNullableString(obj, "purchase_date"),
            ageYears = if (obj.has("age_years") && !obj.isNull("age_years")) {
                obj.optDouble("age_years")
            } else null,
            lastServiceDate = optNullableString(obj, "last_service_date"),
            serviceIntervalMonths = obj.optInt("service_interval_months", 12).coerceIn(1, 120),
            notes = optNullableString(obj, "notes"),
            accessories = accessories,
            isActive = obj.optBoolean("is_active", true),
            defaultSlot = optNullableString(obj, "default_slot"),
            lastUsageDate = lastUsage?.let { optNullableString(it, "date") },
            lastUsageEmployee = lastUsage?.optString("employee_name", "")?.trim()?.takeIf { it.isNotEmpty() },
            iconUrl = optNullableString(obj, "icon_url"),
            photoUrl = optNullableString(obj, "photo_url") ?: optNullableString(obj, "photo_path"),
            custodyLabel = optNullableString(obj, "custody_label"),
            custodyLocation = obj.optJSONObject("custody")?.let { optNullableString(it, "location") }
                ?: optNullableString(obj, "custody_location"),
            standardLabel = optNullableString(obj, "standard_label"),
            assignmentSummary = optNullableString(obj, "assignment_summary"),
        )
    }


    /** Inventarisierungs-Suche: vorhandene Nummer oder neue Eingabe. */
    fun inventoryLookup(
        base: String = "",
        token: String,
        number: String = "",
        userAgent: String? = null,
        baseUrl: String? = null,
        inventoryNumber: String? = null,
    ): InventoryLookupResult = try {
        // Looks up an inventory number; baseUrl and inventoryNumber, when given, replace base and
        // number.
        val base = baseUrl ?: base
        val number = inventoryNumber ?: number
        // The number is trimmed and URL-encoded as a query value.
        val path = "/inventory/lookup?number=" + URLEncoder.encode(number.trim(), "UTF-8")
        val (code, json) = request(base, path, "GET", token, userAgent = userAgent)
        if (code != 200) {
            // Error results carry an empty number, no equipment and both flags false.
            InventoryLookupResult(
                false, false, false, "", null,
                json.optString("detail").ifBlank { "Fehler ($code)" },
            )
        } else {
            // found and needsCreate come straight from the server. inventoryNumber falls back to
            // the trimmed input, and equipment is null when absent or invalid.
            InventoryLookupResult(
                success = true,
                found = json.optBoolean("found", false),
                needsCreate = json.optBoolean("needs_create", false),
                inventoryNumber = json.optString("inventory_number", number.trim()),
                equipment = parseEquipment(json.optJSONObject("equipment")),
                error = null,
            )
        }
    } catch (e: Exception) {
        InventoryLookupResult(false, false, false, "", null, e.message)
    }


    /**
     * Free-text equipment search; a blank query returns an empty success without contacting the
     * server.
     */
    fun inventorySearch(
        base: String,
        token: String,
        query: String,
        userAgent: String? = null,
        limit: Int = 25,
    ): MyEquipmentResult = try {
        val q = query.trim()
        if (q.isEmpty()) {
            MyEquipmentResult(true, emptyList(), null, null, false, null)
        } else {
            // The limit is clamped to 1..50, so the default 25 is sent unchanged and 80 becomes
            // 50.
            val path = "/inventory/search?q=" + URLEncoder.encode(q, "UTF-8") +
                "&limit=" + limit.coerceIn(1, 50)
            val (code, json) = request(base, path, "GET", token, userAgent = userAgent)
            if (code != 200) {
                MyEquipmentResult(
                    false, emptyList(), null,
                    json.optString("detail").ifBlank { "Fehler ($code)" },
                    false, null,
                )
            } else {
                // Items that parseEquipment rejects are left out, and the order of the rest is
                // kept.
                val arr = json.optJSONArray("items") ?: JSONArray()
                val list = mutableListOf<ApiEquipment>()
                for (i in 0 until arr.length()) {
                    parseEquipment(arr.optJSONObject(i))?.let { list.add(it) }
                }
                MyEquipmentResult(true, list, null, null, false, null)
            }
        }
    } catch (e: Exception) {
        MyEquipmentResult(false, emptyList(), null, e.message, false, null)
    }


    /**
     * Movement history of one item, plus the item's current data taken from the same reply.
     */
    fun fetchInventoryMovements(
        base: String,
        token: String,
        equipmentId: Int,
        userAgent: String? = null,
    ): InventoryMovementsResult = try {
        val (code, json) = request(
            base, "/inventory/equipment/$equipmentId/movements", "GET", token, userAgent = userAgent,
        )
        if (code != 200) {
            InventoryMovementsResult(false, emptyList(), null, json.optString("detail").ifBlank { "Fehler ($code)" })
        } else {
            val arr = json.optJSONArray("movements") ?: JSONArray()
            val list = mutableListOf<InventoryMovement>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Each side's label is the employee name, else the vehicle name, else Lager for
                // the location storage, else the location itself, else a dash. E.g. empty names
                // with from_location storage give Lager.
                val fromLabel = o.optString("from_employee_name", "").trim().ifBlank {
                    o.optString("from_vehicle_name", "").trim().ifBlank {
                        if (o.optString("from_location", "") == "storage") "Lager"
                        else o.optString("from_location", "—").ifBlank { "—" }
                    }
                }
                val toLabel = o.optString("to_employee_name", "").trim().ifBlank {
                    o.optString("to_vehicle_name", "").trim().ifBlank {
                        if (o.optString("to_location", "") == "storage") "Lager"
                        else o.optString("to_location", "—").ifBlank { "—" }
                    }
                }
                list.add(
                    InventoryMovement(
                        id = o.optInt("id", 0),
                        action = o.optString("action", ""),
                        fromLabel = fromLabel,
                        toLabel = toLabel,
                        note = optNullableString(o, "note"),
                        createdByName = optNullableString(o, "created_by_name"),
                        createdAt = optNullableString(o, "created_at"),
                    ),
                )
            }
            // equipment is null when the reply has no valid equipment object; the movements are
            // returned anyway.
            InventoryMovementsResult(true, list, parseEquipment(json.optJSONObject("equipment")), null)
        }
    } catch (e: Exception) {
        InventoryMovementsResult(false, emptyList(), null, e.message)
    }


    /** Geräte-Stammdaten (ohne Lager-/Ausgabelogik). */
    fun updateInventoryEquipment(
        base: String = "",
        token: String,
        equipmentId: Int = 0,
        name: String,
        serialNumber: String?,
        notes: String?,
        inventoryCategoryId: Int? = null,
        userAgent: String? = null,
        baseUrl: String? = null,
        id: Int? = null,
        categoryId: Int? = null,
        location: String? = null,
    ): Pair<ApiEquipment?, String?> {
        // Alias parameters: baseUrl, id and categoryId, when non-null, replace base, equipmentId
        // and inventoryCategoryId.
        val base = baseUrl ?: base
        val equipmentId = id ?: equipmentId
        val inventoryCategoryId = categoryId ?: inventoryCategoryId
        return try {
            val body = JSONObject().put("name", name.trim())
            // serial_number and notes are always sent; null or blank input is sent as JSON null
            // rather than leaving the key out.
            if (serialNumber != null) {
                val s = serialNumber.trim()
                body.put("serial_number", if (s.isBlank()) JSONObject.NULL else s)
            } else {
                body.put("serial_number", JSONObject.NULL)
            }
            if (notes != null) {
                val s = notes.trim()
                body.put("notes", if (s.isBlank()) JSONObject.NULL else s)
            } else {
                body.put("notes", JSONObject.NULL)
            }
            // Category ids below 1, e.g. 0, are sent as JSON null.
            if (inventoryCategoryId != null && inventoryCategoryId > 0) {
                body.put("inventory_category_id", inventoryCategoryId)
            } else {
                body.put("inventory_category_id", JSONObject.NULL)
            }
            // Der Standort geht nur mit, wenn der Aufruf ihn angibt; leer wird wie oben zu null.
            if (location != null) body.put("custody_location", location.trim().ifBlank { JSONObject.NULL })
            // Sent as PUT; any 2xx counts as success.
            val (code, json) = request(
                base, "/inventory/equipment/$equipmentId", "PUT", token, body, userAgent,
            )
            if (code !in 200..299) {
                val detail = json.optString("detail").ifBlank { "Fehler ($code)" }
                return Pair(null, detail)
            }
            // Returns the equipment from the reply's equipment key; a 2xx without it gives a null
            // item together with a null error.
            Pair(parseEquipment(json.optJSONObject("equipment")), null)
        } catch (e: Exception) {
            Pair(null, e.message ?: "Fehler")
        }
    }


    /** Foto hochladen — sendet die Bilddatei als multipart/form-data (JPEG). */
    fun uploadInventoryPhoto(
        base: String,
        token: String,
        equipmentId: Int,
        photoFile: File,
        userAgent: String? = null,
    ): Pair<ApiEquipment?, String?> {
        // Uploads a photo as one multipart part named photo, always labelled image/jpeg; the
        // result pair is the updated equipment or an error text.
        return try {
            // A missing or empty file is rejected before any connection is opened.
            if (!photoFile.exists() || photoFile.length() < 1L) {
                return Pair(null, "Keine Bilddatei")
            }
            // Time-based boundary, built the same way as in the cloud upload.
            val b = "----NetDateBound" + System.currentTimeMillis()
            val conn = (URL(apiUrl(base, "/inventory/equipment/$equipmentId/photo"))
                .openConnection() as HttpURLConnection)
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 30_000
            // Hochladen kann bei langsamer Verbindung / grossem File dauern
            conn.readTimeout = 120_000
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$b")
            conn.setRequestProperty("Authorization", "Bearer $token")
            if (!userAgent.isNullOrBlank()) conn.setRequestProperty("User-Agent", userAgent)
            // The part headers are written through a DataOutputStream wrapped around the
            // connection's stream, and the file is copied into that stream directly.
            conn.outputStream.use { os ->
                val out = DataOutputStream(os)
                out.writeBytes("--$b\r\n")
                out.writeBytes(
                    "Content-Disposition: form-data; name=\"photo\"; " +
                        "filename=\"${photoFile.name}\"\r\n"
                )
                out.writeBytes("Content-Type: image/jpeg\r\n\r\n")
                // Pushes the part headers out before the file bytes, so the two appear in the
                // right order in the body.
                out.flush()
                FileInputStream(photoFile).use { it.copyTo(os) }
                // Closing boundary; leaving use closes the stream and ends the request body.
                out.writeBytes("\r\n--$b--\r\n")
                out.flush()
            }
            val code = conn.responseCode
            captureRenewedToken(conn)
            val body = readBody(conn)
            conn.disconnect()
            val json = try {
                if (body.isBlank()) JSONObject() else JSONObject(body)
            } catch (e: Exception) {
                JSONObject().put("_raw", body)
            }
            // Any non-2xx reply returns the detail or a message with the status, with no
            // equipment.
            if (code !in 200..299) {
                val detail = json.optString("detail").ifBlank { "Fehler ($code)" }
                return Pair(null, detail)
            }
            Pair(parseEquipment(json.optJSONObject("equipment")), null)
        } catch (e: Exception) {
            Pair(null, e.message ?: "Fehler")
        }
    }


    /** Foto des Geräts löschen — das Gerät selbst bleibt. */
    fun deleteInventoryPhoto(
        base: String,
        token: String,
        equipmentId: Int,
        userAgent: String? = null,
    ): Pair<ApiEquipment?, String?> {
        // Deletes only the photo; the reply's equipment object is parsed and returned as the
        // updated item.
        return try {
            val (code, json) =
                request(
                    base,
                    "/inventory/equipment/$equipmentId/photo",
                    "DELETE",
                    token,
                    userAgent = userAgent,
                )
            if (code !in 200..299) {
                val detail = json.optString("detail").ifBlank { "Fehler ($code)" }
                return Pair(null, detail)
            }
            Pair(parseEquipment(json.optJSONObject("equipment")), null)
        } catch (e: Exception) {
            Pair(null, e.message ?: "Fehler")
        }
    }


    /**
     * Creates an item for a new inventory number, tagged with source app; baseUrl, when given,
     * replaces base.
     */
    fun inventoryQuickCreate(
        base: String = "",
        token: String,
        inventoryNumber: String,
        name: String,
        category: String = "technik",
        checkoutEmployeeId: Int? = null,
        userAgent: String? = null,
        baseUrl: String? = null,
    ): Pair<ApiEquipment?, String?> {
        val base = baseUrl ?: base
        return try {
            val body = JSONObject()
                .put("inventory_number", inventoryNumber.trim())
                .put("name", name.trim())
                .put("category", category)
                .put("source", "app")
            // Optional immediate checkout to an employee; ids of 0 or below are not sent.
            if (checkoutEmployeeId != null && checkoutEmployeeId > 0) {
                body.put("checkout_employee_id", checkoutEmployeeId)
            }
            val (code, json) = request(
                base, "/inventory/quick-create", "POST", token, body, userAgent,
            )
            if (code !in 200..299) {
                val detail = json.optString("detail").ifBlank { "Fehler ($code)" }
                return Pair(null, detail)
            }
            Pair(parseEquipment(json.optJSONObject("equipment")), null)
        } catch (e: Exception) {
            Pair(null, e.message ?: "Fehler")
        }
    }


    /**
     * Issues an item to an employee, a vehicle or both; only positive ids and a non-blank note are
     * sent.
     */
    fun inventoryCheckout(
        base: String,
        token: String,
        equipmentId: Int,
        toEmployeeId: Int? = null,
        toVehicleId: Int? = null,
        note: String? = null,
        userAgent: String? = null,
    ): Pair<ApiEquipment?, String?> {
        return try {
            val body = JSONObject()
                .put("equipment_id", equipmentId)
                .put("source", "app")
            if (toEmployeeId != null && toEmployeeId > 0) body.put("to_employee_id", toEmployeeId)
            if (toVehicleId != null && toVehicleId > 0) body.put("to_vehicle_id", toVehicleId)
            if (note != null && note.isNotBlank()) body.put("note", note)
            val (code, json) = request(
                base, "/inventory/checkout", "POST", token, body, userAgent,
            )
            // Unlike the 2xx checks elsewhere, only exactly 200 counts as success here and in
            // inventoryCheckin.
            if (code != 200) {
                val detail = json.optString("detail").ifBlank { "Fehler ($code)" }
                return Pair(null, detail)
            }
            Pair(parseEquipment(json.optJSONObject("equipment")), null)
        } catch (e: Exception) {
            Pair(null, e.message ?: "Fehler")
        }
    }


    /**
     * Returns an item; the body holds only the equipment id and source app.
     */
    fun inventoryCheckin(
        base: String,
        token: String,
        equipmentId: Int,
        userAgent: String? = null,
    ): Pair<ApiEquipment?, String?> {
        return try {
            val body = JSONObject()
                .put("equipment_id", equipmentId)
                .put("source", "app")
            val (code, json) = request(
                base, "/inventory/checkin", "POST", token, body, userAgent,
            )
            if (code != 200) {
                val detail = json.optString("detail").ifBlank { "Fehler ($code)" }
                return Pair(null, detail)
            }
            Pair(parseEquipment(json.optJSONObject("equipment")), null)
        } catch (e: Exception) {
            Pair(null, e.message ?: "Fehler")
        }
    }


    /** Meine ausgegebenen Geräte samt Mitarbeitername. */
    fun fetchInventoryMine(
        base: String,
        token: String,
        userAgent: String? = null,
    ): MyEquipmentResult {
        // Items issued to the caller, with the employee name from the reply's employee object; a
        // non-200 reply gives an error and no items.
        return try {
            val (code, json) = request(base, "/inventory/mine", "GET", token, userAgent = userAgent)
            when (code) {
                200 -> {
                    val emp = json.optJSONObject("employee")
                    val arr = json.optJSONArray("items") ?: JSONArray()
                    val items = buildList {
                        for (i in 0 until arr.length()) {
                            parseEquipment(arr.optJSONObject(i))?.let { add(it) }
                        }
                    }
                    MyEquipmentResult(
                        ok = true,
                        items = items,
                        employeeName = emp?.optString("name", "")?.trim()?.takeIf { it.isNotEmpty() },
                    )
                }
                else -> {
                    val detail = json.optString("detail").ifBlank { "Fehler ($code)" }
                    MyEquipmentResult(false, error = detail)
                }
            }
        } catch (e: Exception) {
            MyEquipmentResult(false, error = e.message)
        }
    }


    /** Nächste freie Inventarnummer. Jahr optional (2000–2100). */
    fun inventoryNextNumber(
        base: String,
        token: String,
        year: Int? = null,
        userAgent: String? = null,
    ): Pair<String?, String?> {
        // Asks for the next free inventory number. A year outside 2000..2100, e.g. 1999, is left
        // out of the query without any error.
        return try {
            val path = if (year != null && year in 2000..2100) {
                "/inventory/next-number?year=$year"
            } else {
                "/inventory/next-number"
            }
            val (code, json) = request(base, path, "GET", token, userAgent = userAgent)
            if (code != 200) {
                val detail = json.optString("detail").ifBlank { "Fehler ($code)" }
                return Pair(null, detail)
            }
            val num = json.optString("inventory_number", "").trim()
            // A 200 without a non-blank number is reported as the error Keine Nummer.
            if (num.isEmpty()) return Pair(null, "Keine Nummer")
            Pair(num, null)
        } catch (e: Exception) {
            Pair(null, e.message ?: "Fehler")
        }
    }


    /**
     * Categories with an id below 1 or a blank name are skipped; sort_order defaults to 0, and the
     * list keeps server order.
     */
    fun fetchInventoryCategories(
        base: String,
        token: String,
        userAgent: String? = null,
    ): InventoryCategoriesResult {
        return try {
            val (code, json) = request(base, "/inventory/categories", "GET", token, userAgent = userAgent)
            if (code != 200) {
                val detail = json.optString("detail").ifBlank { "Fehler ($code)" }
                return InventoryCategoriesResult(false, error = detail)
            }
            val arr = json.optJSONArray("items") ?: JSONArray()
            val items = buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val id = o.optInt("id", 0)
                    val name = o.optString("name", "").trim()
                    if (id < 1 || name.isEmpty()) continue
                    add(
                        InventoryCategory(
                            id = id,
                            name = name,
                            sortOrder = o.optInt("sort_order", 0),
                        ),
                    )
                }
            }
            InventoryCategoriesResult(true, items)
        } catch (e: Exception) {
            InventoryCategoriesResult(false, error = e.message)
        }
    }


    /** Lädt die Geräteliste von /inventory/custody. */
    fun fetchInventoryCustody(
        base: String,
        token: String,
        userAgent: String? = null,
    ): MyEquipmentResult {
        // Custody list, parsed like fetchInventoryMine but without an employee name.
        return try {
            val (code, json) = request(base, "/inventory/custody", "GET", token, userAgent = userAgent)
            if (code != 200) {
                val detail = json.optString("detail").ifBlank { "Fehler ($code)" }
                return MyEquipmentResult(false, error = detail)
            }
            val arr = json.optJSONArray("items") ?: JSONArray()
            val items = buildList {
                for (i in 0 until arr.length()) {
                    parseEquipment(arr.optJSONObject(i))?.let { add(it) }
                }
            }
            MyEquipmentResult(ok = true, items = items)
        } catch (e: Exception) {
            MyEquipmentResult(false, error = e.message)
        }
    }


    // ── Inventar (Assignees) ───────────────────────────

    fun fetchInventoryAssignees(
        base: String, token: String, userAgent: String? = null,
    ): InvAssigneesResult {
        // Loads the employees and vehicles an item can be issued to. If this endpoint does not
        // answer 200, it falls back to active employees from weekly planning.
        return try {
            val (status, body) = request(
                base, "/inventory/assignees",
                "GET", token, userAgent = userAgent,
            )
            if (status == 200) {
                val empArr = body.optJSONArray("employees") ?: JSONArray()
                val employees = (0 until empArr.length()).mapNotNull { i ->
                    val o = empArr.optJSONObject(i) ?: return@mapNotNull null
                    val id = o.optInt("id", 0)
                    if (id < 1) return@mapNotNull null
                    InvEmployeeOption(
                        id   = id,
                        name = o.optString("name", "#$id").trim().ifBlank { "#$id" },
                        shortCode = optNullableString(o, "short_code"),
                    )
                }
                val vehArr = body.optJSONArray("vehicles") ?: JSONArray()
                val vehicles = (0 until vehArr.length()).mapNotNull { i ->
                    val o = vehArr.optJSONObject(i) ?: return@mapNotNull null
                    val id = o.optInt("id", 0)
                    if (id < 1) return@mapNotNull null
                    // A vehicle's name is its label, else its name, else #id; e.g. #12 when both
                    // are blank.
                    InvVehicleOption(id = id, name = o.optString("label", "").trim()
                        .ifBlank { o.optString("name", "#$id").trim().ifBlank { "#$id" } })
                }
                return InvAssigneesResult(true, employees, vehicles)
            }
            // Endpoint liefert keinen Erfolg → aktive Mitarbeiter aus
            // GET /wochenplanung/employees ziehen, damit wenigstens MA-Tabs erscheinen.
            val wp = fetchWpEmployeesActive(base, token, userAgent)
            // An empty fallback list means the original error is reported; in the fallback case
            // vehicles is always empty.
            if (wp.isNotEmpty()) {
                return InvAssigneesResult(true, employees = wp, vehicles = emptyList())
            }
            val msg = body.optString("detail").ifBlank { "Fehler ($status)" }
            InvAssigneesResult(false, error = msg)
        } catch (e: Exception) {
            InvAssigneesResult(false, error = e.message)
        }
    }


    /** Fallback für Inventar „Mitarbeiter"-Tabs: nur aktive MA aus GET /wochenplanung/employees. */
    fun fetchWpEmployeesActive(
        base: String, token: String, userAgent: String? = null,
    ): List<InvEmployeeOption> {
        // Returns active employees only. Any failure, including a missing items array, gives an
        // empty list rather than an error.
        return try {
            val (status, body) = request(
                base, "/wochenplanung/employees?active=1",
                "GET", token, userAgent = userAgent,
            )
            if (status != 200) return emptyList()
            val arr = body.optJSONArray("items") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = o.optInt("id", 0)
                if (id < 1) return@mapNotNull null
                // The short code is not read here, so fallback options have shortCode null.
                InvEmployeeOption(
                    id   = id,
                    name = o.optString("name", "#$id").trim().ifBlank { "#$id" },
                )
            }
        } catch (_: Exception) { emptyList() }
    }


    /** Relative oder absolute URL → absolute URL. */
    fun absoluteMediaUrl(apiBase: String, relativeOrAbsolute: String?): String? {
        // Null or blank input gives null.
        val r = relativeOrAbsolute?.trim().orEmpty()
        if (r.isEmpty()) return null
        // Absolute URLs pass through unchanged, whatever host they name.
        if (r.startsWith("http://", true) || r.startsWith("https://", true)) return r
        val root =
            normalizeBaseUrl(apiBase).trimEnd('/').removeSuffix("/api") // Host ohne /api
        return "$root/${r.trimStart('/')}"
    }


    /**
     * Parses the my-equipment reply and keeps the full JSON as raw. The employee name is passed as
     * carrierName, which the factory at the end stores as employeeName.
     */
    fun myEquipmentFromJson(json: JSONObject): MyEquipmentResult {
        val emp    = json.optJSONObject("employee")
        val items  = json.optJSONArray("items") ?: JSONArray()
        val result = ArrayList<ApiEquipment>()
        for (i in 0 until items.length()) {
            parseEquipment(items.optJSONObject(i))?.let { result.add(it) }
        }
        // Named with ok, so this goes through the private factory rather than the data class
        // constructor.
        return MyEquipmentResult(
            ok              = true,
            items           = result,
            carrierName     = emp?.optString("name", "")?.trim()?.ifEmpty { null },
            body            = json,
        )
    }


    /**
     * A 404 means no equipment is linked and sets notFound; other non-200 replies and exceptions
     * are plain errors.
     */
    fun fetchMyEquipment(
        base: String, token: String, userAgent: String? = null,
    ): MyEquipmentResult {
        try {
            val (status, body) = request(
                base, "/wochenplanung/my-equipment", "GET", token, userAgent = userAgent,
            )
            if (status == 404) {
                val detail = body.optString("detail").ifBlank { "Keine Technik zugewiesen" }
                return MyEquipmentResult(
                    ok = false,
                    error = detail,
                    noEquipmentLinked = true,
                )
            }
            if (status != 200) {
                val detail = body.optString("detail").ifBlank { "Fehler ($status)" }
                return MyEquipmentResult(ok = false, error = detail)
            }
            return myEquipmentFromJson(body)
        } catch (e: Exception) {
            return MyEquipmentResult(ok = false, error = e.message)
        }
    }


    /**
     * GET /wochenplanung/vehicle-reminders.
     * @return Pair(items, error) – error != null bei Fehler
     */
    fun fetchVehicleReminders(
        base: String, token: String, userAgent: String? = null,
    ): Pair<List<VehicleReminderItem>, String?> {
        // Vehicles with pending reminders and their reason labels; severity defaults to soon, and
        // a blank plate becomes null.
        return try {
            val (status, body) = request(base,
                "/wochenplanung/vehicle-reminders", "GET", token, userAgent = userAgent)
            if (status != 200) return emptyList<VehicleReminderItem>() to
                (body.optString("detail").ifBlank { "Fehler ($status)" })
            val arr = body.optJSONArray("items") ?: JSONArray()
            val items = (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val reasons = mutableListOf<String>()
                val ra = o.optJSONArray("reasons")
                // Reasons are the non-blank labels of the objects in reasons; other entries are
                // skipped.
                if (ra != null) for (r in 0 until ra.length()) {
                    val ro = ra.optJSONObject(r)
                    val lbl = ro?.optString("label", "")?.trim() ?: ""
                    if (lbl.isNotEmpty()) reasons.add(lbl)
                }
                VehicleReminderItem(
                    id      = o.optInt("id"),
                    name    = o.optString("name", ""),
                    kennzeichen = o.optString("kennzeichen", "").trim().ifEmpty { null },
                    severity = o.optString("severity", "soon"),
                    reasons  = reasons,
                )
            }
            items to null
        } catch (e: Exception) { emptyList<VehicleReminderItem>() to e.message }
    }


    /**
     * Parses a vehicles list reply, dropping entries that parseVehicle rejects, and keeps the full
     * JSON as raw.
     */
    fun vehiclesFromJson(json: JSONObject): VehiclesListResult {
        val arr = json.optJSONArray("items") ?: JSONArray()
        val items = (0 until arr.length()).mapNotNull { parseVehicle(arr.optJSONObject(it)) }
        return VehiclesListResult(items, raw = json)
    }


    /**
     * Same request as fetchVehiclesResult, returning only the items and the error.
     */
    fun fetchVehicles(
        base: String, token: String,
        activeOnly: Boolean = true,
        type: String? = null,
        userAgent: String? = null,
    ): Pair<List<ApiVehicle>, String?> {
        val res = fetchVehiclesResult(base, token, activeOnly, type, userAgent)
        return res.items to res.error
    }


    /** Wie [fetchVehicles], liefert zusätzlich den Roh-Body. */
    fun fetchVehiclesResult(
        base: String, token: String,
        activeOnly: Boolean = true,
        type: String? = null,
        userAgent: String? = null,
    ): VehiclesListResult {
        return try {
            // Builds the query: activeOnly true with type trailer gives active=1&type=trailer, and
            // activeOnly false with no type gives none.
            val qs = buildString {
                if (activeOnly) append("active=1")
                if (type != null && type.isNotBlank()) {
                    if (isNotEmpty()) append('&')
                    append("type=").append(type)
                }
            }
            val path = if (qs.isEmpty()) "/wochenplanung/vehicles" else "/wochenplanung/vehicles?$qs"
            val (status, body) = request(base, path, "GET", token, userAgent = userAgent)
            if (status != 200) return VehiclesListResult(
                error = body.optString("detail").ifBlank { "Fehler ($status)" })
            vehiclesFromJson(body)
        } catch (e: Exception) { VehiclesListResult(error = e.message) }
    }


    /** Fahrzeug anlegen (POST, ohne id) oder bearbeiten (PUT). */
    fun saveVehicle(
        base: String, token: String,
        vehicleId: Int?, body: JSONObject,
        userAgent: String? = null,
    ): Pair<ApiVehicle?, String?> {
        return try {
            // A null or non-positive id means create through POST; otherwise the vehicle is
            // updated through PUT on its own path.
            val isNew = vehicleId == null || vehicleId <= 0
            val path = if (isNew) "/wochenplanung/vehicles" else "/wochenplanung/vehicles/$vehicleId"
            val method = if (isNew) "POST" else "PUT"
            val (status, resp) = request(base, path, method, token, body, userAgent = userAgent)
            if (status !in 200..299) {
                val msg = resp.optString("detail").ifBlank { "Fehler ($status)" }
                return null to msg
            }
            // The reply itself is parsed as the vehicle here, whereas reportVehicleOdometer reads
            // it from a nested vehicle key.
            parseVehicle(resp) to null
        } catch (e: Exception) {
            null to e.message
        }
    }


    /** Kilometerstand melden. */
    fun reportVehicleOdometer(
        base: String, token: String,
        vehicleId: Int,
        km: Int,
        readAt: String? = null,
        userAgent: String? = null,
    ): Pair<ApiVehicle?, String?> {
        // Reports a mileage reading; readAt is sent unchanged, and only when non-blank.
        return try {
            val payload = JSONObject().put("km", km)
            if (!readAt.isNullOrBlank()) payload.put("odometer_read_at", readAt)
            val (status, resp) = request(
                base, "/wochenplanung/vehicles/$vehicleId/odometer", "POST", token,
                payload, userAgent = userAgent,
            )
            if (status !in 200..299) {
                val msg = resp.optString("detail").ifBlank { "Fehler ($status)" }
                return null to msg
            }
            parseVehicle(resp.optJSONObject("vehicle")) to null
        } catch (e: Exception) {
            null to e.message
        }
    }


    /** Kilometerstand-Meldung für ein Fahrzeug anfordern. */
    fun requestVehicleOdometer(
        base: String, token: String,
        vehicleId: Int,
        userAgent: String? = null,
    ): ApiInboxActionResult {
        // Asks the server to request a reading for one vehicle; any 2xx is success, and nothing
        // from the reply is used.
        return try {
            val (status, resp) = request(
                base, "/wochenplanung/vehicles/$vehicleId/request-odometer", "POST", token,
                JSONObject(), userAgent = userAgent,
            )
            if (status !in 200..299) {
                val msg = resp.optString("detail").ifBlank { "Fehler ($status)" }
                return ApiInboxActionResult(false, error = msg)
            }
            ApiInboxActionResult(true)
        } catch (e: Exception) {
            ApiInboxActionResult(false, error = e.message)
        }
    }


    /**
     * Change log of one vehicle; changedByName becomes null when blank or when it is the text
     * null.
     */
    fun fetchVehicleHistory(
        base: String, token: String,
        vehicleId: Int,
        userAgent: String? = null,
    ): Pair<List<VehicleHistoryItem>, String?> {
        return try {
            val (status, body) = request(base,
                "/wochenplanung/vehicles/$vehicleId/history", "GET", token, userAgent = userAgent)
            if (status != 200) {
                return emptyList<VehicleHistoryItem>() to
                    body.optString("detail").ifBlank { "Fehler ($status)" }
            }
            val arr = body.optJSONArray("items") ?: JSONArray()
            val items = (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                VehicleHistoryItem(
                    id = o.optInt("id"),
                    changedAt = o.optString("changed_at", ""),
                    summary = o.optString("summary", ""),
                    changedByName = o.optString("changed_by_name", "").trim()
                        .ifEmpty { null }?.takeIf { it != "null" },
                )
            }
            items to null
        } catch (e: Exception) {
            emptyList<VehicleHistoryItem>() to e.message
        }
    }


    /**
     * Event log of one vehicle. The odometer is null only when missing or JSON null, and the type
     * label falls back to Eintrag, also when blank.
     */
    fun fetchVehicleEvents(
        base: String,
        token: String,
        vehicleId: Int,
        userAgent: String? = null,
    ): Pair<List<VehicleEventItem>, String?> {
        return try {
            val (code, json) = request(base, "/wochenplanung/vehicles/$vehicleId/events", "GET", token, userAgent = userAgent)
            if (code != 200) {
                emptyList<VehicleEventItem>() to (json.optString("detail").ifBlank { "Fehler ($code)" })
            } else {
                val arr = json.optJSONArray("items") ?: JSONArray()
                val items = mutableListOf<VehicleEventItem>()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    items.add(
                        VehicleEventItem(
                            id = o.optInt("id"),
                            eventType = o.optString("event_type", "manual"),
                            typeLabel = o.optString("type_label", "Eintrag").ifBlank { "Eintrag" },
                            eventDate = o.optString("event_date", ""),
                            odometerKm = if (o.has("odometer_km") && !o.isNull("odometer_km")) o.optInt("odometer_km") else null,
                            location = optNullableString(o, "location"),
                            title = optNullableString(o, "title"),
                            notes = optNullableString(o, "notes"),
                            createdByName = o.optString("created_by_name", "").trim().takeIf { it.isNotEmpty() && it != "null" },
                            createdAt = o.optString("created_at", ""),
                        )
                    )
                }
                items to null
            }
        } catch (e: Exception) {
            emptyList<VehicleEventItem>() to e.message
        }
    }


    /**
     * Usage periods of one vehicle; days defaults to 1, and names and dates default to empty
     * strings.
     */
    fun fetchVehicleUsage(
        base: String,
        token: String,
        vehicleId: Int,
        userAgent: String? = null,
    ): Pair<List<VehicleUsageItem>, String?> {
        return try {
            val (code, json) = request(base, "/wochenplanung/vehicles/$vehicleId/usage", "GET", token, userAgent = userAgent)
            if (code != 200) {
                emptyList<VehicleUsageItem>() to (json.optString("detail").ifBlank { "Fehler ($code)" })
            } else {
                val arr = json.optJSONArray("items") ?: JSONArray()
                val items = mutableListOf<VehicleUsageItem>()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    items.add(
                        VehicleUsageItem(
                            employeeName = o.optString("employee_name", ""),
                            dateFrom = o.optString("date_from", ""),
                            dateTo = o.optString("date_to", ""),
                            days = o.optInt("days", 1),
                        )
                    )
                }
                items to null
            }
        } catch (e: Exception) {
            emptyList<VehicleUsageItem>() to e.message
        }
    }


    /**
     * Marks all messages read; on success the unread count is set to 0 here, without reading it
     * from the reply.
     */
    fun markAllMessagesRead(
        base: String,
        token: String,
        userAgent: String? = null,
    ): ApiInboxActionResult {
        return try {
            val (code, json) = request(base, "/messages/read-all", "POST", token, JSONObject(), userAgent = userAgent)
            if (code != 200) {
                ApiInboxActionResult(false, error = json.optString("detail").ifBlank { "Fehler ($code)" })
            } else {
                ApiInboxActionResult(true, unreadCount = 0)
            }
        } catch (e: Exception) {
            ApiInboxActionResult(false, error = e.message)
        }
    }


    // --- Logistik Inventur ---

    private fun parseInventurSummary(o: JSONObject?): InventurSessionSummary? {
        // A session summary needs an id of at least 1; the counts default to 0 and the status to
        // open.
        if (o == null) return null
        val id = o.optInt("id", 0)
        if (id < 1) return null
        return InventurSessionSummary(
            id = id,
            holderType = o.optString("holder_type", ""),
            holderId = o.optInt("holder_id", 0),
            holderLabel = o.optString("holder_label", "").ifBlank { "" },
            inventurDate = o.optString("inventur_date", ""),
            status = o.optString("status", "open"),
            lineCount = o.optInt("line_count", 0),
            checkedCount = o.optInt("checked_count", 0),
            openCount = o.optInt("open_count", 0),
            missingCount = o.optInt("missing_count", 0),
            note = optNullableString(o, "note"),
        )
    }


    /**
     * A detail is a summary plus its lines; a null session or one without a valid id gives null.
     */
    private fun parseInventurDetail(o: JSONObject?): InventurSessionDetail? {
        val summary = parseInventurSummary(o) ?: return null
        val arr = o?.optJSONArray("lines") ?: JSONArray()
        val lines = mutableListOf<InventurLine>()
        for (i in 0 until arr.length()) {
            val line = arr.optJSONObject(i) ?: continue
            // Lines without a positive id are skipped.
            val assetId = line.optInt("id", 0)
            if (assetId < 1) continue
            // vorhanden has three states: it is null when the key is missing or JSON null, so
            // unchecked lines stay distinct from lines marked missing.
            val vorhanden = if (line.isNull("vorhanden")) null else line.optBoolean("vorhanden", false)
            lines.add(
                InventurLine(
                    id = assetId,
                    inventoryNumber = optNullableString(line, "inventory_number"),
                    name = line.optString("name", "").ifBlank { "" },
                    note = optNullableString(line, "note"),
                    vorhanden = vorhanden,
                    isAccessory = line.optBoolean("is_accessory", false),
                )
            )
        }
        return InventurSessionDetail(summary, lines)
    }


    /**
     * Lists inventory sessions and skips summaries that parseInventurSummary rejects.
     */
    fun fetchInventurSessions(base: String, token: String, userAgent: String? = null): InventurListResult {
        return try {
            val (code, json) = request(base, "/inventory/inventur", "GET", token, userAgent = userAgent)
            if (code != 200) {
                return InventurListResult(false, error = json.optString("detail").ifBlank { "Fehler ($code)" })
            }
            val arr = json.optJSONArray("items") ?: JSONArray()
            val items = mutableListOf<InventurSessionSummary>()
            for (i in 0 until arr.length()) {
                parseInventurSummary(arr.optJSONObject(i))?.let { items.add(it) }
            }
            InventurListResult(true, items = items)
        } catch (e: Exception) {
            InventurListResult(false, error = e.message)
        }
    }


    fun fetchInventurSession(base: String, token: String, id: Int, userAgent: String? = null): InventurDetailResult {
        return try {
            val (code, json) = request(base, "/inventory/inventur/$id", "GET", token, userAgent = userAgent)
            if (code != 200) {
                return InventurDetailResult(false, error = json.optString("detail").ifBlank { "Fehler ($code)" })
            }
            // A 200 without a usable session object is reported as Ungültige Antwort.
            val detail = parseInventurDetail(json.optJSONObject("session"))
            if (detail == null) InventurDetailResult(false, error = "Ungültige Antwort")
            else InventurDetailResult(true, session = detail)
        } catch (e: Exception) {
            InventurDetailResult(false, error = e.message)
        }
    }


    /**
     * Lists the holders of one kind that an inventory can be started for; kind is URL-encoded into
     * the query.
     */
    fun fetchInventurHolders(base: String, token: String, kind: String, userAgent: String? = null): InventurHoldersResult {
        return try {
            val encoded = URLEncoder.encode(kind, "UTF-8")
            val (code, json) = request(
                base,
                "/inventory/inventur/holders?kind=$encoded",
                "GET",
                token,
                userAgent = userAgent,
            )
            if (code != 200) {
                return InventurHoldersResult(false, error = json.optString("detail").ifBlank { "Fehler ($code)" })
            }
            val arr = json.optJSONArray("items") ?: JSONArray()
            val holders = mutableListOf<InventurHolderOption>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val holderId = o.optInt("id", 0)
                if (holderId < 1) continue
                // name falls back to the label and the label to #id, so every option has text to
                // display.
                holders.add(
                    InventurHolderOption(
                        id = holderId,
                        label = o.optString("label", "#$holderId").ifBlank { "#$holderId" },
                        name = o.optString("name", "").trim().ifBlank { o.optString("label", "#$holderId").ifBlank { "#$holderId" } },
                        kennzeichen = optNullableString(o, "kennzeichen"),
                        sub = optNullableString(o, "sub"),
                        itemCount = o.optInt("item_count", 0),
                    )
                )
            }
            InventurHoldersResult(true, items = holders)
        } catch (e: Exception) {
            InventurHoldersResult(false, error = e.message)
        }
    }


    /**
     * Downloads a session's Excel report into memory. Accept lists both the spreadsheet type and
     * JSON, and a blank token sends no Authorization header.
     */
    fun downloadInventurExcel(
        base: String,
        token: String,
        sessionId: Int,
        userAgent: String? = null,
    ): InventurExportResult {
        return try {
            val url = URL(apiUrl(base, "/inventory/inventur/$sessionId/excel"))
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 20_000
                readTimeout = 90_000
                setRequestProperty(
                    "Accept",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet, application/json",
                )
                if (!userAgent.isNullOrBlank()) setRequestProperty("User-Agent", userAgent)
                if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
            }
            val code = conn.responseCode
            captureRenewedToken(conn)
            // Reads the whole body from inputStream on 2xx and from errorStream otherwise; a null
            // stream gives an empty array.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            // The content type and disposition are read before the disconnect below.
            val contentType = conn.contentType.orEmpty()
            val disposition = conn.getHeaderField("Content-Disposition").orEmpty()
            conn.disconnect()
            // Error replies are read as UTF-8 JSON for detail; anything else gives the default
            // text with the status.
            if (code !in 200..299) {
                val detail = try {
                    JSONObject(bytes.toString(StandardCharsets.UTF_8)).optString("detail")
                } catch (_: Exception) { "" }
                return InventurExportResult(
                    success = false,
                    error = detail.ifBlank { "Excel-Export fehlgeschlagen ($code)" },
                )
            }
            // A 2xx with a JSON content type is still treated as a failure, because it carries a
            // message rather than a file.
            if (contentType.contains("json", true)) {
                val detail = try {
                    JSONObject(bytes.toString(StandardCharsets.UTF_8)).optString("detail")
                } catch (_: Exception) { "" }
                return InventurExportResult(
                    success = false,
                    error = detail.ifBlank { "Excel-Export fehlgeschlagen" },
                )
            }
            // Default name used when no filename is found in Content-Disposition.
            var filename = "Inventur_Protokoll_$sessionId"
            // Matches filename= or filename*= with an optional UTF-8'' prefix or opening quote,
            // and captures everything up to the next quote or semicolon; the first match in the
            // header wins. E.g. filename*=UTF-8''Inventur%205.xlsx captures Inventur%205.xlsx.
            val match = Regex("filename\\*?=(?:UTF-8''|\")?([^\";]+)", RegexOption.IGNORE_CASE)
                .find(disposition)
            if (match != null) {
                // Strips leftover quotes, apostrophes and spaces from both ends.
                val raw = match.groupValues[1].trim(*charArrayOf('"', '\'', ' '))
                filename = try {
                    // Percent-decodes the name, so the example becomes Inventur 5.xlsx. URLDecoder
                    // also turns + into a space, and a decoding error keeps the raw text.
                    URLDecoder.decode(raw, "UTF-8")
                } catch (_: Exception) {
                    raw
                }
            }
            InventurExportResult(
                success = true,
                bytes = bytes,
                filename = filename,
                mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            )
        } catch (e: Exception) {
            InventurExportResult(false, error = e.message)
        }
    }


    /**
     * Starts an inventory for one holder. inventur_date is sent only when given, and both 200 and
     * 201 count as success.
     */
    fun createInventurSession(
        base: String,
        token: String,
        holderType: String,
        holderId: Int,
        inventurDate: String? = null,
        userAgent: String? = null,
    ): InventurDetailResult {
        return try {
            val body = JSONObject()
                .put("holder_type", holderType)
                .put("holder_id", holderId)
            if (!inventurDate.isNullOrBlank()) body.put("inventur_date", inventurDate)
            val (code, json) = request(base, "/inventory/inventur", "POST", token, body, userAgent = userAgent)
            if (code != 200 && code != 201) {
                return InventurDetailResult(false, error = json.optString("detail").ifBlank { "Fehler ($code)" })
            }
            val detail = parseInventurDetail(json.optJSONObject("session"))
            if (detail == null) InventurDetailResult(false, error = "Ungültige Antwort")
            else InventurDetailResult(true, session = detail)
        } catch (e: Exception) {
            InventurDetailResult(false, error = e.message)
        }
    }


    /**
     * Parsed equipment item; the optional fields are null whenever parseEquipment found no usable
     * value in the reply.
     */
    data class ApiEquipment(
        val id: Int, val name: String, val category: String,
        val inventoryCategoryId: Int? = null,
        val inventoryCategoryName: String? = null,
        val serialNumber: String?,
        val inventoryNumber: String?,
        val purchaseDate: String?, val ageYears: Double?,
        val lastServiceDate: String?, val serviceIntervalMonths: Int, val notes: String?,
        val accessories: List<ApiEquipmentAccessory> = emptyList(),
        val isActive: Boolean = true,
        val defaultSlot: String? = null,
        val lastUsageDate: String? = null,
        val lastUsageEmployee: String? = null,
        val iconUrl: String? = null,
        val photoUrl: String? = null,
        val custodyLabel: String? = null,
        val custodyLocation: String? = null,
        val standardLabel: String? = null,
        val assignmentSummary: String? = null,
    )


    /** Sammel-Update — alle Antworten in einem Request. */
    fun updateInventurLines(
        base: String, token: String, sessionId: Int,
        lines: List<InventurLine>, userAgent: String? = null,
    ): InventurDetailResult {
        return try {
            // Sends every line in one PUT and returns the session from the reply.
            val payload = org.json.JSONArray()
            for (l in lines) {
                // A null vorhanden is sent as false and a null note as an empty string, so each
                // line object always has all three keys.
                payload.put(org.json.JSONObject()
                    .put("id", l.id)
                    .put("vorhanden", l.vorhanden == true)
                    .put("note", l.note ?: ""))
            }
            val body = org.json.JSONObject().put("lines", payload)
            val (code, data) = request(
                base,
                "/inventory/inventur/$sessionId/lines",
                "PUT", token, body, userAgent,
            )
            if (code != 200) {
                InventurDetailResult(false, null,
                    data.optString("detail").ifBlank { "Fehler ($code)" })
            } else {
                val s = parseInventurDetail(data.optJSONObject("session"))
                if (s == null) InventurDetailResult(false, null, "Ungültige Antwort")
                else InventurDetailResult(true, s)
            }
        } catch (e: Exception) {
            InventurDetailResult(false, null, e.message)
        }
    }


    /** PUT /inventory/inventur/{id} mit Body {"status": status}, ohne Lines. */
    fun updateInventurSessionStatus(
        base: String, token: String, sessionId: Int,
        status: String, userAgent: String? = null,
    ): InventurDetailResult {
        // Changes only the session status; the body holds no lines.
        return try {
            val body = org.json.JSONObject().put("status", status)
            val (code, data) = request(
                base, "/inventory/inventur/$sessionId",
                "PUT", token, body, userAgent,
            )
            if (code != 200) {
                InventurDetailResult(false, null,
                    data.optString("detail").ifBlank { "Fehler ($code)" })
            } else {
                val s = parseInventurDetail(data.optJSONObject("session"))
                if (s == null) InventurDetailResult(false, null, "Ungültige Antwort")
                else InventurDetailResult(true, s)
            }
        } catch (e: Exception) {
            InventurDetailResult(false, null, e.message)
        }
    }


    /**
     * Only exactly 200 counts as deleted; the pair holds the success flag and the error text.
     */
    fun deleteInventurSession(
        base: String, token: String, sessionId: Int, userAgent: String? = null,
    ): Pair<Boolean, String?> {
        return try {
            val (code, data) = request(
                base, "/inventory/inventur/$sessionId",
                "DELETE", token, null, userAgent,
            )
            if (code == 200) true to null
            else false to data.optString("detail").ifBlank { "Fehler ($code)" }
        } catch (e: Exception) {
            false to e.message
        }
    }


    // ── Ergebnisse unter den Namen, mit denen die Funktionen oben sie bauen ──
    // (`ok` = success, Felder wie im Server-JSON). Nur für diesen Client; das Ergebnis ist die
    // jeweils deklarierte Klasse.

    private fun ApiLoginResult(
        token: String? = null,
        requires2Fa: Boolean = false,
        pendingToken: String? = null,
        username: String? = null,
        fullName: String? = null,
        full_name: String? = null,
        isAdmin: Boolean = false,
        is_admin: Boolean = false,
        isBuero: Boolean = false,
        is_buero: Boolean = false,
        role: String? = null,
        hauptrolle: String? = null,
        app_netdate_wochenplanung: Boolean = false,
        employee_id: Int? = null,
        appNetdateProjekt: Boolean = false,
        app_netdate_projekt: Boolean = false,
        apiError: String? = null,
        error: String? = null,
        ok: Boolean,
    ) = de.valrenia.montageablage.ApiLoginResult(
        success = ok,
        token = token,
        requires2fa = requires2Fa,
        pendingToken = pendingToken,
        username = username,
        fullName = fullName ?: full_name,
        isAdmin = isAdmin || is_admin,
        isBuero = isBuero || is_buero,
        role = role ?: hauptrolle,
        wochenplanungOnly = app_netdate_wochenplanung,
        wpEmployeeId = employee_id,
        appNetDateProjekt = appNetdateProjekt || app_netdate_projekt,
        error = apiError ?: error,
    )

    /**
     * Maps the names used above (projectYear, calendarWeek, ok) onto the result class's year, week
     * and success.
     */
    private fun ApiWochenplanungLatestPublishedResult(
        projectYear: Int? = null,
        calendarWeek: Int? = null,
        publishedAt: String? = null,
        error: String? = null,
        ok: Boolean,
    ) = de.valrenia.montageablage.ApiWochenplanungLatestPublishedResult(
        success = ok, year = projectYear, week = calendarWeek, publishedAt = publishedAt, error = error,
    )

    /**
     * data becomes payload; the board JSON is passed on without further parsing.
     */
    private fun ApiWochenplanungBoardResult(data: JSONObject? = null, error: String? = null, ok: Boolean) =
        de.valrenia.montageablage.ApiWochenplanungBoardResult(success = ok, payload = data, error = error)

    /**
     * Same mapping as the board result, for the caller's own plan.
     */
    private fun ApiWochenplanungMineResult(data: JSONObject? = null, error: String? = null, ok: Boolean) =
        de.valrenia.montageablage.ApiWochenplanungMineResult(success = ok, payload = data, error = error)

    /**
     * Calls that name ok go through this factory, which maps ok to success.
     */
    private fun ApiInboxActionResult(unreadCount: Int? = null, error: String? = null, ok: Boolean) =
        de.valrenia.montageablage.ApiInboxActionResult(success = ok, unreadCount = unreadCount, error = error)

    /**
     * Used by calls that name ok; positional calls starting with a Boolean resolve to the data
     * class constructor instead. carrierName fills employeeName only when employeeName is null.
     * noEquipmentLinked becomes notFound, and body becomes raw.
     */
    private fun MyEquipmentResult(
        items: List<ApiEquipment> = emptyList(),
        employeeName: String? = null,
        carrierName: String? = null,
        error: String? = null,
        noEquipmentLinked: Boolean = false,
        body: JSONObject? = null,
        ok: Boolean,
    ) = NetDateApiClient.MyEquipmentResult(
        success = ok,
        items = items,
        employeeName = employeeName ?: carrierName,
        error = error,
        notFound = noEquipmentLinked,
        raw = body,
    )

/**
 * One accessory of an equipment item; parseEquipment creates it only for a non-blank name.
 */
data class ApiEquipmentAccessory(
    val name: String,
    val serial: String?,
    val inventoryNumber: String?
)


/**
 * Parsed vehicle or trailer. Dates are kept as the server's strings, and the nullable numbers are
 * null only when the server sent no value.
 */
data class ApiVehicle(
    val id: Int,
    val name: String,
    val vehicleType: String,
    val kennzeichen: String?,
    val nextTuvDate: String?,
    val tireSet: String?,
    val tireTreadMm: Double?,
    val lastServiceDate: String?,
    val lastServiceKm: Int?,
    val nextServiceDate: String?,
    val nextServiceKm: Int?,
    val odometerKm: Int?,
    val odometerReadAt: String?,
    val fleetStatus: String,
    val hasTrailerHitch: Boolean,
    val transmission: String?,
    val notes: String?,
    val isActive: Boolean,
    val stationedProjectId: Int? = null,
    val stationedProjectName: String? = null,
    val assignedEmployees: List<String> = emptyList()
) {
    // Derived from vehicle_type, which parseVehicle defaults to vehicle, so only an explicit
    // trailer type counts.
    val isTrailer: Boolean get() = vehicleType == "trailer"
}


/**
 * Issue targets for inventory; in the weekly-planning fallback, vehicles is empty.
 */
data class InvAssigneesResult(
    val success: Boolean,
    val employees: List<InvEmployeeOption> = emptyList(),
    val vehicles: List<InvVehicleOption> = emptyList(),
    val error: String? = null
)


    /**
     * One movement whose display labels fetchInventoryMovements has already resolved.
     */
    data class InventoryMovement(
        val id: Int,
        val action: String,
        val fromLabel: String,
        val toLabel: String,
        val note: String?,
        val createdByName: String?,
        val createdAt: String?
    )


    /**
     * equipment is the item's current state from the same reply, or null when the reply had none.
     */
    data class InventoryMovementsResult(
        val success: Boolean,
        val movements: List<InventoryMovement> = emptyList(),
        val equipment: ApiEquipment? = null,
        val error: String? = null
    )


    /**
     * fetchInventoryCategories creates these only for an id of at least 1 and a non-blank name.
     */
    data class InventoryCategory(
        val id: Int,
        val name: String,
        val sortOrder: Int = 0
    )


    data class InventoryCategoriesResult(
        val success: Boolean,
        val items: List<InventoryCategory> = emptyList(),
        val error: String? = null
    )


    /**
     * found and needsCreate are separate server flags; on failure both are false, and
     * inventoryNumber is empty.
     */
    data class InventoryLookupResult(
        val success: Boolean,
        val found: Boolean = false,
        val needsCreate: Boolean = false,
        val inventoryNumber: String = "",
        val equipment: ApiEquipment? = null,
        val error: String? = null
    )


    /**
     * shortCode is filled only from the assignees endpoint, never from the weekly-planning
     * fallback.
     */
    data class InvEmployeeOption(
        val id: Int,
        val name: String,
        val shortCode: String? = null
    )


    /**
     * name has already been resolved from label, name or #id.
     */
    data class InvVehicleOption(
        val id: Int,
        val name: String
    )


    /**
     * In the inventur methods, session is non-null exactly when success is true.
     */
    data class InventurDetailResult(
        val success: Boolean,
        val session: InventurSessionDetail? = null,
        val error: String? = null
    )

    /**
     * label and name both fall back to #id; kennzeichen and sub are optional.
     */
    data class InventurHolderOption(
        val id: Int,
        val label: String,
        val name: String,
        val kennzeichen: String?,
        val sub: String?,
        val itemCount: Int
    )


    data class InventurHoldersResult(
        val success: Boolean,
        val items: List<InventurHolderOption> = emptyList(),
        val error: String? = null
    )


    /**
     * note and vorhanden are var, so a line can be changed in place before updateInventurLines
     * sends its id, vorhanden and note.
     */
    data class InventurLine(
        val id: Int,
        val inventoryNumber: String?,
        val name: String,
        var note: String?,
        var vorhanden: Boolean?,
        val isAccessory: Boolean
    )


    data class InventurListResult(
        val success: Boolean,
        val items: List<InventurSessionSummary> = emptyList(),
        val error: String? = null
    )


    /**
     * A summary plus its lines in server order; lines without a positive id were dropped while
     * parsing.
     */
    data class InventurSessionDetail(
        val summary: InventurSessionSummary,
        val lines: List<InventurLine>
    )


    /**
     * bytes is a ByteArray, so the generated equals and hashCode compare the array reference, not
     * its contents.
     */
    data class InventurExportResult(
        val success: Boolean,
        val bytes: ByteArray? = null,
        val filename: String? = null,
        val mimeType: String = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        val error: String? = null
    )


    /**
     * The counts come from the server and are not recalculated from the lines here.
     */
    data class InventurSessionSummary(
        val id: Int,
        val holderType: String,
        val holderId: Int,
        val holderLabel: String,
        val inventurDate: String,
        val status: String,
        val lineCount: Int,
        val checkedCount: Int,
        val openCount: Int,
        val missingCount: Int,
        val note: String? = null
    )


    /**
     * notFound is true only for the 404 of fetchMyEquipment; raw holds the full reply only where
     * myEquipmentFromJson built the result.
     */
    data class MyEquipmentResult(
        val success: Boolean,
        val items: List<ApiEquipment> = emptyList(),
        val employeeName: String? = null,
        val error: String? = null,
        val notFound: Boolean = false,
        val raw: JSONObject? = null
    )


    /**
     * notFound is set only for the 404 of fetchMyVehicle; raw holds the reply only on success.
     */
    data class MyVehicleResult(
        val success: Boolean,
        val vehicle: ApiVehicle? = null,
        val trailer: ApiVehicle? = null,
        val employeeName: String? = null,
        val reminderCount: Int = 0,
        val error: String? = null,
        val notFound: Boolean = false,
        val raw: JSONObject? = null
    )


    /**
     * createdByName is null when blank or the text null; odometerKm is null only when the server
     * sent none.
     */
    data class VehicleEventItem(
        val id: Int,
        val eventType: String,
        val typeLabel: String,
        val eventDate: String,
        val odometerKm: Int?,
        val location: String?,
        val title: String?,
        val notes: String?,
        val createdByName: String?,
        val createdAt: String
    )


    /**
     * changedByName is null when the server gave no usable name.
     */
    data class VehicleHistoryItem(
        val id: Int,
        val changedAt: String,
        val summary: String,
        val changedByName: String?
    )


    /**
     * reasons holds only non-blank labels, and severity defaults to soon.
     */
    data class VehicleReminderItem(
        val id: Int,
        val name: String,
        val kennzeichen: String?,
        val severity: String,
        val reasons: List<String>
    )


    /**
     * days defaults to 1 when the server sends none.
     */
    data class VehicleUsageItem(
        val employeeName: String,
        val dateFrom: String,
        val dateTo: String,
        val days: Int
    )


    /**
     * There is no success flag: a non-null error marks a failure, and items is then empty.
     */
    data class VehiclesListResult(
        val items: List<ApiVehicle> = emptyList(),
        val error: String? = null,
        val raw: JSONObject? = null
    )

}
