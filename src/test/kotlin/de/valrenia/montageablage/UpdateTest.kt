package de.valrenia.montageablage

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import android.content.pm.parsing.result.ParseInput
import android.content.pm.parsing.result.ParseResult
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.work.testing.WorkManagerTestInitHelper
import de.valrenia.montageablage.Harness.app
import de.valrenia.stubs.netdate.NetDateStandIn
import de.valrenia.stubs.start.AppRunner
import java.io.File
import java.security.KeyStore
import java.util.jar.JarFile
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The changelog screen and the app update from the server (offer → download → verify → installer).
 *
 * The host (Robolectric) parses a real APK's manifest with Android's own parser, but cannot read its signing
 * certificates (the JAR verifier needs natives the host lacks; v2/v3 need a JDK-internal buffer class). The two
 * shadows below stand in for that part of the device only: certificates of a v1-signed APK are read with the
 * JDK's JAR verification, and SigningInfo answers from them as on a device.
 */
@RunWith(AppRunner::class)
@Config(shadows = [UpdateTest.DeviceApkCerts::class, UpdateTest.DeviceSigningInfo::class])
class UpdateTest {
    /**
     * Assigned afresh in up() for each test, so apkBytes, releases and recorded requests changed
     * by one test do not carry into the next.
     */
    private lateinit var s: NetDateStandIn
    /**
     * Created on first use. It must exist before run() uses it as the working directory, since
     * ProcessBuilder cannot start a process in a missing directory. It holds the keystores, the
     * manifest and every built APK.
     */
    private val work by lazy { File(app.cacheDir, "apkbuild").apply { mkdirs() } }

    @Before
    fun up() {
        s = NetDateStandIn().start()
        Harness.completeSetup()
        WorkManagerTestInitHelper.initializeTestWorkManager(app) // the test WorkManager runs enqueued work synchronously
    }

    @After
    fun down() { Harness.settle(); s.stop() }

    /**
     * Formats a string resource with its arguments, so assertions compare against the app's own
     * localized text.
     */
    private fun str(id: Int, vararg a: Any) = app.getString(id, *a)

    /**
     * Runs a host tool inside the work directory and fails the test with the tool's name and
     * output on a non-zero exit code.
     */
    private fun run(vararg cmd: String) {
        // Merging stderr into stdout lets one reader drain everything. Reading the output before
        // waitFor() keeps the child from blocking on a full pipe.
        val p = ProcessBuilder(*cmd).directory(work).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "${cmd[0]}: $out" }
    }

    /**
     * Generates the PKCS12 key pair only when the file for this alias is missing, so repeated
     * calls reuse the same certificate. The store password matches the one jarsigner and
     * installedSignedWith() use.
     */
    private fun keystore(alias: String): File = File(work, "$alias.p12").also {
        if (!it.exists()) run(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", it.path,
            "-storetype", "PKCS12", "-storepass", "secret12", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "3650", "-dname", "CN=$alias")
    }

    /** A real APK: the manifest compiled by aapt, signed (v1) with the key [alias]. */
    private fun apk(pkg: String, code: Int, name: String, alias: String = "netdate"): ByteArray {
        // The name combines package, versionCode and key alias, so APKs that differ in any of
        // these never share a file.
        val f = File(work, "$pkg-$code-$alias.apk")
        // The manifest is rewritten on every call. aapt reads it by relative path, which resolves
        // against the work directory set in run().
        File(work, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
            package="$pkg" android:versionCode="$code" android:versionName="$name"><uses-sdk android:minSdkVersion="29"
            android:targetSdkVersion="34"/><application android:label="NetDate"/></manifest>""")
        // -f overwrites an earlier build. -I supplies the framework resources that android:
        // attributes in the manifest resolve against.
        run("aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", f.path)
        // Signs the APK in place with a v1 (JAR) signature only, which is the scheme the
        // DeviceApkCerts shadow can read.
        run(File(System.getProperty("java.home"), "bin/jarsigner").path, "-keystore", keystore(alias).path, "-storepass",
            "secret12", "-sigalg", "SHA256withRSA", "-digestalg", "SHA-256", f.path, alias)
        return f.readBytes()
    }

    /** The installed app as the device knows it: signed with the key [alias]. */
    private fun installedSignedWith(alias: String) {
        // Loads the same keystore apk() signs with, creating it first if needed, so both sides
        // hold one certificate per alias.
        val ks = KeyStore.getInstance("PKCS12").apply { keystore(alias).inputStream().use { load(it, "secret12".toCharArray()) } }
        val sig = Signature(ks.getCertificate(alias).encoded)
        // Overwrites the installed package's signing info, which the app compares against the
        // certificates of the downloaded APK.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo(SigningDetails(arrayOf(sig), 1 /* JAR (v1) */))
    }

    private fun loggedInHub(): MainActivity {
        val main = Harness.launchLoggedIn(s, "monteur", "montage123")
        Harness.latestDialog()?.let { Harness.clickPositive(it) } // hub tour
        return main
    }

    private fun changelogRequests() = synchronized(s.state) { s.state.requests.count { it.route.endsWith("/changelog.json") } }

    /** Starts the app again (the update check runs at start); returns it and its update offer, if any. */
    private fun restart(): Pair<MainActivity, AlertDialog?> {
        // The count is taken before launching, so a changelog fetch from an earlier launch cannot
        // satisfy the wait. For example, with 1 request before, the wait ends only at 2.
        val before = changelogRequests()
        val main = Harness.launchMain().get()
        Harness.waitUntil("changelog.json fetched") { changelogRequests() > before }
        // The fetch being recorded does not yet mean the dialog is showing. The pause and idle()
        // let the response reach the main thread first.
        Thread.sleep(300)
        Harness.idle()
        // Only a dialog with a line starting with "Version " counts as an offer; any other dialog
        // yields null.
        return main to (Harness.latestDialog() as? AlertDialog)?.takeIf { d -> Harness.dialogTexts(d).any { it.startsWith("Version ") } }
    }

    private fun restartForOffer(): AlertDialog? = restart().second

    /**
     * Reads the title and text extras of notification 4202, or null when none is posted.
     */
    private fun resultNotification(): Pair<String, String>? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4202)?.let {
            it.extras.getCharSequence("android.title").toString() to it.extras.getCharSequence("android.text").toString()
        }

    /** Runs the download service the app started, as the system would. */
    private fun runStartedDownload(): Intent {
        // nextStartedService removes the intent from the queue, so each call sees the next service
        // the app started.
        val started = shadowOf(app).nextStartedService
        assertEquals(AppUpdateDownloadService::class.java.name, started.component!!.className)
        // Builds the service from the app's own intent and delivers one start command with flags 0
        // and start id 1.
        val service = Robolectric.buildService(AppUpdateDownloadService::class.java, started).create().startCommand(0, 1).get()
        // The service stops itself last, after its notification and the installer's start.
        Harness.waitUntil("download finished") { shadowOf(service).isStoppedBySelf }
        return started
    }

    @Test
    fun newerVersionIsOfferedDownloadedVerifiedAndHandedToTheInstaller() {
        // Signing with the same alias apk() uses by default means the certificate check passes,
        // leaving the offer and install path under test.
        installedSignedWith("netdate")
        // Uses the app's own package name, because verification refuses any other package (see
        // aDownloadThatFailsVerificationIsRefusedWithItsReason).
        val served = apk(app.packageName, 231, "2.1.12")
        synchronized(s.state) { s.state.apkBytes = served }
        // Logging in first means the update check runs on the later restart, once the session
        // exists.
        loggedInHub()
        val (main, offer) = restart()
        val texts = Harness.dialogTexts(offer!!)
        assertTrue(texts.contains(str(R.string.app_update_title, "2.1.12")))
        assertTrue(texts.contains("• Inventur: Excel-Protokoll direkt teilen\n" +
            "• Wochenplanung: Matrix-Ansicht springt zur eigenen Zeile\n• Kleinere Fehlerbehebungen"))

        // Installing unknown apps is not yet allowed: the app sends the user to that setting first.
        Harness.clickPositive(offer)
        // Without permission to install unknown apps, accepting the offer shows this toast and
        // opens the settings screen instead of downloading.
        assertEquals(str(R.string.app_update_install_permission), Harness.latestToast())
        val settings = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        assertEquals("package:${app.packageName}", settings.intent.dataString)
        // Grants the permission and then returns RESULT_OK from the settings screen, which resumes
        // the flow that leads to the download.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null)
        Harness.idle()
        assertEquals(str(R.string.app_update_downloading_bg), Harness.latestToast())
        // Drains activities started so far, so the next started activity read below is the
        // installer.
        while (shadowOf(app).nextStartedActivity != null) Unit

        runStartedDownload()
        assertEquals(str(R.string.app_update_notif_title, "2.1.12") to str(R.string.app_update_notif_ready), resultNotification())
        // The installer is opened with ACTION_VIEW on a FileProvider URI with a read grant, so the
        // installer can read the app's private file.
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("${app.packageName}.fileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val file = File(app.filesDir, "updates/NetDate-2.1.12.apk")
        assertEquals(file.name, install.data!!.lastPathSegment)
        // The saved file must match the served bytes exactly.
        assertArrayEquals(served, file.readBytes())
    }

    @Test
    fun laterSnoozesTheOfferFor24HoursForThatVersionOnly() {
        loggedInHub()
        val offer = restartForOffer()!!
        // The negative button is "Later": it snoozes versionCode 231.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Harness.idle()
        assertTrue(FolderPrefs.isUpdateSnoozed(app, 231))
        // While snoozed, the same release offers nothing on restart.
        assertNull(restartForOffer())
        // A newer release, 2.1.13 with versionCode 232, is still offered, because the snooze only
        // covers 231.
        s.state.setLatestRelease("2.1.13", 232, listOf("Noch neuer"))
        assertTrue(Harness.dialogTexts(restartForOffer()!!).contains(str(R.string.app_update_title, "2.1.13")))
    }

    @Test
    fun theSameOrAnOlderVersionOffersNothing() {
        // Removing every release above versionCode 230 leaves the test expecting no offer.
        synchronized(s.state) { s.state.releases.removeAll { it.optInt("versionCode") > 230 } }
        loggedInHub()
        assertNull(restartForOffer())
        // A latest release of 2.1.10 (229), with 230 also removed, must offer nothing either.
        s.state.setLatestRelease("2.1.10", 229)
        synchronized(s.state) { s.state.releases.removeAll { it.optInt("versionCode") == 230 } }
        assertNull(restartForOffer())
    }

    @Test
    fun aDownloadThatFailsVerificationIsRefusedWithItsReason() {
        installedSignedWith("netdate")
        loggedInHub()
        // Each attempt serves new bytes, clears old notifications so resultNotification() reads
        // this attempt's, and drains started activities. It then starts the service directly,
        // skipping the dialog and permission step. The cast throws if the check finds no update.
        fun attempt(bytes: ByteArray): String {
            synchronized(s.state) { s.state.apkBytes = bytes }
            app.getSystemService(NotificationManager::class.java).cancelAll()
            while (shadowOf(app).nextStartedActivity != null) Unit
            val rel = (AppUpdateChecker.checkForUpdate(app) as AppUpdateChecker.CheckResult.UpdateAvailable).release
            AppUpdateDownloadService.start(app, rel)
            runStartedDownload()
            assertNull("no installer for a refused APK", shadowOf(app).nextStartedActivity)
            val (title, text) = resultNotification()!!
            assertEquals(str(R.string.app_update_download_fail), title)
            return text
        }
        // Same key and version as the accepted APK; only the package differs, and the refusal text
        // names it.
        assertEquals("Falsche App im Download (de.valrenia.fremd)", attempt(apk("de.valrenia.fremd", 231, "2.1.12")))
    }

    @Test
    fun changelogScreenListsTheReleasesAndANewVersionPromptsOnce() {
        val main = Harness.launchMain().get()
        // Navigates toolbar settings, then the app settings row, then the changelog button, as a
        // user would.
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_ablage_settings, 0)
        Harness.idle()
        main.findViewById<android.view.View>(R.id.rowSettingsNavApp).performClick()
        Harness.idle()
        main.findViewById<android.view.View>(R.id.btnChangelog).performClick()
        val started = shadowOf(main).nextStartedActivity
        // Builds ChangelogActivity from the exact intent MainActivity started.
        val screen = Robolectric.buildActivity(ChangelogActivity::class.java, started).setup().get()
        val list = screen.findViewById<LinearLayout>(R.id.changelogContainer)
        assertEquals(4, list.childCount)
        val first = list.getChildAt(0)
        assertEquals(str(R.string.changelog_version_line, "2.1.11", "14.11.2026"),
            first.findViewById<TextView>(R.id.txtChangelogVersion).text.toString())
        assertTrue(first.findViewById<TextView>(R.id.txtChangelogBullets).text.startsWith("• Inventur: Bestand bei Mitarbeitern"))
        // The back button finishes the screen.
        screen.findViewById<android.view.View>(R.id.btnChangelogBack).performClick()
        assertTrue(screen.isFinishing)

        // After an update from 2.1.10 the app shows once what is new in 2.1.11; "Alle Neuigkeiten" opens the screen.
        FolderPrefs.setLastChangelogVersion(app, "2.1.10")
        // The stored last changelog version (2.1.10) differs from 2.1.11, so this launch shows the
        // what's-new prompt.
        val next = Harness.launchMain().get()
        val prompt = Harness.latestDialog() as AlertDialog
        assertTrue(Harness.dialogTexts(prompt).contains(str(R.string.changelog_update_title, "2.1.11")))
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        Harness.idle()
        assertEquals(ChangelogActivity::class.java.name, shadowOf(next).nextStartedActivity.component!!.className)
        // Once the prompt is handled, 2.1.11 is stored, so the next launch shows no prompt.
        assertEquals("2.1.11", FolderPrefs.getLastChangelogVersion(app))
        Harness.launchMain()
        assertNull(Harness.latestDialog())
    }

    /** Device stand-in: the signing certificates of a v1-signed APK, read with the JDK's JAR verification. */
    @Implements(className = "android.util.apk.ApkSignatureVerifier", isInAndroidSdk = false)
    class DeviceApkCerts {
        companion object {
            @JvmStatic @Implementation
            fun verify(input: ParseInput, apkPath: String, minScheme: Int): ParseResult<SigningDetails> = certs(input, apkPath)

            @JvmStatic @Implementation
            fun unsafeGetCertsWithoutVerification(input: ParseInput, apkPath: String, minScheme: Int): ParseResult<SigningDetails> =
                certs(input, apkPath)

            /**
             * Opening the JarFile with verification on makes the JDK check every entry against the
             * signature files.
             */
            private fun certs(input: ParseInput, apkPath: String): ParseResult<SigningDetails> = try {
                JarFile(apkPath, true).use { jar ->
                    val signed = jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { e ->
                        jar.getInputStream(e).use { it.readBytes() }
                        // An entry's certificates are only known after its stream has been read to
                        // the end, which is why the bytes are read and discarded. Any unsigned
                        // entry ends the parse with an error.
                        e.certificates?.firstOrNull() ?: return@use input.error(-103, "Nicht signiert: ${e.name}")
                    }
                    // An APK with no entries outside META-INF has no certificates to report.
                    val cert = signed.firstOrNull() ?: return@use input.error(-103, "Keine Zertifikate")
                    // The first certificate of the first entry is reported as the APK's only
                    // signer.
                    input.success(SigningDetails(arrayOf(Signature(cert.encoded)), 1 /* JAR (v1) */))
                }
            } catch (e: Exception) {
                // Failures from opening or verifying the JAR, such as a digest mismatch, become a
                // parse error carrying the exception text.
                input.error(-103, e.toString())
            }
        }
    }

    /** Device stand-in: SigningInfo answers from its SigningDetails as on a device (Robolectric's own shadow keeps none). */
    @Implements(SigningInfo::class)
    class DeviceSigningInfo
}
