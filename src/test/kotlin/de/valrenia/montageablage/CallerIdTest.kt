/*
 * Tests caller identification end to end. Turning it on in settings walks through notification and
 * answer-call permissions and the call-screening role, then a server login and a project choice
 * fill an encrypted phone index; a local rebuild takes numbers from job folder meta instead. Calls
 * are simulated through the app's call screening service via IncomingCall.ring; a known number
 * posts a call-style notification and starts the overlay card, whose buttons accept, decline,
 * dismiss or open the job folder. RecordingTelecom stands in for the telecom service and counts
 * accept and end requests in static counters that up resets. Each ring is followed by taking
 * nextStartedActivity, so every test drains started activities in order.
 */
package de.valrenia.montageablage

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.role.RoleManager
import android.content.pm.PackageManager
import android.telecom.TelecomManager
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.work.testing.WorkManagerTestInitHelper
import de.valrenia.montageablage.Harness.app
import de.valrenia.montageablage.Harness.latestDialog
import de.valrenia.montageablage.Harness.waitUntil
import de.valrenia.stubs.device.FolderDocumentsProvider
import de.valrenia.stubs.device.IncomingCall
import de.valrenia.stubs.netdate.NetDateStandIn
import de.valrenia.stubs.start.AppRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowRoleManager
import org.robolectric.shadows.ShadowTelecomManager
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Caller ID — settings wizard and server sync into the encrypted index, a known call rings, the rules. */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy Path.op hangs on the login dialog's toggle buttons
@Config(shadows = [CallerIdTest.RecordingTelecom::class])
class CallerIdTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var s: NetDateStandIn

    /** The phone's telecom service: counts what the app asks of the ringing call. */
    @Implements(TelecomManager::class)
    class RecordingTelecom : ShadowTelecomManager() {
        /**
         * Counts only; no real call is answered.
         */
        @Implementation
        override fun acceptRingingCall() { accepted++ }

        /**
         * Reports success so the app treats the call as ended.
         */
        @Implementation
        override fun endCall(): Boolean { ended++; return true }

        /**
         * Static because Robolectric creates the shadow instance itself and the test reads the
         * counts without a reference to it; reset in up so counts do not carry from one test into
         * the next.
         */
        companion object { var accepted = 0; var ended = 0 }
    }

    @Before fun up() {
        s = NetDateStandIn().start()
        WorkManagerTestInitHelper.initializeTestWorkManager(app) // the test WorkManager runs enqueued work synchronously
        RecordingTelecom.accepted = 0
        RecordingTelecom.ended = 0
        PhoneIndex.invalidate(app) // a fresh process: no index held in memory
        CallHistoryStore.clearCache()
    }

    @After fun down() { Harness.settle(); s.stop() }

    /**
     * A getter, so each use re-reads the shadow's notification list and sees the state after the
     * latest action.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Opens settings from the toolbar menu (the assert proves the item was handled), then the
     * caller row.
     */
    private fun callerSettings(a: MainActivity) {
        assertTrue(a.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_ablage_settings, 0))
        Harness.idle()
        a.findViewById<View>(R.id.rowSettingsNavCaller).performClick()
        Harness.idle()
    }

    /** The user allows the permission the app asks for in the system dialog. */
    private fun allow(a: MainActivity, perm: String) {
        // Takes the last request made by the activity and asserts it asked for perm alone before
        // granting it and delivering the result.
        val req = shadowOf(a).lastRequestedPermission
        assertEquals(perm, req?.requestedPermissions?.single())
        shadowOf(app).grantPermissions(perm)
        a.onRequestPermissionsResult(req!!.requestCode, arrayOf(perm), intArrayOf(PackageManager.PERMISSION_GRANTED))
        Harness.idle()
    }

    /** A job folder in the base folder whose meta names the customer's phone. */
    private fun jobFolder(): File {
        // Completes setup against a documents provider rooted at this folder, so the app sees it
        // as its base folder.
        val dir = File(tmp.root, "Montage").apply { mkdirs() }
        Harness.completeSetup(FolderDocumentsProvider.install(app, dir))
        val job = File(dir, "250301_BAU_Nordstadt/NS-12-Ahornweg 3").apply { mkdirs() }
        // The meta's phones list and contactName are what lookups, rings and the card match
        // against.
        job.resolve(FolderHelper.META_FILE).writeText(
            """{"workName":"NS-12-Ahornweg 3","project":"FTTH Nordstadt","anschluss":"NS-12","streetLabel":"Ahornweg 3",""" +
                """"phones":["+49 170 1234567"],"contactName":"Jens Albers"}""",
        )
        // Returned so callers can compare the opened folder with this one.
        return job
    }

    private fun ring(number: String): IncomingCall.Screening {
        // The assert makes sure identification never blocks or rejects the call.
        val r = IncomingCall.ring(NetDateCallScreeningService::class.java, number)
        assertTrue("the call must ring normally", r.allowed)
        return r
    }

    @Test
    fun wizardLoginAndChosenProjectsFillTheEncryptedIndex() {
        Harness.completeSetup()
        val roles = Shadow.extract<ShadowRoleManager>(app.getSystemService(RoleManager::class.java))
        // Available but not held yet, so the wizard has to ask for the role.
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        val a = Harness.launchMain().get()
        callerSettings(a)
        a.findViewById<View>(R.id.switchCallerId).performClick()
        Harness.idle()
        assertTrue(FolderPrefs.isCallerIdEnabled(app))
        allow(a, Manifest.permission.POST_NOTIFICATIONS)
        allow(a, Manifest.permission.ANSWER_PHONE_CALLS)
        var role = shadowOf(a).nextStartedActivityForResult
        // Skips other started activities until the role request intent comes up.
        while (role.intent.action != RoleManager.ACTION_REQUEST_ROLE) role = shadowOf(a).nextStartedActivityForResult
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING) // the user makes the app the call screening app
        // The role is marked held before the OK result arrives, so the app finds it held when it
        // checks.
        shadowOf(a).receiveResult(role.intent, Activity.RESULT_OK, null)
        Harness.idle()
        // With the role in place, the wizard asks for a server login.
        val ask = latestDialog() as AlertDialog
        assertTrue(Harness.dialogTexts(ask).contains(a.getString(R.string.caller_id_setup_login_msg)))
        Harness.clickPositive(ask)
        latestDialog()!!.findViewById<View>(R.id.btnSheetLogin).performClick()
        Harness.idle()
        val url = latestDialog() as AlertDialog
        Harness.find(url.window!!.decorView, EditText::class.java).first().setText(s.baseUrl)
        Harness.clickPositive(url)
        val login = (latestDialog() as AlertDialog).window!!.decorView
        login.findViewById<TextView>(R.id.edtLoginDeviceName).text = "Bus 7"
        login.findViewById<TextView>(R.id.edtLoginUser).text = "monteur"
        login.findViewById<TextView>(R.id.edtLoginPass).text = "montage123"
        Harness.clickPositive(latestDialog()!!)
        // Login runs off the main thread; the saved API token marks it done.
        waitUntil("login") { FolderPrefs.getApiToken(app).isNotBlank() }

        // Projects chosen: the mode list, then the server's projects.
        callerSettings(a)
        a.findViewById<View>(R.id.btnCallerAdvanced).performClick()
        // Opens the mode list; picking entry 0 leads on to the project picker.
        a.findViewById<View>(R.id.btnCallerIdRole).performClick()
        Harness.idle()
        val mode = (latestDialog() as AlertDialog).listView
        mode.performItemClick(mode.adapter.getView(0, null, mode), 0, 0L)
        Harness.idle()
        // The picker appears only once the server's projects have loaded, recognised by its
        // multiple-choice list.
        waitUntil("projects") { (latestDialog() as? AlertDialog)?.listView?.choiceMode == ListView.CHOICE_MODE_MULTIPLE }
        val pick = latestDialog() as AlertDialog
        val l = pick.listView
        val names = (0 until l.adapter.count).map { l.adapter.getItem(it).toString() }
        assertEquals(listOf("FTTH Nordstadt", "Glasfaser Ostheim", "Lager & Werkstatt"), names)
        // Ticks rows 0 and 2: "FTTH Nordstadt" and "Lager & Werkstatt".
        for (i in listOf(0, 2)) l.performItemClick(l.adapter.getView(i, null, l), i, i.toLong())
        Harness.clickPositive(pick)
        // The sync reports through a toast whose text ends with the number of projects it loaded,
        // here 2.
        waitUntil("sync") { ShadowToast.getTextOfLatestToast().orEmpty().endsWith("aus 2 Projekten geladen.") }

        // The two ticked rows are stored as the server project ids 10 and 12.
        assertEquals(setOf(10, 12), FolderPrefs.getCallerIdProjectIds(app))
        // A domestic form finds the entry, so lookups normalise the number before matching.
        val hit = PhoneIndex.lookup(app, "0170 1234567")!!
        assertEquals("FTTH Nordstadt" to "NS-12", hit.project to hit.anschluss)
        assertEquals("Testanruf", PhoneIndex.lookup(app, "017000000000")!!.contactName)
        // Numbers from the project left unticked are not indexed.
        assertNull("project not chosen", PhoneIndex.lookup(app, "+49 160 2223334"))
        // ISO-8859-1 maps every byte to one character, so any file decodes; the plain project name
        // must not appear in the stored bytes.
        assertFalse("the index is stored encrypted", String(PhoneIndex.fileServer(app).readBytes(), Charsets.ISO_8859_1).contains("Nordstadt"))
        // The status line shows the count of server entries.
        assertEquals(
            a.getString(R.string.caller_id_status_ready_server, PhoneIndex.countServer(app)),
            a.findViewById<TextView>(R.id.txtCallerIdStatus).text.toString(),
        )
    }

    @Test
    fun localNumbersRebuildAndTestCall() {
        jobFolder()
        // Permissions and role are in place up front, so turning the switch on skips those steps
        // and goes straight to the login question.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ANSWER_PHONE_CALLS)
        Shadow.extract<ShadowRoleManager>(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        val a = Harness.launchMain().get()
        callerSettings(a)
        a.findViewById<View>(R.id.switchCallerId).performClick()
        Harness.idle()
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick() // no login now
        Harness.idle()
        a.findViewById<View>(R.id.btnCallerAdvanced).performClick()
        a.findViewById<View>(R.id.btnCallerIdRebuild).performClick()
        // Waits until the status shows the rebuilt count and at least one entry came from local
        // folders.
        waitUntil("rebuilt") { a.findViewById<TextView>(R.id.txtCallerIdStatus).text.toString() == a.getString(R.string.caller_id_status_ready, PhoneIndex.count(app)) && PhoneIndex.countLocal(app) > 0 }
        // The contact comes from the meta written by jobFolder.
        assertEquals("Jens Albers", PhoneIndex.lookup(app, "+49 170 1234567")!!.contactName)

        // Test call: the card shows the first entry of the index, marked as a test.
        a.findViewById<View>(R.id.btnCallerIdTest).performClick()
        Harness.idle()
        val diag = Harness.dialogTexts(latestDialog()!!).joinToString("\n")
        // The diagnosis names zero server entries, since no login took place.
        assertTrue(diag, diag.contains("Server 0)"))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CallerOverlayActivity::class.java.name, intent.component?.className)
        val card = Robolectric.buildActivity(CallerOverlayActivity::class.java, intent).setup().get()
        val texts = Harness.texts(card.window.decorView)
        // The card marks itself as a test and shows the first index entry's contact and street.
        assertTrue(texts.toString(), texts.containsAll(listOf(a.getString(R.string.caller_id_overlay_label_test), "Jens Albers", "Ahornweg 3")))
        // A test card offers no call actions.
        assertFalse(card.findViewById<View>(R.id.rowCallerActions).isShown)

        // Local numbers left out: the folder's number is no longer known.
        a.findViewById<View>(R.id.switchCallerIdIncludeLocal).performClick()
        // Unticking local numbers is stored at once, before any rebuild.
        assertFalse(FolderPrefs.isCallerIdIncludeLocal(app))
        a.findViewById<View>(R.id.btnCallerIdRebuild).performClick()
        // With only a local folder and no server entries, the index is now empty.
        waitUntil("rebuilt without local") { PhoneIndex.count(app) == 0 }
        assertNull(PhoneIndex.lookup(app, "+49 170 1234567"))
    }

    @Test
    fun knownCallShowsNotificationAndCardThatAcceptsDeclinesAndOpensTheFolder() {
        val job = jobFolder()
        FolderPrefs.setCallerIdEnabled(app, true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ANSWER_PHONE_CALLS)

        // Rung in domestic form; the texts below show the number as rung.
        ring("0170 1234567")
        val n = notifications.single()
        assertEquals(Notification.CATEGORY_CALL, n.category)
        assertEquals("Jens Albers", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()) // the call style names the caller
        val text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        // Notification text joins number, anschluss and project with " · ".
        assertTrue(text, text.contains("0170 1234567 · NS-12 · FTTH Nordstadt"))
        var intent = shadowOf(app).nextStartedActivity
        // The card is built from the intent the ring started.
        var card = Robolectric.buildActivity(CallerOverlayActivity::class.java, intent).setup().get()
        val texts = Harness.texts(card.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("FTTH Nordstadt", "NS-12", "Ahornweg 3", "Jens Albers", "0170 1234567")))
        // Showing the card cancels the notification.
        assertTrue("the card replaces the notification", notifications.isEmpty())
        card.findViewById<View>(R.id.btnCallerAccept).performClick()
        assertEquals(1, RecordingTelecom.accepted)
        // Accepting also closes the card.
        assertTrue(card.isFinishing)

        // Decline from the notification's call style.
        ring("+49 170 1234567")
        // Drains this ring's card intent so the next read gets the following ring's intent.
        shadowOf(app).nextStartedActivity
        // Sends the decline action of the call-style notification, as the system would on a tap.
        notifications.single().extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!.send()
        Harness.idle()
        assertEquals(1, RecordingTelecom.ended)
        // Declining also removes the notification.
        assertTrue(notifications.isEmpty())

        // Dismiss leaves the call alone; "open" opens the job folder.
        ring("+49 170 1234567")
        intent = shadowOf(app).nextStartedActivity
        card = Robolectric.buildActivity(CallerOverlayActivity::class.java, intent).setup().get()
        card.findViewById<View>(R.id.btnCallerDismiss).performClick()
        assertTrue(card.isFinishing)
        // Dismiss neither accepts nor ends: both counts stay at 1.
        assertEquals(1 to 1, RecordingTelecom.accepted to RecordingTelecom.ended)
        // A second card from the same intent tests the open button.
        card = Robolectric.buildActivity(CallerOverlayActivity::class.java, intent).setup().get()
        card.findViewById<View>(R.id.btnCallerOpen).performClick()
        val open = shadowOf(card).nextStartedActivity
        assertEquals(FolderBrowseActivity::class.java.name, open.component?.className)
        assertEquals("Jens Albers", open.getStringExtra(FolderBrowseActivity.EXTRA_TITLE))
        // The URI is resolved through the document provider to compare its name with the job
        // folder.
        val opened = androidx.documentfile.provider.DocumentFile.fromSingleUri(app, android.net.Uri.parse(open.getStringExtra(FolderBrowseActivity.EXTRA_URI)))
        assertEquals(job.name, opened?.name)
    }

    @Test
    fun unknownNumberOrCallerIdOffShowsNothing() {
        jobFolder()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ANSWER_PHONE_CALLS)
        FolderPrefs.setCallerIdEnabled(app, true)
        ring("+49 89 7654321")
        // Unknown number: no notification, no card, and nothing stored in the call history.
        assertTrue(notifications.isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(CallHistoryStore.all(app).isEmpty())

        FolderPrefs.setCallerIdEnabled(app, false)
        // A known number stays silent while caller ID is off.
        ring("+49 170 1234567")
        assertTrue(notifications.isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun acceptWithoutAnswerPermissionAsksForIt() {
        jobFolder()
        FolderPrefs.setCallerIdEnabled(app, true)
        // ANSWER_PHONE_CALLS is not granted here, yet the card still starts.
        ring("0170 1234567")
        val card = Robolectric.buildActivity(CallerOverlayActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        card.findViewById<View>(R.id.btnCallerAccept).performClick()
        assertEquals(app.getString(R.string.caller_id_need_answer_permission), Harness.latestToast())
        // Without the permission, accept shows a toast and never reaches the telecom service.
        assertEquals(0, RecordingTelecom.accepted)
    }

    @Test
    fun numbersMatchInEveryWrittenForm() {
        jobFolder()
        FolderPrefs.setCallerIdEnabled(app, true)
        // International with 00, domestic without spaces, and with brackets and a dash must all
        // reach the same entry.
        for (n in listOf("0049 170 1234567", "01701234567", "+49 (170) 123-4567")) {
            ring(n)
            val card = shadowOf(app).nextStartedActivity
            assertEquals(n, "Jens Albers", card?.getStringExtra(CallerOverlayActivity.EXTRA_CONTACT_NAME))
        }
        // Both forms normalise to digits with the country code 49 in place of the leading 0.
        assertEquals("491701234567", PhoneNormalizer.normalize("0170 1234567"))
        assertEquals("491701234567", PhoneNormalizer.normalize("+49 170 1234567"))
        // Too few digits yield null, so such a string never matches.
        assertNull("too short for a number", PhoneNormalizer.normalize("112 12"))
    }
}
