/*
 * Finds out from a JSON changelog on the server whether a build newer than a fixed version code is
 * offered, then downloads and checks that APK before it is handed to the system installer. The
 * changelog address comes from the stored API base URL: `siteRootFromApiBase` strips API suffixes
 * and `changelogUrl` appends the feed path. `checkForUpdate` returns a `CheckResult`. Its
 * `UpdateAvailable` case carries the download URL and version code, which callers pass to
 * `downloadApk`. That method clears the updates folder, streams the file, checks the ZIP header,
 * package name, version code and signers, and returns a FileProvider URI for `installApkIntent`.
 * All network calls use blocking `HttpURLConnection`, so they must run off Android's main thread.
 */
package de.valrenia.montageablage

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

object AppUpdateChecker {

    /**
     * `downloadUrl` already ends in a `?vc=` query. `versionCode` is what `downloadApk` later
     * demands as the minimum archive version.
     */
    data class RemoteRelease(
        val versionCode: Int,
        val versionName: String,
        val highlights: List<String>,
        val downloadUrl: String,
    )

    /**
     * `Skipped` covers a missing base URL and a snoozed version. `Failed` holds the exception
     * message, or the exception class name if there is no message.
     */
    sealed class CheckResult {
        data object UpToDate : CheckResult() {
            override fun toString(): String = ""
        }
        data class UpdateAvailable(val release: RemoteRelease) : CheckResult()
        data class Failed(val message: String) : CheckResult()
        data object Skipped : CheckResult()
    }

    fun siteRootFromApiBase(apiBase: String): String {
        var url = NetDateApiClient.normalizeBaseUrl(apiBase).trimEnd('/')
        if (url.endsWith("/api", ignoreCase = true)) {
            url = url.dropLast(4).trimEnd('/')
        }
        if (url.endsWith("/api.php", ignoreCase = true)) {
            url = url.dropLast(8).trimEnd('/')
        }
        return url
    }

    fun changelogUrl(siteRoot: String): String =
        "${siteRoot.trimEnd('/')}/static/support-app/changelog.json"

    fun downloadUrl(siteRoot: String, versionName: String, versionCode: Int): String {
        // Characters outside letters, digits, dot, underscore and dash become "_", so "2.2 beta"
        // gives "NetDate-2.2_beta.apk". An empty name falls back to "update". `downloadApk` uses
        // the same rule to name the local file.
        val safeName = versionName.replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "update" }
        return "${siteRoot.trimEnd('/')}/support-app-dl/NetDate-$safeName.apk?vc=$versionCode"
    }

    /**
     * The checks run in order: base URL configured, changelog fetched and parsed, version present,
     * newer than the threshold, not snoozed. Only when all pass does it build an
     * `UpdateAvailable`.
     */
    fun checkForUpdate(ctx: Context): CheckResult {
        val apiBase = FolderPrefs.getApiBaseUrl(ctx).trim()
        if (apiBase.isEmpty()) return CheckResult.Skipped
        val siteRoot = siteRootFromApiBase(apiBase)
        if (siteRoot.isEmpty()) return CheckResult.Skipped
        return try {
            val body = httpGetText(changelogUrl(siteRoot))
            val root = JSONObject(body)
            // The top-level "versionCode" wins. A missing or non-positive value falls back to the
            // first "releases" entry, and 0 means no code was found at all.
            val topVc = root.optInt("versionCode", 0)
            val topLatest = if (topVc > 0) topVc else {
                val rel0 = root.optJSONArray("releases")?.optJSONObject(0)
                rel0?.optInt("versionCode", 0)?.takeIf { it > 0 } ?: 0
            }
            // The name comes from top-level "versionName", or else from "version" of the first
            // release entry.
            val topName = root.optString("versionName", "").trim().ifEmpty {
                root.optJSONArray("releases")?.optJSONObject(0)?.optString("version", "")?.trim().orEmpty()
            }
            // Two messages separate a feed with no version at all from one that has only a name.
            if (topLatest <= 0 && topName.isEmpty()) {
                return CheckResult.Failed("Keine Versionsangabe im Changelog")
            }
            if (topLatest <= 0) {
                return CheckResult.Failed("versionCode fehlt im Changelog")
            }
            // Any changelog code of 230 or less counts as up to date. `validateDownloadedApk`
            // rejects archives against the same number, so both places must move together.
            if (topLatest <= 230) {
                return CheckResult.UpToDate
            }
            // The snooze lookup is keyed by the offered version code.
            if (FolderPrefs.isUpdateSnoozed(ctx, topLatest)) {
                return CheckResult.Skipped
            }
            // Without a name the numeric code is used, so 231 becomes "231". That string also
            // drives highlight matching and the built file name.
            val versionName = topName.ifEmpty { topLatest.toString() }
            val highlights = highlightsForPublished(root, versionName)
            // Only the last path segment of "apk" is kept, and only if it ends in ".apk". For
            // example, "uploads/App-2.2.apk" gives "App-2.2.apk"; anything else falls back to the
            // built URL.
            val apkFileFromJson = root.optString("apk", "").trim()
                .substringAfterLast('/')
                .takeIf { it.endsWith(".apk", ignoreCase = true) }
            val download = if (!apkFileFromJson.isNullOrBlank()) {
                "${siteRoot.trimEnd('/')}/support-app-dl/" + apkFileFromJson + "?vc=" + topLatest
            } else {
                downloadUrl(siteRoot, versionName, topLatest)
            }
            CheckResult.UpdateAvailable(
                RemoteRelease(
                    versionCode = topLatest,
                    versionName = versionName,
                    highlights = highlights,
                    downloadUrl = download,
                ),
            )
        } catch (e: Exception) {
            // Network errors, HTTP errors from `httpGetText` and JSON parse errors all end here
            // instead of propagating.
            CheckResult.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    /** Highlights zur oben verglichenen Version — nur veröffentlichte Einträge aus dem Feed. */
    private fun highlightsForPublished(root: JSONObject, topVersionName: String): List<String> {
        // Unpublished entries are skipped. The result is the highlights of the first published
        // entry whose version matches case-insensitively. Failing that, it is the first non-empty
        // highlight list, because an empty list never fills `first`.
        val arr = root.optJSONArray("releases") ?: return emptyList()
        var first = emptyList<String>()
        for (i in 0 until arr.length()) {
            val rel = arr.optJSONObject(i) ?: continue
            if (!isReleasedEntry(rel)) continue
            val h = highlightsOf(rel)
            val v = rel.optString("version", "").trim()
            if (topVersionName.isNotEmpty() && v.equals(topVersionName, ignoreCase = true)) {
                return h
            }
            if (first.isEmpty()) first = h
        }
        return first
    }

    /**
     * A missing flag or an unrecognized type counts as published. `false`, 0 and any string other
     * than "true" or "1" hide the entry.
     */
    private fun isReleasedEntry(rel: JSONObject): Boolean {
        if (!rel.has("released")) return true
        return when (val v = rel.opt("released")) {
            is Boolean -> v
            is Number -> v.toInt() != 0
            is String -> v.equals("true", true) || v == "1"
            else -> true
        }
    }

    /**
     * Entries are trimmed, and blank ones are dropped.
     */
    private fun highlightsOf(rel: JSONObject): List<String> {
        val out = mutableListOf<String>()
        val hl = rel.optJSONArray("highlights") ?: return out
        for (i in 0 until hl.length()) {
            val s = hl.optString(i, "").trim()
            if (s.isNotEmpty()) out.add(s)
        }
        return out
    }

    /**
     * Throws `IllegalStateException` on any failed check. `getUriForFile` needs a provider
     * declared for the "<package>.fileprovider" authority, or it throws.
     */
    fun downloadApk(
        ctx: Context,
        downloadUrl: String,
        expectedVersionCode: Int,
        versionName: String,
        onProgress: ((downloadedBytes: Long, totalBytes: Long) -> Unit)? = null,
    ): Uri {
        // Every earlier file in the folder is deleted first, so at most one downloaded APK stays
        // in storage.
        val updateDir = File(ctx.filesDir, "updates").apply {
            mkdirs()
            listFiles()?.forEach { it.delete() }
        }
        val safeName = versionName.replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "update" }
        val outFile = File(updateDir, "NetDate-$safeName.apk")
        httpDownloadToFile(downloadUrl, outFile, onProgress)
        // Files under 1024 bytes are rejected before any parsing.
        if (!outFile.isFile || outFile.length() < 1024L) {
            throw IllegalStateException("APK-Download ungültig")
        }
        outFile.inputStream().use { input ->
            val magic = ByteArray(4)
            // An APK is a ZIP archive, which begins with "PK". Only the first two of the four
            // bytes read are compared, which catches HTML error pages served with a 200 status.
            if (input.read(magic) != 4 || magic[0] != 0x50.toByte() || magic[1] != 0x4B.toByte()) {
                throw IllegalStateException(
                    "Download ist keine APK (Server/Cache liefert HTML?)",
                )
            }
        }
        // Validation runs before the URI is created, so callers never receive a URI for an
        // unchecked file.
        validateDownloadedApk(ctx, outFile, expectedVersionCode)
        return FileProvider.getUriForFile(
            ctx,
            "${ctx.packageName}.fileprovider",
            outFile,
        )
    }

    /**
     * The archive must be readable, carry this app's package name, have a version code above 230,
     * reach `expectedVersionCode` when that is positive, and share a signer with the installed
     * app.
     */
    private fun validateDownloadedApk(ctx: Context, apk: File, expectedVersionCode: Int) {
        val pm = ctx.packageManager
        val archiveInfo = readArchivePackageInfo(pm, apk.absolutePath)
            ?: throw IllegalStateException("APK konnte nicht gelesen werden")
        if (archiveInfo.packageName != ctx.packageName) {
            throw IllegalStateException(
                "Falsche App im Download (${archiveInfo.packageName})",
            )
        }
        // `longVersionCode` exists from API 28. Older releases only offer the deprecated int
        // field.
        val archiveVc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            archiveInfo.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            archiveInfo.versionCode
        }
        val archiveName = archiveInfo.versionName ?: "?"
        if (archiveVc <= 230) {
            throw IllegalStateException(
                "Server-APK ist nicht neuer (geladen: $archiveName / $archiveVc, " +
                    "installiert: 2.1.11). " +
                    "Bitte uploads/NetDate-*.apk auf dem Server aktualisieren.",
            )
        }
        if (expectedVersionCode > 0 && archiveVc < expectedVersionCode) {
            throw IllegalStateException(
                "Server-APK veraltet (geladen: $archiveName / $archiveVc, " +
                    "erwartet: $expectedVersionCode). Changelog und APK-Datei passen nicht zusammen.",
            )
        }
        validateSigningMatchesInstalled(ctx, archiveInfo)
    }

    private fun readArchivePackageInfo(pm: PackageManager, apkPath: String): PackageInfo? {
        // Signing certificate flags are requested so that `signingSha256Digests` has certificates
        // to hash.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageArchiveInfo(
                apkPath,
                PackageManager.PackageInfoFlags.of(flags.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageArchiveInfo(apkPath, flags)
        } ?: return null
        // Points the archive's `ApplicationInfo` at the file on disk.
        info.applicationInfo?.apply {
            sourceDir = apkPath
            publicSourceDir = apkPath
        }
        return info
    }

    /**
     * At least one SHA-256 digest must appear in both sets. An empty set on either side, such as
     * unreadable installed info, fails instead of passing.
     */
    private fun validateSigningMatchesInstalled(ctx: Context, archiveInfo: PackageInfo) {
        val pm = ctx.packageManager
        val installed = readInstalledPackageInfo(pm, ctx.packageName)
        val installedSigners = signingSha256Digests(installed)
        val archiveSigners = signingSha256Digests(archiveInfo)
        if (installedSigners.isEmpty() || archiveSigners.isEmpty()) {
            throw IllegalStateException(
                "Signatur der APK konnte nicht geprüft werden.",
            )
        }
        if (installedSigners.intersect(archiveSigners).isEmpty()) {
            throw IllegalStateException(
                "Signatur passt nicht zur installierten App (oft Debug-Build auf dem Gerät). " +
                    "Bitte Release-APK von der Support-App-Seite neu installieren oder die App " +
                    "einmal deinstallieren.",
            )
        }
    }

    /**
     * Any lookup error yields null, which then fails the signature check.
     */
    private fun readInstalledPackageInfo(pm: PackageManager, packageName: String): PackageInfo? =
        try {
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                PackageManager.GET_SIGNATURES
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, flags)
            }
        } catch (_: Exception) {
            null
        }

    /**
     * From API 28, multiple signers use the current content signers; a single signer uses the full
     * certificate history, so any overlapping rotated key matches. Each byte is formatted as two
     * lowercase hex digits, so each digest is a 64-character string.
     */
    private fun signingSha256Digests(info: PackageInfo?): Set<String> {
        if (info == null) return emptySet()
        val sigs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val si = info.signingInfo ?: return emptySet()
            if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION")
            info.signatures
        } ?: return emptySet()
        if (sigs.isEmpty()) return emptySet()
        val md = MessageDigest.getInstance("SHA-256")
        return sigs.map { sig -> md.digest(sig.toByteArray()).joinToString("") { "%02x".format(it) } }.toSet()
    }

    fun canInstallPackages(ctx: Context): Boolean =
        ctx.packageManager.canRequestPackageInstalls()

    /**
     * Opens this package's unknown-sources permission screen. `NEW_TASK` lets a non-activity
     * context start it.
     */
    fun installPermissionSettingsIntent(ctx: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${ctx.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * The read grant covers both the data URI and the `ClipData` copy, so the installer can open
     * the private file.
     */
    fun installApkIntent(apkUri: Uri): Intent =
        Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            clipData = ClipData.newRawUri("apk", apkUri)
        }

    /**
     * On a non-2xx status the error body is still read, but it is discarded by the thrown "HTTP
     * code" exception. `disconnect` runs in every case.
     */
    private fun httpGetText(url: String): String =
        with(URL(url).openConnection() as HttpURLConnection) {
            connectTimeout = 15_000
            readTimeout = 20_000
            requestMethod = "GET"
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("User-Agent", "NetDateApp/2.1.11")
            try {
                val code = responseCode
                val stream = if (code in 200..299) inputStream else errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (code !in 200..299) throw IllegalStateException("HTTP $code")
                text
            } finally {
                disconnect()
            }
        }

    private fun httpDownloadToFile(
        url: String,
        dest: File,
        onProgress: ((downloadedBytes: Long, totalBytes: Long) -> Unit)? = null,
    ) {
        with(URL(url).openConnection() as HttpURLConnection) {
            connectTimeout = 20_000
            readTimeout = 120_000
            requestMethod = "GET"
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/vnd.android.package-archive,*/*")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("User-Agent", "NetDateApp/2.1.11")
            try {
                val code = responseCode
                if (code !in 200..299) {
                    throw IllegalStateException("Download HTTP $code")
                }
                val contentType = this.contentType.orEmpty().lowercase()
                // A 2xx response that declares HTML or JSON is rejected before anything is written
                // to `dest`.
                if (contentType.contains("text/html") || contentType.contains("application/json")) {
                    throw IllegalStateException(
                        "Server lieferte $contentType statt APK",
                    )
                }
                // -1 marks an unknown length, which switches the progress logic below.
                val totalBytes = contentLengthLong.takeIf { it > 0 } ?: -1L
                inputStream.use { input ->
                    dest.outputStream().use { out ->
                        val buf = ByteArray(65_536)
                        var downloaded = 0L
                        var lastReported = -1L
                        // Reports 0 once before the first read, so a progress display can start
                        // right away.
                        onProgress?.invoke(0L, totalBytes)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            downloaded += n
                            if (onProgress != null) {
                                // With a known length, callbacks fire whenever the percentage
                                // rises by at least 2 points, or at the very end. For 10,000,000
                                // bytes the first report comes at 2%, since 0% is only 1 above the
                                // initial -1. With an unknown length, reports come on the first
                                // chunk and then every 256 KiB.
                                val pct = if (totalBytes > 0) {
                                    (downloaded * 100 / totalBytes)
                                } else {
                                    -1L
                                }
                                val shouldNotify = if (totalBytes > 0) {
                                    pct != lastReported && (pct - lastReported >= 2 || downloaded == totalBytes)
                                } else {
                                    (downloaded - lastReported) >= 256L * 1024L || lastReported < 0
                                }
                                if (shouldNotify) {
                                    lastReported = if (totalBytes > 0) pct else downloaded
                                    onProgress(downloaded, totalBytes)
                                }
                            }
                        }
                        if (onProgress != null) {
                            // With an unknown length, `downloaded` is passed as the total, so the
                            // final call always shows the download as complete.
                            onProgress(downloaded, totalBytes.takeIf { it > 0 } ?: downloaded)
                        }
                    }
                }
            } finally {
                disconnect()
            }
        }
    }
}
