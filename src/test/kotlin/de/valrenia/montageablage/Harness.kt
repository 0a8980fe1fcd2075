package de.valrenia.montageablage

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import de.valrenia.stubs.netdate.NetDateStandIn
import de.valrenia.stubs.start.Screen
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Drives the app as a user does: setup, the launcher activity, dialogs, background work. */
object Harness {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** The setup a user completes in SetupActivity: a base folder, or none ("continue without"). */
    fun completeSetup(baseTree: Uri? = null) {
        if (baseTree != null) FolderPrefs.setBaseUri(app, baseTree) else FolderPrefs.setSetupAllowNoFolder(app, true)
    }

    private val launched = ArrayList<MainActivity>()

    fun launchMain(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> {
        val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        launched += c.get()
        idle()
        return c
    }

    /** Lets the background work of the activities a test launched finish, so none of it lands in the next test. */
    fun settle() {
        val field = MainActivity::class.java.getDeclaredField("ioExecutor").apply { isAccessible = true }
        val executors = launched.map { field.get(it) as java.util.concurrent.ExecutorService }
        // Work that finishes posts back to the main looper, which may start more work: drain a few rounds.
        repeat(4) {
            executors.forEach { it.submit {}.get(20, java.util.concurrent.TimeUnit.SECONDS) }
            idle()
        }
        executors.forEach { it.shutdown() }
        launched.clear()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [cond] holds (background work of the app posts back to it). */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what (last toast: ${latestToast()})")
            Thread.sleep(20)
        }
    }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

    /** Waits until a toast with [text] has been shown (later toasts may follow it at once). */
    fun awaitToast(text: String) = waitUntil("toast \"$text\"") { ShadowToast.showedToast(text) }

    /** Texts shown in [root] (a screen or a dialog's window). */
    fun texts(root: View): List<String> = Screen.texts(root)

    fun dialogTexts(d: Dialog): List<String> = Screen.texts(d.window!!.decorView)

    fun <T : View> find(root: View, cls: Class<T>): List<T> {
        val out = ArrayList<T>()
        fun walk(v: View) {
            if (cls.isInstance(v)) out += cls.cast(v)!!
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** Taps the shown view whose text is [text] (a button, a row, a chip). */
    fun tapText(root: View, text: String) {
        val v = find(root, TextView::class.java).firstOrNull { it.isShown && it.text?.toString() == text }
        assertNotNull("no view shows \"$text\"", v)
        v!!.performClick()
        idle()
    }

    fun clickPositive(d: Dialog) {
        (d as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Logs in through the hub as a user does: the login button, the server URL dialog (the stand-in's address
     * typed in), the login dialog with device name, user and password, OK. Returns when the app has answered.
     */
    fun loginAs(activity: MainActivity, server: NetDateStandIn, user: String, password: String, deviceName: String = "Testgerät") {
        val login = openLoginDialog(activity, server)
        val root = login.window!!.decorView
        root.findViewById<TextView>(R.id.edtLoginDeviceName).text = deviceName
        root.findViewById<TextView>(R.id.edtLoginUser).text = user
        root.findViewById<TextView>(R.id.edtLoginPass).text = password
        val toasts = ShadowToast.shownToastCount()
        clickPositive(login)
        waitUntil("login answer") { ShadowToast.shownToastCount() > toasts || latestDialog()?.let { it !== login } == true }
        // A login starts the appointment sync; its toast must not land amid the test's own.
        val syncing = MainActivity::class.java.getDeclaredField("netDateSyncRunning").apply { isAccessible = true }
        waitUntil("login's appointment sync") { !syncing.getBoolean(activity) }
    }

    /** Hub login button, the server URL dialog with the stand-in's address typed in: returns the login dialog. */
    fun openLoginDialog(activity: MainActivity, server: NetDateStandIn): AlertDialog {
        activity.findViewById<View>(R.id.btnHubLogin).performClick()
        idle()
        val urlDialog = latestDialog() as AlertDialog
        find(urlDialog.window!!.decorView, android.widget.EditText::class.java).first().setText(server.baseUrl)
        clickPositive(urlDialog)
        return latestDialog() as AlertDialog
    }

    /** The week-plan guest's login (Kürzel and PIN); returns once the app is in guest mode. */
    fun loginAsGuest(activity: MainActivity, server: NetDateStandIn, kuerzel: String, pin: String) {
        val login = openLoginDialog(activity, server)
        val root = login.window!!.decorView
        root.findViewById<View>(R.id.btnLoginModeGuest).performClick()
        root.findViewById<TextView>(R.id.edtLoginKuerzel).text = kuerzel
        root.findViewById<TextView>(R.id.edtLoginPin).text = pin
        clickPositive(login)
        waitUntil("guest login") { FolderPrefs.isWochenplanungOnly(activity) }
    }

    /** Launches the app and logs in through the hub ([loginAs]). */
    fun launchLoggedIn(server: NetDateStandIn, user: String, password: String, deviceName: String = "Testgerät"): MainActivity =
        launchMain().get().also { loginAs(it, server, user, password, deviceName) }

    fun <A : Activity> startedActivity(from: Activity): Intent? = shadowOf(from).nextStartedActivity
}
