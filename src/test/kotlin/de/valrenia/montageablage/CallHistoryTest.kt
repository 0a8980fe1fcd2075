package de.valrenia.montageablage

import android.Manifest
import android.content.pm.PackageManager
import android.provider.CallLog
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import de.valrenia.montageablage.Harness.app
import de.valrenia.montageablage.Harness.latestDialog
import de.valrenia.montageablage.Harness.waitUntil
import de.valrenia.stubs.device.FakeCallLogProvider
import de.valrenia.stubs.device.FolderDocumentsProvider
import de.valrenia.stubs.netdate.NetDateStandIn
import de.valrenia.stubs.start.AppRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The call history tab mirrors the phone's call log, with the job of each known number. */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy Path.op hangs on the login dialog's toggle buttons
class CallHistoryTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var s: NetDateStandIn

    @Before fun up() {
        s = NetDateStandIn().start()
        WorkManagerTestInitHelper.initializeTestWorkManager(app) // the test WorkManager runs enqueued work synchronously
        PhoneIndex.invalidate(app) // a fresh process: no index held in memory
        // Cleared alongside the index, so no call rows from an earlier test carry into this one.
        CallHistoryStore.clearCache()
    }

    @After fun down() { Harness.settle(); s.stop() }

    /**
     * Plays the system dialog: it checks that the last request asked for READ_CALL_LOG alone,
     * grants it on the shadow app only when result is GRANTED (so later permission checks agree),
     * delivers the result and idles the main looper so the tab redraws.
     */
    private fun answer(a: MainActivity, result: Int) {
        val req = shadowOf(a).lastRequestedPermission!!
        assertEquals(Manifest.permission.READ_CALL_LOG, req.requestedPermissions.single())
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(result))
        Harness.idle()
    }

    /**
     * Creates a new holder and binds position i directly, so any row can be read without the
     * RecyclerView laying it out; returns direction, primary and secondary text in that order.
     */
    private fun row(list: RecyclerView, i: Int): List<String> {
        val ad = list.adapter as CallHistoryAdapter
        val vh = ad.createViewHolder(list, 0)
        ad.bindViewHolder(vh, i)
        return listOf(vh.txtDir, vh.txtPrimary, vh.txtSecondary).map { it.text.toString() }
    }

    @Test
    fun callLogTabAsksForAccessThenListsCallsWithTheirJob() {
        val dir = File(tmp.root, "Montage").apply { mkdirs() }
        Harness.completeSetup(FolderDocumentsProvider.install(app, dir))
        val log = FakeCallLogProvider.install(app)
        val now = System.currentTimeMillis()
        // Newest first: the missed call (one minute ago) becomes row 0 and this incoming call
        // (3,600,000 ms, one hour ago, 95 s long) row 1.
        log.add("+49 170 1234567", CallLog.Calls.INCOMING_TYPE, now - 3_600_000, 95)
        log.add("+49 89 7654321", CallLog.Calls.MISSED_TYPE, now - 60_000, 0)

        // Logged in, today's jobs filed into folders (their meta carries the customers' phones).
        val a = Harness.launchLoggedIn(s, "monteur", "montage123")
        (latestDialog() as? AlertDialog)?.let { Harness.clickPositive(it) } // hub tour
        // The incoming number is only known once this folder and its meta exist, so the list is
        // checked after it appears.
        waitUntil("today's folders") { dir.walkTopDown().any { it.isDirectory && it.name.endsWith("Ahornweg 3") } }
        a.findViewById<View>(R.id.hubTileProjekt).performClick()
        Harness.idle()
        (latestDialog() as? AlertDialog)?.getButton(AlertDialog.BUTTON_NEGATIVE)?.performClick() // Projekt tour
        a.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_caller
        Harness.idle()
        // Tab 1 is the call log; selecting it without access fires the permission request that
        // answer then consumes.
        a.findViewById<TabLayout>(R.id.tabCaller).getTabAt(1)!!.select()
        Harness.idle()

        // No access: the grant box shows, also after the user said no.
        val box = a.findViewById<View>(R.id.callLogNeedPermission)
        val status = a.findViewById<TextView>(R.id.txtCallLogStatus)
        val first = shadowOf(a).lastRequestedPermission
        answer(a, PackageManager.PERMISSION_DENIED)
        assertTrue(box.isShown)
        assertEquals(a.getString(R.string.call_log_need_permission), status.text.toString())
        val list = a.findViewById<RecyclerView>(R.id.listCallHistory)
        // The list stays hidden while access is denied.
        assertEquals(View.GONE, list.visibility)

        a.findViewById<View>(R.id.btnCallLogGrant).performClick()
        Harness.idle()
        assertNotSame(first, shadowOf(a).lastRequestedPermission)
        answer(a, PackageManager.PERMISSION_GRANTED)
        // The status line carries the call count, 2 here.
        waitUntil("call list") { status.text.toString() == a.getString(R.string.call_log_status_ok, 2) }
        assertEquals(View.GONE, box.visibility)
        assertTrue(list.isShown)
        // An unknown number shows only its direction and the number, with an empty secondary line.
        assertEquals(listOf("Verpasst", "+49 89 7654321", ""), row(list, 0))
        val known = row(list, 1)
        assertEquals(known.toString(), "Eingehend", known[0])
        // The known row's primary text combines project, anschluss and street from the folder
        // meta.
        assertTrue(known.toString(), known[1].contains("FTTH Nordstadt") && known[1].contains("NS-12") && known[1].contains("Ahornweg 3"))
        // The secondary line ends with the number and the duration in seconds.
        assertTrue(known.toString(), known[2].endsWith("+49 170 1234567 · 95s"))

        // A known row opens its job folder.
        val ad = list.adapter as CallHistoryAdapter
        val vh = ad.createViewHolder(list, 0)
        // Binds the known row (position 1) so its click listener is set before the click.
        ad.bindViewHolder(vh, 1)
        vh.itemView.performClick()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(FolderBrowseActivity::class.java.name, open?.component?.className)
        // The folder URI is encoded, so the space in "Ahornweg 3" appears as %20.
        assertTrue(open.getStringExtra(FolderBrowseActivity.EXTRA_URI)!!.contains("Ahornweg%203"))

        // A call that ends later shows after a refresh.
        log.add("+49 30 5550999", CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis(), 12)
        a.findViewById<View>(R.id.btnCallLogRefresh).performClick()
        // The outgoing call is the newest, so it moves to row 0.
        waitUntil("three calls") { status.text.toString() == a.getString(R.string.call_log_status_ok, 3) }
        assertEquals("Ausgehend", row(list, 0)[0])

        // A call that began before that sync is logged when it ends, after it: the next (incremental) sync takes it.
        log.add("+49 40 5550111", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 600_000, 590)
        a.findViewById<TabLayout>(R.id.tabCaller).getTabAt(0)!!.select()
        Harness.idle()
        a.findViewById<TabLayout>(R.id.tabCaller).getTabAt(1)!!.select()
        // Leaving the tab and coming back starts another sync; this call began 600,000 ms ago and
        // lasted 590 s, so it ended just now and is counted as the fourth.
        waitUntil("four calls") { status.text.toString() == a.getString(R.string.call_log_status_ok, 4) }
    }
}
