package de.valrenia.montageablage

import android.content.Context
import java.io.InputStream
import java.io.OutputStreamWriter
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object NetDateApiClient {

    /** Für proaktives Token-Erneuern mit den FolderPrefs. */
    @Volatile
    private var appContextRef: WeakReference<Context>? = null

    fun bindAppContext(ctx: Context) {
        appContextRef = WeakReference(ctx.applicationContext)
    }

    /**
     * Übernimmt ein vom Server als `X-Access-Token` zurückgesendetes, erneuertes Token
     * in die FolderPrefs. Ignoriert identische/leere Werte.
     */
    private fun captureRenewedToken(conn: HttpURLConnection) {
        val newToken = conn.getHeaderField("X-Access-Token")?.trim().orEmpty()
        if (newToken.isEmpty()) return
        // bindAppContext must run first. Otherwise, or once the context is collected, a renewed
        // token is dropped without any error.
        val ctx = appContextRef?.get() ?: return
        // An unchanged token is not written back. The stored username and full name are passed
        // through so only the token changes.
        if (newToken == FolderPrefs.getApiToken(ctx)) return
        FolderPrefs.setApiToken(
            ctx,
            newToken,
            FolderPrefs.getApiUsername(ctx),
            FolderPrefs.getApiFullName(ctx)
        )
    }

    fun normalizeBaseUrl(raw: String): String {
        val s = raw.trim().trimEnd('/')
        if (s.isEmpty()) return ""
        return if (!s.startsWith("http://", true) && !s.startsWith("https://", true)) {
            "https://$s"
        } else {
            s
        }
    }

    private fun apiUrl(base: String, path: String): String {
        val b = normalizeBaseUrl(base)
        val p = if (path.startsWith("/")) path else "/$path"
        return "$b/api.php$p"
    }

    private fun readBody(conn: HttpURLConnection): String {
        // Non-2xx responses are read from errorStream, which can be null; the body is then the
        // empty string.
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        return stream?.bufferedReader()?.use { it.readText() }.orEmpty()
    }

    private fun request(
        base: String,
        path: String,
        method: String = "GET",
        token: String? = null,
        jsonBody: JSONObject? = null,
        userAgent: String? = null,
    ): Pair<Int, JSONObject> {
        val conn = URL(apiUrl(base, path)).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 20_000
        conn.readTimeout = 60_000
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        if (!userAgent.isNullOrBlank()) conn.setRequestProperty("User-Agent", userAgent)
        if (!token.isNullOrBlank()) {
            conn.setRequestProperty("Authorization", "Bearer $token")
        }
        if (jsonBody != null) {
            conn.doOutput = true
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { w ->
                w.write(jsonBody.toString())
            }
        }
        // Reading responseCode sends the request, so the body must already be written above.
        val code = conn.responseCode
        // Proaktives Token-Erneuern — vor readBody.
        captureRenewedToken(conn)
        val text = readBody(conn)
        conn.disconnect()
        // Callers always get a JSONObject: a blank body gives an empty object, and text that is
        // not a JSON object is kept under "_raw".
        val obj = try {
            if (text.isBlank()) JSONObject() else JSONObject(text)
        } catch (_: Exception) {
            JSONObject().put("_raw", text)
        }
        return code to obj
    }

    fun login(
        base: String,
        username: String,
        password: String,
        userAgent: String,
        deviceInstallId: String,
        deviceName: String,
        setupToken: String? = null,
    ): ApiLoginResult {
        val body = JSONObject()
            .put("username", username.trim())
            .put("password", password)
            .put("client", "netdate_app")
            .put("device_install_id", deviceInstallId)
            .put("device_name", deviceName.trim())
        if (!setupToken.isNullOrBlank()) {
            body.put("setup_token", setupToken.trim())
        }
        val (code, json) = request(base, "/auth/login", "POST", jsonBody = body, userAgent = userAgent)
        // Success needs both HTTP 200 and an access_token. appNetdateProjekt is also true whenever
        // is_admin is set.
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
        // The 2FA step is checked only after the success branch, so a response carrying a token
        // never reaches it.
        if (json.optBoolean("requires_2fa_verify")) {
            return ApiLoginResult(
                ok = false,
                requires2Fa = true,
                pendingToken = json.optString("pending_token"),
                username = json.optString("username", username.trim()),
            )
        }
        // The server's "detail" wins; otherwise the message carries the HTTP code, e.g. "Login
        // fehlgeschlagen (401)".
        val err = json.optString("detail").ifBlank { "Login fehlgeschlagen ($code)" }
        return ApiLoginResult(ok = false, apiError = err)
    }

    /** Aktuelles Benutzerprofil vom Server (GET /auth/me); null bei Fehler. */
    fun fetchCurrentUser(base: String, token: String, userAgent: String? = null): ApiUserProfile? {
        val (code, json) = request(base, "/auth/me", token = token, userAgent = userAgent)
        if (code != 200) return null
        val un = json.optString("username", "").trim()
        if (un.isEmpty()) return null
        return ApiUserProfile(
            username = un,
            fullName = json.optString("full_name", "").trim(),
            isAdmin = json.optBoolean("is_admin", false),
            isBuero = json.optBoolean("is_buero", false),
            role = json.optString("role", "").trim(),
            wochenplanungOnly = json.optBoolean("wochenplanung_only", false),
            wpEmployeeId = json.optInt("wp_employee_id", 0).takeIf { it > 0 },
            appNetdateProjekt = json.optBoolean("app_netdate_projekt", false) ||
                json.optBoolean("is_admin", false),
            inventoryRole = json.optString("inventory_role", "none").trim().ifBlank { "none" },
            inventoryCanManage = json.optBoolean("inventory_can_manage", false),
        )
    }

    /** Nextcloud-Sync-Status dieses Mitarbeiters (GET /app/cloud-config). */
    fun fetchCloudConfig(base: String, token: String, userAgent: String? = null): NextcloudDokuSync.CloudConfig? {
        return try {
            val (code, json) = request(base, "/app/cloud-config", token = token, userAgent = userAgent)
            // A non-200 reply yields a disabled config, while an exception yields null, so callers
            // can tell a server refusal from a failed request.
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
        // The boundary must not occur in the body. It is built from the current time.
        val boundary = "----NetDateCloud${System.currentTimeMillis()}"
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
            // Failures are returned as a message, never thrown, matching the null-on-success
            // contract.
            return e.message ?: "Upload fehlgeschlagen"
        }
        return try {
            conn.outputStream.use { out ->
                fun field(name: String, value: String) {
                    out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray(Charsets.UTF_8))
                }
                field("project", project)
                field("anschluss", anschluss)
                field("work_name", workName)
                // Double quotes would end the quoted filename early in the part header, so they
                // are replaced.
                val cleanName = fileName.replace("\"", "_")
                out.write(
                    ("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$cleanName\"\r\n" +
                        "Content-Type: ${mimeType.ifBlank { "application/octet-stream" }}\r\n\r\n")
                        .toByteArray(Charsets.UTF_8)
                )
                // The stream is opened only after the file part header is written. A null stream
                // ends the upload with this message.
                val input = openStream() ?: return "Datei nicht lesbar"
                input.use { it.copyTo(out) }
                out.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
                out.flush()
            }
            val code = conn.responseCode
            captureRenewedToken(conn) // Proaktives Erneuern auch beim Cloud-Upload
            val text = readBody(conn)
            conn.disconnect()
            val json = try { if (text.isBlank()) JSONObject() else JSONObject(text) } catch (_: Exception) { JSONObject().put("_raw", text) }
            when {
                // A 2xx reply counts as success unless the body sets "success" to false.
                code in 200..299 && json.optBoolean("success", true) -> null
                else -> json.optString("detail").ifBlank { "Upload fehlgeschlagen ($code)" }
            }
        } catch (e: Exception) {
            e.message ?: "Upload fehlgeschlagen"
        }
    }

}
