/*
 * Sends a day folder or the archive as a ZIP over HTTP to a receiving PC, using the host, port and
 * PIN stored in FolderPrefs. sendDay and sendArchive check the settings, report a PREPARING step,
 * have ObjectExtras build a temporary ZIP, pass it to uploadZip and delete it in a finally block.
 * uploadZip streams the file, reports UPLOADING and then WAITING_RESPONSE, and turns the HTTP
 * status and JSON reply into a Result. ping uses the same base URL and PIN header on an info
 * endpoint to check the link without sending a file.
 */
package de.valrenia.montageablage

import android.content.Context
import java.io.BufferedOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * Sendet Tagesordner oder Archiv als ZIP an den PC.
 */
object PcAblageSync {

    /**
     * Outcome shown to the user; message is ready-to-show German text, while files and path are
     * filled only from a successful upload reply and otherwise stay 0 and null.
     */
    data class Result(
        val success: Boolean,
        val message: String,
        val files: Int = 0,
        val path: String? = null
    )

    /**
     * fraction runs from 0.0 to 1.0 while uploading; during PREPARING it is -1.0 because no size
     * is known yet.
     */
    data class Progress(
        val phase: Phase,
        val fraction: Double,
        val detail: String
    )

    /**
     * Listed in the order the phases are reported during one send.
     */
    enum class Phase {
        PREPARING,
        UPLOADING,
        WAITING_RESPONSE
    }

    /**
     * Both host and PIN must be non-blank after trimming; the port is not checked here.
     */
    fun isConfigured(ctx: Context): Boolean =
        FolderPrefs.getPcSyncHost(ctx).trim().isNotEmpty() &&
            FolderPrefs.getPcSyncPin(ctx).trim().isNotEmpty()

    fun baseUrl(ctx: Context): String {
        val raw = FolderPrefs.getPcSyncHost(ctx).trim().trimEnd('/')
        val port = FolderPrefs.getPcSyncPort(ctx)
        val body = when {
            raw.startsWith("http://", ignoreCase = true) -> raw.substring(7)
            raw.startsWith("https://", ignoreCase = true) -> raw.substring(8)
            else -> raw
        }.trimEnd('/')
        // [IPv6]:Port oder bereits mit Port
        if (body.startsWith("[") && body.contains("]:")) return "http://$body"
        if (body.contains("::")) return if (body.startsWith("[")) "http://$body:$port" else "http://[$body]:$port"
        val colonCount = body.count { it == ':' }
        return when {
            // Exactly one colon means the user already typed host:port.
            colonCount == 1 -> "http://$body"
            else -> "http://$body:$port"
        }
    }

    /** Testet PIN (und Empfang erreichbar) ohne Datei zu senden. */
    fun ping(ctx: Context): Result {
        if (!isConfigured(ctx)) {
            return Result(false, "PC-Adresse und PIN in den Doku-Einstellungen eintragen.")
        }
        // The port is read only to put it into the error hints below.
        val port = FolderPrefs.getPcSyncPort(ctx)
        return try {
            val url = URL("${baseUrl(ctx)}/netdate-sync/v1/info")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("X-NetDate-Pin", FolderPrefs.getPcSyncPin(ctx).trim())
            }
            try {
                // Reading responseCode sends the request; readBody then reads the body from the
                // success or error stream.
                val code = conn.responseCode
                val body = readBody(conn)
                when (code) {
                    401 -> Result(false, "PIN am PC stimmt nicht.")
                    in 200..299 -> {
                        // A non-JSON body throws here and ends up in the outer catch as a hint
                        // text.
                        val j = JSONObject(body)
                        val name = j.optString("name", "").trim()
                        val tag = j.optString("target", "")
                        val arch = j.optString("archive_target", "")
                        val parts = listOfNotNull(
                            name.ifBlank { null },
                            tag.ifBlank { null }?.let { "Tag: $it" },
                            arch.ifBlank { null }?.let { "Archiv: $it" }
                        )
                        // With name "Büro", no target and archive "X", this gives "PC bereit ·
                        // Büro · Archiv: X".
                        Result(
                            true,
                            "PC bereit" + (if (parts.isNotEmpty()) " · ${parts.joinToString(" · ")}" else "")
                        )
                    }
                    else -> Result(false, "PC antwortet nicht ($code). Empfang gestartet? Gleicher WLAN?")
                }
            } finally {
                // Runs for every response, including when JSON parsing fails.
                conn.disconnect()
            }
        } catch (e: Exception) {
            // The lowercased exception message is matched against known socket texts to pick a
            // hint; anything else shows its first 100 characters.
            val msg = e.message?.lowercase() ?: ""
            val hint = when {
                "failed to connect" in msg || "econnrefused" in msg || "connection refused" in msg ||
                    "enotconn" in msg ->
                    "Keine TCP-Verbindung. Richtige IP? Empfang aktiv? Windows-Firewall (Port $port)?"
                "timeout" in msg || "timed out" in msg ->
                    "Zeitüberschreitung. Gleicher WLAN? Firewall blockiert Port $port?"
                else -> e.message?.take(100) ?: "Keine Verbindung zum PC"
            }
            Result(false, hint)
        }
    }

    /**
     * yymmdd defaults to today's date from FolderHelper and is also used in the folder name sent
     * to the PC.
     */
    fun sendDay(
        ctx: Context,
        yymmdd: String = FolderHelper.todayYymmdd(),
        onProgress: ((Progress) -> Unit)? = null
    ): Result {
        if (!isConfigured(ctx)) {
            return Result(false, "PC-Adresse und PIN in den Doku-Einstellungen eintragen.")
        }
        onProgress?.invoke(Progress(Phase.PREPARING, -1.0, "ZIP wird erstellt …"))
        // A null result ends the send as a failure before any connection is opened.
        val zip = ObjectExtras.exportDayZip(ctx, yymmdd)
            ?: return Result(false, "Kein Tagesordner zum Senden (oder ZIP fehlgeschlagen).")
        return try {
            uploadZip(ctx, zip, "NetDate_$yymmdd", "upload-day", onProgress)
        } finally {
            // The temporary ZIP is removed whatever uploadZip returns or throws.
            zip.delete()
        }
    }

    fun sendArchive(
        ctx: Context,
        onlyUnsynced: Boolean = true,
        onProgress: ((Progress) -> Unit)? = null
    ): Result {
        if (!isConfigured(ctx)) {
            return Result(false, "PC-Adresse und PIN in den Doku-Einstellungen eintragen.")
        }
        onProgress?.invoke(Progress(Phase.PREPARING, -1.0, "Archiv wird gepackt …"))
        val export = ObjectExtras.exportArchiveZip(ctx, onlyUnsynced)
            ?: return Result(false, "Kein Archiv-Ordner oder Archiv leer.")
        // With no leaf folders left to send, this succeeds without contacting the PC; totalLeaves
        // tells an empty archive apart from one already fully synced.
        if (export.leafPaths.isEmpty()) {
            return Result(true,
                when {
                    export.totalLeaves == 0 -> "Archiv ist leer."
                    else -> "Archiv bereits auf dem PC (${export.skippedAlreadySynced} Blattordner)."
                })
        }
        return try {
            val res = uploadZip(ctx, export.zip, "NetDate_Archiv", "upload-archive", onProgress)
            if (res.success) {
                // Leaf paths are recorded only after a successful upload; on failure FolderPrefs
                // stays unchanged.
                FolderPrefs.addPcSyncedArchiveLeaves(ctx, export.leafPaths)
                val skip = if (export.skippedAlreadySynced > 0)
                    " · ${export.skippedAlreadySynced} schon synchron übersprungen" else ""
                // Only the message is replaced; success, files and path stay as uploadZip returned
                // them.
                res.copy(
                    message = "Archiv: ${export.leafPaths.size} Blattordner gesendet " +
                        "(${res.files} Dateien)$skip."
                )
            } else {
                res
            }
        } finally {
            export.zip.delete()
        }
    }

    private fun uploadZip(
        ctx: Context,
        zip: File,
        folderName: String,
        endpoint: String,
        onProgress: ((Progress) -> Unit)? = null
    ): Result {
        // At least 1, so the progress fraction never divides by zero.
        val totalBytes = maxOf(1L, zip.length())
        onProgress?.invoke(Progress(Phase.UPLOADING, 0.0, "0 / ${formatBytes(totalBytes)}"))
        val url = URL("${baseUrl(ctx)}/netdate-sync/v1/$endpoint")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 15000
            // 30 * 60_000 ms is 30 minutes of waiting for the PC's reply.
            readTimeout = 30 * 60_000
            setRequestProperty("Content-Type", "application/zip")
            setRequestProperty("X-NetDate-Pin", FolderPrefs.getPcSyncPin(ctx).trim())
            setRequestProperty("X-NetDate-Folder-Name", folderName)
            setRequestProperty("Content-Length", totalBytes.toString())
            // Fixed-length mode streams the body without buffering the whole file in memory, so
            // the bytes written must match totalBytes.
            setFixedLengthStreamingMode(totalBytes)
        }
        return try {
            var sent = 0L
            var lastNotified = 0L
            BufferedOutputStream(conn.outputStream).use { out ->
                zip.inputStream().buffered().use { input ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf)
                        // read returns -1 at end of file, which stops the loop.
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        sent += n
                        // Progress fires at most once per 256 KiB plus at the end; a 1 MiB file in
                        // 64 KiB chunks reports at 256, 512, 768 and 1024 KiB.
                        if (onProgress != null &&
                            (sent - lastNotified >= 256 * 1024 || sent >= totalBytes)
                        ) {
                            lastNotified = sent
                            onProgress(
                                Progress(
                                    Phase.UPLOADING,
                                    (sent.toDouble() / totalBytes).coerceIn(0.0, 1.0),
                                    "${formatBytes(sent)} / ${formatBytes(totalBytes)}"
                                )
                            )
                        }
                    }
                    out.flush()
                }
            }
            // Reported after the request body is fully written and closed, while the PC unpacks.
            onProgress?.invoke(Progress(Phase.WAITING_RESPONSE, 1.0, "Warte auf PC …"))
            val code = conn.responseCode
            val body = readBody(conn)
            when (code) {
                401 -> Result(false, "PIN am PC stimmt nicht.")
                in 200..299 -> {
                    val j = JSONObject(body)
                    // A reply without "ok" counts as success.
                    val ok = j.optBoolean("ok", true)
                    Result(
                        success = ok,
                        message = if (ok) {
                            "Auf dem PC gespeichert (${j.optInt("files", 0)} Dateien)."
                        } else {
                            "Upload fehlgeschlagen: ${j.optString("error").ifBlank { "PC meldet Fehler" }}"
                        },
                        files = j.optInt("files", 0),
                        path = j.optString("path", "").ifBlank { null }
                    )
                }
                else -> {
                    // For error statuses the JSON "error" field is preferred, then the first 80
                    // characters of the body, and "HTTP <code>" if the body is empty and not JSON.
                    val hint = try {
                        JSONObject(body).optString("error").ifBlank { body.take(80) }
                    } catch (_: Exception) {
                        body.take(80).ifBlank { "HTTP $code" }
                    }
                    Result(false, "Upload fehlgeschlagen: $hint")
                }
            }
        } catch (e: Exception) {
            // Catches connection failures and JSON parse errors on a 2xx body alike, showing at
            // most 100 characters.
            Result(false, e.message?.take(100) ?: "Upload fehlgeschlagen")
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Chooses the stream by status because HttpURLConnection only gives error bodies through
     * errorStream; a missing stream yields an empty string.
     */
    private fun readBody(conn: HttpURLConnection): String {
        val stream = try {
            if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        } catch (_: Exception) {
            null
        } ?: return ""
        return stream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /**
     * Uses 1024-based units with German decimal commas: 512 gives "512 B", 1536 gives "2 KB",
     * 1572864 gives "1,5 MB", and 200 MiB gives "200 MB".
     */
    fun formatBytes(bytes: Long): String = when {
        bytes < 1024L -> "$bytes B"
        bytes < 1024L * 1024L -> String.format(Locale.GERMAN, "%.0f KB", bytes / 1024.0)
        bytes < 100L * 1024L * 1024L -> String.format(
            Locale.GERMAN, "%.1f MB", bytes / (1024.0 * 1024.0)
        )
        else -> String.format(
            Locale.GERMAN, "%.0f MB", bytes / (1024.0 * 1024.0)
        )
    }
}
