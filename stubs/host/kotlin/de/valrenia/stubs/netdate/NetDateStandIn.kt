/*
 * STAND-IN for the NetDate server — for tests and for the start command. Not the real server.
 *
 * A small working replacement of the server the app talks to (JSON over HTTP under
 * `<base>/api.php/…` with a bearer token, plus `/static/support-app/changelog.json`, the update APK
 * under `/support-app-dl/…` and media under `…/uploads/…`). It keeps all state in memory
 * ([NetDateState]), seeded from `netdate-seed.json` (a test-class-path resource), and answers every
 * endpoint of the app's NetDateApiClient from that state and from what the app sends: logins with
 * password and 2FA code, the Wochenplanung guest login (Kürzel + PIN), bearer tokens (401 with
 * `detail` for a missing, unknown or expired token), read flags, odometer readings, custody of
 * equipment, stocktaking sessions and uploads (kept in memory for tests). Errors carry `detail`.
 *
 * It listens on 127.0.0.1 at a free port only. The app reaches it through its own base-URL setting:
 * enter [NetDateStandIn.baseUrl] (e.g. `http://127.0.0.1:41234`) as a user would. Paths are matched
 * after the last `/api.php`, so a base URL that already ends in `/api.php` works as well.
 *
 * Run alone: `main()` (see the README): prints the base URL and the seed accounts, runs until killed.
 */
package de.valrenia.stubs.netdate

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class NetDateStandIn(seed: String? = null, today: LocalDate = LocalDate.now()) {

    /** Der Zustand des Servers; Tests lesen und ändern ihn (unter `synchronized(state)`). */
    val state: NetDateState = NetDateState(loadSeed(seed), today)

    private val api = NetDateApi(state)
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** z. B. `http://127.0.0.1:41234` — so wie ein Benutzer es als Server-Adresse eingibt. */
    val baseUrl: String
        get() = "http://127.0.0.1:${port}"

    val port: Int
        get() = server?.address?.port ?: throw IllegalStateException("NetDate-Stand-in läuft nicht")

    /** Startet auf 127.0.0.1; [port] 0 = ein freier Port. */
    fun start(port: Int = 0): NetDateStandIn {
        check(server == null) { "läuft bereits" }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val ex = Executors.newCachedThreadPool { r -> Thread(r, "netdate-stand-in").apply { isDaemon = true } }
        s.executor = ex
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        executor = ex
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    // ── HTTP ─────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        var rec: RecordedRequest? = null
        val resp = try {
            val body = ex.requestBody.use { it.readBytes() }
            val path = ex.requestURI.path ?: "/"
            val rawQuery = ex.requestURI.rawQuery
            val headers = ex.requestHeaders.entries.associate { it.key to it.value.joinToString(",") }
            val apiIdx = path.lastIndexOf("/api.php")
            val route = if (apiIdx >= 0) path.substring(apiIdx + "/api.php".length).ifEmpty { "/" } else path
            val r = RecordedRequest(ex.requestMethod, route, rawQuery, headers, body)
            rec = r
            synchronized(state) { state.requests.add(r) }
            when {
                path.endsWith("/static/support-app/changelog.json") -> get(ex) { changelog() }
                path.contains("/support-app-dl/") -> get(ex) { apk(path) }
                path.contains("/uploads/") -> get(ex) { media(path) }
                path.endsWith("/index.php") -> get(ex) { webPage(ApiRequest.parseQuery(rawQuery)) }
                apiIdx >= 0 && route.trim('/').isEmpty() -> ApiResponse.ok(jsonOf("name" to state.serverName, "api" to "netdate", "stand_in" to true))
                apiIdx >= 0 -> api.handle(ApiRequest(ex.requestMethod, route, ApiRequest.parseQuery(rawQuery), headers, body))
                path == "/" -> ApiResponse(200, "<html><body><h1>${state.serverName}</h1><p>API unter /api.php</p></body></html>"
                    .toByteArray(), "text/html; charset=utf-8")
                else -> ApiResponse.error(404, "Nicht gefunden: $path")
            }
        } catch (e: ApiError) {
            ApiResponse.error(e.code, e.detail)
        } catch (e: Exception) {
            ApiResponse.error(500, "Interner Fehler im Stand-in: ${e.javaClass.simpleName}: ${e.message}")
        }
        rec?.status = resp.code
        try {
            ex.responseHeaders.set("Content-Type", resp.contentType)
            ex.responseHeaders.set("Cache-Control", "no-store")
            resp.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
            if (ex.requestMethod.equals("HEAD", true)) {
                ex.sendResponseHeaders(resp.code, -1)
            } else {
                ex.sendResponseHeaders(resp.code, if (resp.body.isEmpty()) -1 else resp.body.size.toLong())
                if (resp.body.isNotEmpty()) ex.responseBody.use { it.write(resp.body) }
            }
        } finally {
            ex.close()
        }
    }

    private inline fun get(ex: HttpExchange, block: () -> ApiResponse): ApiResponse =
        if (ex.requestMethod.equals("GET", true) || ex.requestMethod.equals("HEAD", true)) block()
        else ApiResponse.error(405, "Methode ${ex.requestMethod} nicht erlaubt")

    /** changelog.json: oberste veröffentlichte Version, APK-Name und alle Einträge. */
    private fun changelog(): ApiResponse = synchronized(state) {
        val releases = state.releases.toList()
        val top = releases.filter { isReleased(it) }.maxByOrNull { it.optInt("versionCode") }
        ApiResponse.ok(jsonOf(
            "versionCode" to (top?.optInt("versionCode") ?: 0),
            "versionName" to (top?.optString("version") ?: ""),
            "apk" to state.updateApkName,
            "releases" to jsonArrayOf(releases),
        ))
    }

    private fun isReleased(rel: JSONObject): Boolean = when (val v = rel.opt("released")) {
        null -> true
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> v.equals("true", true) || v == "1"
        else -> true
    }

    private fun apk(path: String): ApiResponse = synchronized(state) {
        val name = path.substringAfter("/support-app-dl/")
        if (!name.startsWith("NetDate", ignoreCase = true) || !name.contains(".apk")) {
            return@synchronized ApiResponse.error(404, "APK nicht gefunden: $name")
        }
        val top = state.releases.filter { isReleased(it) }.maxByOrNull { it.optInt("versionCode") }
        val bytes = state.apkBytes ?: Media.placeholderApk(top?.optString("version") ?: "?", top?.optInt("versionCode") ?: 0)
        val resp = ApiResponse(200, bytes, "application/vnd.android.package-archive")
        resp.headers["Content-Disposition"] = "attachment; filename=\"${state.updateApkName}\""
        resp
    }

    private fun media(path: String): ApiResponse = synchronized(state) {
        val key = "uploads/" + path.substringAfter("/uploads/")
        state.media[key]?.let { return@synchronized ApiResponse(200, it, Media.mimeFor(key)) }
        // Category icons are drawn on first use in the category's colour.
        val icon = Regex("^uploads/inventory/icons/([a-z0-9_-]+)\\.png$").find(key)?.groupValues?.get(1)
        if (icon != null) {
            val color = state.categories.firstOrNull { it.optString("category") == icon }?.optString("color") ?: "#607D8B"
            val bytes = Media.icon(color)
            state.media[key] = bytes
            return@synchronized ApiResponse(200, bytes, "image/png")
        }
        ApiResponse.error(404, "Datei nicht gefunden: $key")
    }

    /** Die Web-Oberfläche (nur die Fahrzeugseite, die die App im Browser öffnet). */
    private fun webPage(q: Map<String, String>): ApiResponse = synchronized(state) {
        val vid = q["vehicle"]?.toIntOrNull()
        val v = state.vehicle(vid)
        val title = if (q["page"] == "wochenplanung" && v != null) "Fahrzeug ${state.vehicleLabel(v)}" else state.serverName
        val html = "<html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1>" +
            (v?.let { "<p>Kilometerstand: ${it.opt("odometer_km")} km · TÜV: ${state.deDate(it.str("next_tuv_date"))}</p>" } ?: "") +
            "</body></html>"
        ApiResponse(200, html.toByteArray(), "text/html; charset=utf-8")
    }

    companion object {
        const val SEED_RESOURCE = "/netdate-seed.json"

        /** null → die Ressource netdate-seed.json; "{…}" → JSON-Text; sonst Dateipfad oder Ressourcenname. */
        fun loadSeed(seed: String?): String {
            val s = seed?.trim()
            if (s != null && s.startsWith("{")) return s
            if (s != null && File(s).isFile) return File(s).readText()
            val res = if (s.isNullOrEmpty()) SEED_RESOURCE else (if (s.startsWith("/")) s else "/$s")
            return NetDateStandIn::class.java.getResourceAsStream(res)?.use { String(it.readBytes(), Charsets.UTF_8) }
                ?: throw IllegalArgumentException("Seed nicht gefunden: $res")
        }
    }
}

/**
 * Startet den Stand-in allein: `[--port N] [--seed datei.json]`. Gibt die Server-Adresse und die
 * Anmeldedaten aus dem Seed aus und läuft bis zum Beenden (Strg+C).
 */
fun main(args: Array<String>) {
    var port = 0
    var seed: String? = null
    var i = 0
    while (i < args.size) {
        when (args[i]) {
            "--port" -> port = args.getOrNull(++i)?.toIntOrNull() ?: 0
            "--seed" -> seed = args.getOrNull(++i)
        }
        i++
    }
    val standIn = NetDateStandIn(seed).start(port)
    println("NetDate stand-in (not the real server) running at ${standIn.baseUrl}")
    println("Enter this as the server address in the app: ${standIn.baseUrl}")
    synchronized(standIn.state) {
        standIn.state.users.forEach { u ->
            println("  user ${u.username} / ${u.password}" + (u.twoFactorCode?.let { " (2FA code $it)" } ?: "") +
                (if (u.isAdmin) " [admin]" else if (u.isBuero) " [büro]" else ""))
        }
        standIn.state.employees.filter { !it.pin.isNullOrEmpty() }.forEach { e ->
            println("  Wochenplanung guest: Kürzel ${e.shortCode} / PIN ${e.pin} (${e.name})")
        }
        standIn.state.setupTokens.forEach { println("  setup token ${it.token} for ${it.username}") }
    }
    val stop = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread { standIn.stop(); stop.countDown() })
    stop.await()
}
