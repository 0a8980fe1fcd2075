package de.valrenia.montageablage

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.zxing.client.android.Intents
import de.valrenia.montageablage.Harness.app
import de.valrenia.montageablage.Harness.awaitToast
import de.valrenia.montageablage.Harness.clickPositive
import de.valrenia.montageablage.Harness.dialogTexts
import de.valrenia.montageablage.Harness.latestDialog
import de.valrenia.montageablage.Harness.waitUntil
import de.valrenia.stubs.netdate.NetDateStandIn
import de.valrenia.stubs.start.AppRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The login (account, 2FA, guest, session expiry) and the setup QR / link that pre-fills it. */
@RunWith(AppRunner::class)
class AccountLoginTest {
    private lateinit var s: NetDateStandIn

    @Before fun up() {
        s = NetDateStandIn().start()
        Harness.completeSetup()
    }

    @After fun down() {
        Harness.settle()
        s.stop()
    }

    private fun token() = FolderPrefs.getApiToken(app)

    /** The shown login dialog (an update offer from the server may open above it). */
    private fun loginDialog() = ShadowDialog.getShownDialogs()
        .last { it.isShowing && it.findViewById<View>(R.id.edtLoginUser) != null } as AlertDialog

    private fun openLoginDialog(a: MainActivity) = Harness.openLoginDialog(a, s)

    private fun field(d: AlertDialog, id: Int) = d.window!!.decorView.findViewById<EditText>(id)

    @Test
    fun accountLoginThroughServerUrlDialogOpensTheSession() {
        val a = Harness.launchLoggedIn(s, "monteur", "montage123", deviceName = "Bus 7")
        assertTrue(ShadowToast.showedToast("Angemeldet als Max Monteur"))
        assertEquals(s.baseUrl, FolderPrefs.getApiBaseUrl(app))
        val session = synchronized(s.state) { s.state.sessions.single() }
        assertEquals(session.token, token())
        assertEquals("Bus 7", session.deviceName)
        assertEquals(DeviceInstall.id(app), session.deviceInstallId)
        assertTrue(FolderPrefs.isAppNetDateProjekt(app))
    }

    @Test
    fun wrongPasswordOrShortDeviceNameShowTheirMessage() {
        val a = Harness.launchLoggedIn(s, "monteur", "falsch")
        assertEquals("Benutzername oder Passwort falsch", Harness.latestToast())
        assertEquals("", token())

        val login = openLoginDialog(a)
        field(login, R.id.edtLoginDeviceName).setText(" A ")
        clickPositive(login)
        assertEquals(app.getString(R.string.device_name_required), Harness.latestToast())
        assertTrue("dialog stays open", login.isShowing)
        synchronized(s.state) { assertTrue(s.state.requests.none { it.route == "/auth/login" && it.status == 200 }) }
    }

    @Test
    fun twoFactorCodeSubmitsItselfAtSixDigitsAndAWrongCodeShowsTheServerMessage() {
        val a = Harness.launchLoggedIn(s, "chef", "chef2024")
        Harness.waitUntil("2FA dialog") { latestDialog()?.findViewById<View>(R.id.edt2faCode) != null }
        val first = latestDialog() as AlertDialog
        assertEquals("", token())
        field(first, R.id.edt2faCode).setText("135790")
        awaitToast("Code ungültig")
        val second = latestDialog() as AlertDialog
        assertNotEquals(first, second)

        field(second, R.id.edt2faCode).setText("24 68 10")
        awaitToast("Angemeldet als Sabine Schmidt")
        assertTrue(token().isNotBlank())
        assertTrue(FolderPrefs.isAppNetDateProjekt(app))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // legacy Path.op (java.awt Area) hangs measuring the switched mode buttons
    fun guestLoginWithKuerzelAndPin() {
        val a = Harness.launchMain().get()
        val login = openLoginDialog(a)
        login.window!!.decorView.findViewById<View>(R.id.btnLoginModeGuest).performClick()
        assertEquals(View.VISIBLE, login.window!!.decorView.findViewById<View>(R.id.loginGuestFields).visibility)
        field(login, R.id.edtLoginKuerzel).setText("GG")
        field(login, R.id.edtLoginPin).setText("47")
        clickPositive(login)
        assertEquals(app.getString(R.string.wp_login_pin), Harness.latestToast())

        field(login, R.id.edtLoginPin).setText("9999")
        clickPositive(login)
        awaitToast("Kürzel oder PIN falsch")

        val again = openLoginDialog(a)
        again.window!!.decorView.findViewById<View>(R.id.btnLoginModeGuest).performClick()
        field(again, R.id.edtLoginKuerzel).setText("GG")
        field(again, R.id.edtLoginPin).setText("4711")
        clickPositive(again)
        awaitToast("Angemeldet als Gustav Gast")
        assertTrue(FolderPrefs.isWochenplanungOnly(app))
        assertEquals(4, synchronized(s.state) { s.state.sessions.single().guestEmployeeId })
    }

    @Test
    fun expiredSessionLeadsBackToTheLogin() {
        val a = Harness.launchLoggedIn(s, "monteur", "montage123")
        val old = token()
        waitUntil("first sync") { FolderPrefs.getLastAppointmentSyncAt(app) > 0 }
        s.state.expireAllSessions()

        Harness.launchMain()
        waitUntil("login after expiry") {
            ShadowDialog.getShownDialogs().any { it.isShowing && dialogTexts(it).contains(app.getString(R.string.session_expired_login_title)) }
        }
        val login = loginDialog()
        assertEquals("", token())
        assertEquals("monteur", field(login, R.id.edtLoginUser).text.toString())
        field(login, R.id.edtLoginPass).setText("montage123")
        clickPositive(login)
        waitUntil("new session") { token().isNotBlank() && token() != old }
    }

    private fun setupLink(user: String, pass: String, token: String): String {
        val json = """{"url":"${s.baseUrl}","username":"$user","password":"$pass","setup_token":"$token","require_password_change":true}"""
        return "netdate://setup?d=" + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
    }

    /** Answers the QR scanner that [a] started, as zxing's ScanContract reads it back. */
    private fun answerScan(a: Activity, contents: String) {
        val started = shadowOf(a).nextStartedActivityForResult
        assertNotNull("scanner started", started)
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents))
        Harness.idle()
    }

    @Test
    fun setupQrFromTheHubPrefillsTheLoginAndCarriesTheSetupToken() {
        val a = Harness.launchMain().get()
        a.findViewById<View>(R.id.btnHubScanQr).performClick()
        answerScan(a, "https://example.invalid/kein-setup")
        assertEquals(app.getString(R.string.login_qr_fail), Harness.latestToast())

        a.findViewById<View>(R.id.btnHubScanQr).performClick()
        answerScan(a, setupLink("neu", "Start2024!", "SETUP-TT-7Q4K"))
        val login = loginDialog()
        assertEquals(s.baseUrl, FolderPrefs.getApiBaseUrl(app))
        assertEquals("neu", field(login, R.id.edtLoginUser).text.toString())
        assertEquals("Start2024!", field(login, R.id.edtLoginPass).text.toString())
        field(login, R.id.edtLoginDeviceName).setText("Handy Tim")
        clickPositive(login)
        waitUntil("login with setup token") { token().isNotBlank() }
        synchronized(s.state) { assertNotNull(s.state.setupTokens.single().usedAt) }
    }

    @Test
    fun setupQrScannedFromTheLoginDialogFillsThatDialog() {
        val a = Harness.launchMain().get()
        val login = openLoginDialog(a)
        login.window!!.decorView.findViewById<View>(R.id.btnLoginScanQr).performClick()
        answerScan(a, "netdate://setup?url=${Uri.encode(s.baseUrl)}&user=buero&password=buero123")
        assertTrue(login.isShowing)
        assertEquals("buero", field(login, R.id.edtLoginUser).text.toString())
        assertEquals("buero123", field(login, R.id.edtLoginPass).text.toString())
    }

    @Test
    fun setupDeepLinkPrefillsTheLogin() {
        val link = "netdate://setup?url=${Uri.encode(s.baseUrl)}&user=monteur&password=montage123"
        Harness.launchMain(Intent(Intent.ACTION_VIEW, Uri.parse(link), app, MainActivity::class.java))
        val login = loginDialog()
        assertEquals("monteur", field(login, R.id.edtLoginUser).text.toString())
        assertEquals(s.baseUrl, FolderPrefs.getApiBaseUrl(app))
        field(login, R.id.edtLoginDeviceName).setText("Bus 7")
        clickPositive(login)
        awaitToast("Angemeldet als Max Monteur")
    }
}
