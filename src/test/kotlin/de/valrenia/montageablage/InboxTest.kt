package de.valrenia.montageablage

import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import de.valrenia.montageablage.Harness.find
import de.valrenia.montageablage.Harness.waitUntil
import de.valrenia.stubs.netdate.NetDateStandIn
import de.valrenia.stubs.start.AppRunner
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The inbox — list, filters, read/unread, mark all, km answer, open the vehicle. */
@RunWith(AppRunner::class)
class InboxTest {
    private val s = NetDateStandIn().start()

    @Before
    fun workManager() = WorkManagerTestInitHelper.initializeTestWorkManager(Harness.app) // the test WorkManager runs enqueued work synchronously

    @After
    fun stop() { Harness.settle(); s.stop() }

    /**
     * count is the row number to wait for; 0 skips the wait, for a list that is expected to stay
     * empty.
     */
    private fun openInbox(count: Int = 3): MainActivity {
        // Setup without a base folder, the "continue without" path.
        Harness.completeSetup()
        val a = Harness.launchLoggedIn(s, "monteur", "montage123")
        (Harness.latestDialog() as? AlertDialog)?.let { Harness.clickPositive(it) } // hub tour
        a.findViewById<View>(R.id.hubTileJnwt).performClick()
        a.findViewById<View>(R.id.jnwtTileInbox).performClick()
        // The list fills only after the background load, so the test polls the adapter count.
        if (count > 0) waitUntil("messages") { list(a).adapter.count == count }
        return a
    }

    private fun list(a: MainActivity) = a.findViewById<ListView>(R.id.listInbox)

    /**
     * Each row is built fresh through getView with no recycled view, so every position can be read
     * even if it is off screen; only visible TextViews are kept.
     */
    private fun rows(a: MainActivity): List<List<String>> {
        val l = list(a)
        return (0 until l.adapter.count).map { i ->
            find(l.adapter.getView(i, null, l), TextView::class.java).filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
        }
    }

    private fun titles(a: MainActivity): List<String> {
        val l = list(a)
        // Titles are read from txtInboxTitle in each freshly built row, in adapter order.
        return (0 until l.adapter.count).map { l.adapter.getView(it, null, l).findViewById<TextView>(R.id.txtInboxTitle).text.toString() }
    }

    /** Taps the row showing [title]; returns the message dialog. */
    private fun tap(a: MainActivity, title: String): AlertDialog {
        val l = list(a)
        // indexOf gives -1 for a missing title, and the assert below reports the titles that are
        // present.
        val pos = titles(a).indexOf(title)
        assertTrue("no row $title in ${titles(a)}", pos >= 0)
        // performItemClick calls the list's item listener with the row view, position and item id,
        // as a real tap would.
        l.performItemClick(l.adapter.getView(pos, null, l), pos, l.adapter.getItemId(pos))
        Harness.idle()
        return Harness.latestDialog() as AlertDialog
    }

    /**
     * The !! makes a missing message fail the test at once.
     */
    private fun message(id: Int) = synchronized(s.state) { s.state.message(id)!! }

    /**
     * A message counts as read only when read_at is present, not null and not blank.
     */
    private fun read(id: Int) = !message(id).isNull("read_at") && message(id).optString("read_at").isNotBlank()

    @Test
    fun filtersOpenMarksReadAndUnreadAndOpensTheVehicle() {
        val a = openInbox()
        assertEquals(setOf("Kilometerstand melden", "TÜV bald fällig", "Neue Arbeitskleidung"), titles(a).toSet())
        // The TÜV row shows the date-type label among its visible texts.
        assertTrue(rows(a).first { "TÜV bald fällig" in it }.contains(a.getString(R.string.inbox_type_date)))

        a.findViewById<View>(R.id.chipInboxUnread).performClick()
        // Unread drops "Neue Arbeitskleidung", which starts read; only messages 1 and 2 remain.
        assertEquals(setOf("Kilometerstand melden", "TÜV bald fällig"), titles(a).toSet())
        a.findViewById<View>(R.id.chipInboxKfz).performClick()
        // The Kfz chip selects the same two messages, the km and TÜV ones.
        assertEquals(setOf("Kilometerstand melden", "TÜV bald fällig"), titles(a).toSet())
        a.findViewById<View>(R.id.chipInboxAll).performClick()
        assertEquals(3, titles(a).size)

        // Opening an unread message marks it read on the server and shows the vehicle data.
        val d = tap(a, "TÜV bald fällig")
        val shown = Harness.dialogTexts(d).joinToString("\n")
        assertTrue(shown, shown.contains("Sprinter 1 · VR-NT 101") && shown.contains("TÜV: "))
        // Message 2 is the TÜV reminder, whose read_at the server sets in the background.
        waitUntil("read on server") { read(2) }

        // A read message can be marked unread again.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        val d3 = tap(a, "Neue Arbeitskleidung")
        // The neutral button of a read message offers mark-unread; message 3 is read to begin
        // with.
        assertEquals(a.getString(R.string.inbox_mark_unread), d3.getButton(AlertDialog.BUTTON_NEUTRAL).text.toString())
        d3.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitUntil("unread on server") { !read(3) }
        // The unread chip is clicked again on each poll, so every round filters the reloaded data
        // until message 3 shows up.
        waitUntil("list reloaded") { a.findViewById<View>(R.id.chipInboxUnread).performClick(); titles(a).contains("Neue Arbeitskleidung") }
        a.findViewById<View>(R.id.chipInboxAll).performClick()

        // "Open vehicle" switches to the vehicles and opens the vehicle's detail.
        val d2 = tap(a, "TÜV bald fällig")
        // For a vehicle message the positive button is labelled open-vehicle.
        assertEquals(a.getString(R.string.inbox_open_vehicle_web), d2.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        d2.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("vehicle detail") {
            // The check passes once the latest dialog is the vehicle detail for "Sprinter 1".
            Harness.latestDialog()?.window?.decorView?.findViewById<TextView>(R.id.txtKfzDetailName)?.text?.toString() == "Sprinter 1"
        }
        assertTrue(a.findViewById<View>(R.id.panelKfz).isShown)
    }

    @Test
    fun kmAnswerReachesTheVehicleAndBadInputIsRefused() {
        val a = openInbox()
        // The km form is found as a new dialog after the message's positive button; its field is
        // picked by hint, not by position.
        fun answer(km: String) {
            val d = tap(a, "Kilometerstand melden")
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Harness.idle()
            val form = Harness.latestDialog() as AlertDialog
            val fields = find(form.window!!.decorView, EditText::class.java)
            fields.first { it.hint == a.getString(R.string.inbox_km_hint) }.setText(km)
            Harness.clickPositive(form)
        }
        answer("")
        // An empty entry is refused in the app, with the invalid toast.
        assertEquals(a.getString(R.string.inbox_km_invalid), Harness.latestToast())

        answer("1000")
        // 1000 is below the stored 148500, so the server refuses it and the odometer keeps its
        // value.
        waitUntil("server refusal") { Harness.latestToast()?.startsWith("Kilometerstand kleiner") == true }
        assertEquals(148500, synchronized(s.state) { s.state.vehicle(1)!!.optInt("odometer_km") })

        // 149100 is above 148500, so it is saved, and message 1 gets answered_at.
        answer("149100")
        waitUntil("saved") { Harness.latestToast() == a.getString(R.string.inbox_km_saved) }
        assertEquals(149100, synchronized(s.state) { s.state.vehicle(1)!!.optInt("odometer_km") })
        assertFalse(message(1).isNull("answered_at"))
        // The row then shows the answered label among its texts.
        waitUntil("answered row") { rows(a).first { "Kilometerstand melden" in it }.any { it.contains(a.getString(R.string.inbox_answered)) } }
    }

    @Test
    fun markAllReadClearsUnread() {
        val a = openInbox()
        a.findViewById<View>(R.id.btnInboxMarkAllRead).performClick()
        // Only messages 1 and 2 are checked, since message 3 was read from the start.
        waitUntil("all read on server") { read(1) && read(2) }
        a.findViewById<View>(R.id.chipInboxUnread).performClick()
        // The chip is clicked again on each poll so the unread list is rebuilt from fresh data
        // until it is empty.
        waitUntil("empty unread list") { a.findViewById<View>(R.id.chipInboxUnread).performClick(); titles(a).isEmpty() }
        assertEquals(a.getString(R.string.inbox_empty), a.findViewById<TextView>(R.id.txtInboxEmpty).text.toString())
        assertTrue(a.findViewById<View>(R.id.txtInboxEmpty).isShown)
    }

    @Test
    fun loadErrorIsShown() {
        // The next 50 calls to /messages fail with 500 and this text, so that any retries in the
        // app also fail.
        s.state.failNext("/messages", 500, "Postfach gestört", times = 50)
        // count 0 because the list is expected to stay empty.
        val a = openInbox(count = 0)
        waitUntil("error toast") { Harness.latestToast() == "Postfach gestört" }
        assertEquals(0, list(a).adapter.count)
    }
}
