/*
 * Drives the stocktaking screens end to end through Robolectric against a NetDate server that up()
 * starts and down() stops for each test. Each test signs in through Harness and reaches the
 * inventory hub by tapping the hub tile and then the inventory tile. One test takes an office
 * user's session from creation through ticking, Excel export, a refused duplicate, reload,
 * completion and deletion. The other checks that a fitter account is shut out of both stocktaking
 * and the wizard. Assertions check the screen (ViewFlipper page, list rows, toasts, started
 * intents) as well as the server's state, which is always read under its own lock.
 */
package de.valrenia.montageablage

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.testing.WorkManagerTestInitHelper
import de.valrenia.stubs.netdate.NetDateStandIn
import de.valrenia.stubs.start.AppRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Stocktaking: start a session, tick items, export the Excel protocol, mark done, delete; rights. */
@RunWith(AppRunner::class)
class InventurTest {
    /**
     * lateinit because each test creates a fresh server in up(), and down() stops it again.
     */
    private lateinit var server: NetDateStandIn

    @Before fun up() {
        WorkManagerTestInitHelper.initializeTestWorkManager(Harness.app) // the test WorkManager runs enqueued work synchronously
        shadowOf(Harness.app).grantPermissions("android.permission.POST_NOTIFICATIONS") // notifications allowed on this phone
        // The returned instance is kept, because launchLoggedIn and every state read below need
        // it.
        server = NetDateStandIn().start()
    }
    /**
     * Harness.settle() runs while the server is still up; it is stopped only afterwards.
     */
    @After fun down() { Harness.settle(); server.stop() }

    /**
     * Idles after the two taps so the hub has finished setting tile visibility before callers
     * inspect it, as the fitter test does.
     */
    private fun inventarHub(user: String, password: String): MainActivity {
        Harness.completeSetup()
        val main = Harness.launchLoggedIn(server, user, password)
        main.findViewById<View>(R.id.hubTileJnwt).performClick()
        main.findViewById<View>(R.id.jnwtTileInventar).performClick()
        Harness.idle()
        return main
    }

    /**
     * The tests treat child 0 as the session list and child 2 as the open session's lines.
     */
    private fun page(a: Activity) = a.findViewById<ViewFlipper>(R.id.flipInventur).displayedChild

    /** Lays the screen out at phone size so the lists make their rows, as on a device. */
    private fun rows(a: Activity, listId: Int): List<View> {
        // A ListView creates its child views only during a layout pass, so without measure and
        // layout at 1080×2280 childCount would stay 0.
        val root = a.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 2280)
        val list = a.findViewById<ListView>(listId)
        // Returns only the rows that layout created, which here covers all three lines and both
        // sessions.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The user's pull-down on the list: the spinner shows and the refresh listener the screen set runs. */
    private fun pull(swipe: SwipeRefreshLayout) {
        swipe.isRefreshing = true
        // Reads the listener the screen registered from a private field, so the test can call it
        // directly. isRefreshing is set first, so the screen is the one that must switch the
        // spinner off again.
        val f = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (f.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * Returns null once the session is gone from the server, which the delete step asserts.
     */
    private fun session(id: Int) = synchronized(server.state) { server.state.inventurSession(id) }

    @Test
    fun stocktakingOfAnEmployeeFromStartToExportDoneAndDelete() {
        val main = inventarHub("buero", "buero123")
        main.findViewById<View>(R.id.invHubTileInventur).performClick()
        // The hub tile starts a separate activity; its intent is captured here and built with
        // Robolectric, because nothing launches it automatically.
        val intent = shadowOf(main).nextStartedActivity
        val a = Robolectric.buildActivity(InventoryInventurActivity::class.java, intent).setup().get()
        val sessions = a.findViewById<ListView>(R.id.listInventurSessions)
        // Exactly one session exists before the test creates its own.
        Harness.waitUntil("session list") { sessions.adapter?.count == 1 }

        a.findViewById<View>(R.id.btnInventurNew).performClick()
        val grid = a.findViewById<GridView>(R.id.gridInventurHolders)
        Harness.waitUntil("holders") { (grid.adapter?.count ?: 0) > 0 }
        // The position of "Max Monteur" is kept and reused for the duplicate attempt, which
        // assumes the holder order does not change between loads.
        val max = (0 until grid.adapter.count).first { (grid.adapter.getItem(it) as NetDateApiClient.InventurHolderOption).name == "Max Monteur" }
        grid.performItemClick(null, max, 0)
        Harness.waitUntil("detail") { page(a) == 2 }
        assertEquals(a.getString(R.string.inventur_created), Harness.latestToast())
        // single() fails if more than one open session exists, so this also proves no extra
        // session was created.
        val id = synchronized(server.state) { server.state.inventurSessions.single { it.status == "open" }.id }
        assertEquals(3, session(id)!!.lines.size)

        // tick the device and its accessory, note on the missing one
        val lineRows = rows(a, R.id.listInventurLines)
        assertEquals(3, lineRows.size)
        lineRows[0].findViewById<CheckBox>(R.id.chkInventurVorhanden).performClick()
        lineRows[1].findViewById<CheckBox>(R.id.chkInventurVorhanden).performClick()
        // The note has surrounding spaces on purpose; the check after export expects them trimmed.
        lineRows[2].findViewById<EditText>(R.id.edtInventurNote).setText("  in Reparatur ")

        // Excel protocol: lines saved first, then shared through the FileProvider
        a.findViewById<View>(R.id.btnInventurExcel).performClick()
        Harness.waitUntil("excel") { Harness.latestToast() == a.getString(R.string.inventur_excel_ok) }
        val lines = session(id)!!.lines
        // Expected ticks: rows 0 and 1 were clicked and row 2 only got a note, so the saved flags
        // read true, true, false.
        assertEquals(listOf(true, true, false), lines.map { it.vorhanden })
        assertEquals("in Reparatur", lines[2].note)
        // The share comes wrapped in a chooser, so the ACTION_SEND intent is unpacked from
        // EXTRA_INTENT.
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("de.valrenia.montageablage.fileprovider", uri.authority)
        assertTrue(uri.lastPathSegment!!.endsWith(".xlsx"))
        // Reading through the content resolver proves the FileProvider serves the file. An .xlsx
        // is a ZIP container, so its first two bytes are "PK".
        val xlsx = a.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertEquals("PK", String(xlsx, 0, 2))
        // The read grant must be set, or the app receiving the share could not open the URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // a second open session for the same holder is refused with the server's message
        a.onBackPressedDispatcher.onBackPressed()
        // Back from the detail returns to page 0 instead of finishing the activity.
        assertEquals(0, page(a))
        a.findViewById<View>(R.id.btnInventurNew).performClick()
        Harness.waitUntil("holders again") { (grid.adapter?.count ?: 0) > 0 }
        grid.performItemClick(null, max, 0)
        Harness.waitUntil("refusal") { Harness.latestToast()?.contains("bereits eine offene Inventur") == true }
        a.onBackPressedDispatcher.onBackPressed()
        pull(a.findViewById(R.id.swipeInventur))
        // The count goes from 1 to 2 only after the pull, because the new session shows up only
        // when the list reloads.
        Harness.waitUntil("sessions reloaded") { sessions.adapter.count == 2 }
        // two of the three lines are there; the one with the note is missing
        assertEquals("2/3 ${a.getString(R.string.inventur_vorhanden)}",
            rows(a, R.id.listInventurSessions)[0].findViewById<TextView>(R.id.txtInventurSessionProgress).text.toString())
        // Row 0 is the new session, the one whose progress was just checked as 2 of 3.
        sessions.performItemClick(null, 0, 0)
        Harness.waitUntil("reopened") { page(a) == 2 }

        a.findViewById<View>(R.id.btnInventurDone).performClick()
        Harness.waitUntil("done") { Harness.latestToast() == a.getString(R.string.inventur_marked_done) }
        assertEquals("done", session(id)!!.status)

        a.findViewById<View>(R.id.btnInventurDelete).performClick()
        // Delete asks for confirmation first; only the positive button removes the session.
        Harness.clickPositive(Harness.latestDialog() as AlertDialog)
        Harness.waitUntil("deleted") { Harness.latestToast() == a.getString(R.string.inventur_deleted) }
        assertNull(session(id))
        assertEquals(0, page(a))

        // Signed out meanwhile: a pull asks for the login and its spinner stops.
        FolderPrefs.clearApiAuth(a)
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipeInventur)
        pull(swipe)
        assertEquals(a.getString(R.string.appt_need_login), Harness.latestToast())
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun fitterGetsNeitherStocktakingNorTheWizard() {
        val main = inventarHub("monteur", "montage123")
        // The assign tile is INVISIBLE, not GONE: it keeps its place and still takes clicks, so
        // tapping it shows the no-rights toast.
        assertEquals(View.GONE, main.findViewById<View>(R.id.invHubTileInventur).visibility)
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.invHubTileAssign).visibility)
        main.findViewById<View>(R.id.invHubTileAssign).performClick()
        assertEquals(main.getString(R.string.inventar_wizard_no_rights), Harness.latestToast())
        assertNull(shadowOf(main).nextStartedActivity)
        // Each activity is also started directly from its own intent. Each must finish at once
        // with the same toast, so rights are enforced beyond the hub as well.
        for (intent in listOf(InventoryInventurActivity.intent(main), InventoryWizardActivity.intent(main, "INV-2024-0001"))) {
            val a = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            assertTrue(a.isFinishing)
            assertEquals(main.getString(R.string.inventar_wizard_no_rights), Harness.latestToast())
        }
        // No /inventory/inventur request reached the server, so both screens refused the fitter
        // before calling it.
        assertFalse(synchronized(server.state) { server.state.requests.any { it.route.startsWith("/inventory/inventur") } })
    }
}
