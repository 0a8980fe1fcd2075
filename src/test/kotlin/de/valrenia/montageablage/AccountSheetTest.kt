/*
 * Drives MainActivity's account sheet through the app's Robolectric runner against a local
 * NetDateStandIn server, logging in through the hub and opening the sheet from the avatar button.
 * Before each test the server starts and setup is marked done. After each test, the activities'
 * background work drains before the server stops. The tests cover the sheet's status texts and
 * logout, the biometric lock switch (using Robolectric's biometric shadows), and password change,
 * both from the sheet and forced by a setup link. Assertions read FolderPrefs in the app context
 * and the server's state, the latter under its lock.
 */
package de.valrenia.montageablage

import android.app.Dialog
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog

/** The account sheet with the biometric lock and logout; password change, also forced after setup. */
@RunWith(AppRunner::class)
class AccountSheetTest {
    /**
     * A fresh server per test, started in up and stopped in down.
     */
    private lateinit var s: NetDateStandIn

    @Before fun up() {
        s = NetDateStandIn().start()
        // With no base tree this sets the continue-without-folder flag, so MainActivity opens
        // without SetupActivity.
        Harness.completeSetup()
    }

    /**
     * Settling comes first so that background work still talking to the server ends before the
     * server stops.
     */
    @After fun down() { Harness.settle(); s.stop() }

    private fun token() = FolderPrefs.getApiToken(app)

    /** The shown login dialog (an update offer from the server may open above it). */
    private fun loginDialog() = ShadowDialog.getShownDialogs()
        .last { it.isShowing && it.findViewById<View>(R.id.edtLoginUser) != null } as AlertDialog

    /**
     * A nonzero last-sync time means the login's first appointment sync has finished, so the sheet
     * can show a last-sync line.
     */
    private fun loggedIn(user: String = "monteur", pw: String = "montage123"): MainActivity {
        val a = Harness.launchLoggedIn(s, user, pw, deviceName = "Bus 7")
        waitUntil("first sync") { FolderPrefs.getLastAppointmentSyncAt(app) > 0 }
        return a
    }

    /** The device has a fingerprint or screen lock set up (Robolectric's BiometricManager). */
    private fun deviceHasScreenLock(has: Boolean = true) =
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(has)

    /**
     * The looper must run before the sheet shows; latestDialog yields null for a dialog not
     * showing, so the !! fails the test here.
     */
    private fun openSheet(a: MainActivity): Dialog {
        a.findViewById<View>(R.id.hubAvatarBtn).performClick()
        Harness.idle()
        return latestDialog()!!
    }

    @Test
    fun sheetShowsStatusServerDeviceAndLastSyncThenLogsOut() {
        val a = loggedIn()
        val sheet = openSheet(a)
        val texts = dialogTexts(sheet)
        assertTrue(texts.toString(), texts.contains("Angemeldet als Max Monteur"))
        assertTrue(texts.contains("Server: ${s.baseUrl}"))
        assertTrue(texts.contains("Gerät: Bus 7"))
        // The last-sync time must be two digits, dot, two digits, dot, four digits, then hours and
        // minutes.
        assertTrue(texts.any { it.matches(Regex("Zuletzt synchronisiert: \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d")) })

        sheet.findViewById<View>(R.id.btnSheetLogout).performClick()
        // The local token is cleared at once, while the server session ends asynchronously, hence
        // the wait below.
        assertEquals("", token())
        assertTrue(dialogTexts(sheet).contains(app.getString(R.string.account_logged_out)))
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.btnSheetLogin).visibility)
        // The server's threads change its state, so it is read under the same lock.
        waitUntil("server logout") { synchronized(s.state) { s.state.sessions.isEmpty() } }
    }

    @Test
    fun biometricLockSwitchLocksTheAppOnResume() {
        val a = loggedIn()
        val sheet = openSheet(a)
        // The preference is set even before the device reports a screen lock.
        sheet.findViewById<View>(R.id.switchBiometricLock).performClick()
        assertTrue(FolderPrefs.isBiometricLock(app))
        deviceHasScreenLock()

        // Reopened: the device prompt comes; cancelling it closes the app.
        val locked = Harness.launchMain().get()
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "abgebrochen")
        Harness.idle()
        assertTrue(locked.isFinishing)

        // Reopened and unlocked: it stays open and does not ask again on the next resume.
        ShadowBiometricPrompt.reset()
        val c = Harness.launchMain()
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Harness.idle()
        ShadowBiometricPrompt.reset()
        // After a successful unlock, a pause and resume of the same activity must not open a new
        // prompt.
        c.pause().resume()
        Harness.idle()
        assertFalse(c.get().isFinishing)
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }

    @Test
    fun biometricLockOffOrWithoutDeviceCredentialOpensWithoutPrompt() {
        val a = loggedIn()
        openSheet(a).findViewById<View>(R.id.switchBiometricLock).performClick()
        assertTrue(FolderPrefs.isBiometricLock(app))
        // No fingerprint or screen lock set up on the device: no prompt, the app opens.
        deviceHasScreenLock(false)
        assertFalse(Harness.launchMain().get().isFinishing)
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())

        deviceHasScreenLock()
        val b = Harness.launchMain().get()
        // A second click turns the lock off; the prompt stays away even with a screen lock
        // present.
        openSheet(b).findViewById<View>(R.id.switchBiometricLock).performClick()
        assertFalse(FolderPrefs.isBiometricLock(app))
        ShadowBiometricPrompt.reset()
        Harness.launchMain()
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }

    /**
     * Only shown fields count, since the forced change hides one of the three.
     */
    private fun pwFields(d: Dialog) = Harness.find(d.window!!.decorView, EditText::class.java).filter { it.isShown }

    @Test
    fun changePasswordFromTheSheetChecksInputAndShowsTheServerMessage() {
        val a = loggedIn()
        openSheet(a).findViewById<View>(R.id.btnSheetChangePassword).performClick()
        Harness.idle()
        val d = latestDialog() as AlertDialog
        // Needs at least three shown fields, taken as current, new and repeat.
        val (cur, new, rep) = pwFields(d)
        // This new password differs from the one accepted later only by the missing '!'.
        cur.setText("montage123"); new.setText("Montage2025"); rep.setText("Montage2025")
        clickPositive(d)
        // These two checks answer at once with a toast, without a server call.
        assertEquals(app.getString(R.string.account_pwd_too_weak), Harness.latestToast())
        new.setText("Montage!2025"); rep.setText("Montage!2026")
        clickPositive(d)
        assertEquals(app.getString(R.string.account_pwd_mismatch), Harness.latestToast())

        cur.setText("falsch"); rep.setText("Montage!2025")
        clickPositive(d)
        // The server's error message is embedded in the toast, and the dialog stays open for
        // another try.
        awaitToast(app.getString(R.string.account_pwd_change_failed, "Aktuelles Passwort ist falsch"))
        assertTrue(d.isShowing)

        cur.setText("montage123")
        clickPositive(d)
        awaitToast(app.getString(R.string.account_pwd_changed))
        assertFalse(d.isShowing)
        assertEquals("Montage!2025", synchronized(s.state) { s.state.userByName("monteur")!!.password })
        assertTrue(token().isNotBlank())
    }

    @Test
    fun setupLinkForcesAPasswordChangeAfterLogin() {
        // The link carries the server URL, user, initial password, a setup token and the flag that
        // forces a password change.
        val link = "netdate://setup?url=${Uri.encode(s.baseUrl)}&user=neu&password=Start2024!" +
            "&setup_token=SETUP-TT-7Q4K&require_password_change=1"
        Harness.launchMain(Intent(Intent.ACTION_VIEW, Uri.parse(link), app, MainActivity::class.java))
        // An update offer may open above the login dialog, so the dialog is found by its user
        // field.
        val login = loginDialog()
        login.window!!.decorView.findViewById<EditText>(R.id.edtLoginDeviceName).setText("Handy Tim")
        clickPositive(login)
        waitUntil("forced change") {
            latestDialog()?.let { dialogTexts(it).contains(app.getString(R.string.account_change_password_forced)) } == true
        }
        val d = latestDialog() as AlertDialog
        d.onBackPressed()
        // The forced change dialog cannot be dismissed with back.
        assertTrue("cannot be dismissed", d.isShowing)
        val fields = pwFields(d)
        // The current-password field is hidden because the link supplied the old password.
        assertEquals("old password known from the setup code", 2, fields.size)
        fields.forEach { it.setText("Tiefbau#2025") }
        clickPositive(d)
        // Success opens a dialog that shows the new password for copying.
        waitUntil("copy dialog") {
            latestDialog()?.let { dialogTexts(it).containsAll(listOf(app.getString(R.string.account_pwd_changed), "Tiefbau#2025")) } == true
        }
        synchronized(s.state) {
            val u = s.state.userByName("neu")!!
            assertEquals("Tiefbau#2025", u.password)
            assertFalse(u.mustChangePassword)
        }
        // The app's local must-change flag is cleared as well as the server's.
        assertFalse(FolderPrefs.mustChangePassword(app))
    }
}
