/*
 * Drives the home list's pull-to-refresh against a NetDateStandIn server and checks the folders
 * and toasts that follow. Each test builds a storage root in a TemporaryFolder and opens
 * MainActivity on it. It then changes the server's appointment list or makes its routes fail,
 * calls pull and waits for a toast. On success a new job folder must appear next to the existing
 * one under today's day folder. On failure both appointment routes answer 500, and the test
 * expects an error toast and no new folder.
 */
package de.valrenia.montageablage

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import de.valrenia.montageablage.Harness.waitUntil
import de.valrenia.stubs.netdate.NetDateStandIn
import de.valrenia.stubs.start.AppRunner
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Pull to refresh on the home list syncs today's and upcoming appointments into day and job folders. */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppointmentSyncTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * Started in the initializer, and JUnit makes a new test instance for each test method, so
     * every test gets its own server and its own state.
     */
    private val s = NetDateStandIn().start()

    /**
     * Harness.settle runs before s.stop, so whatever it waits for can still reach a running
     * server.
     */
    @After
    fun stop() { Harness.settle(); s.stop() }

    /** The user's pull gesture on the home list: the layout's refresh listener. */
    private fun pull(a: MainActivity) {
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipeHome)
        // SwipeRefreshLayout has no getter for its listener, so the private field mListener is
        // read by reflection; getDeclaredField throws NoSuchFieldException if the library names it
        // differently.
        val f = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        // Set before onRefresh, as a real pull would do it, so the later assertFalse on
        // isRefreshing shows that the app cleared it.
        swipe.isRefreshing = true
        (f.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        Harness.idle()
    }

    /** A new appointment for today, like 102, at [street] [no]. */
    private fun addToday(id: Int, street: String, no: String) = synchronized(s.state) {
        // Copies appointment 102 by parsing its JSON text, so the new entry has every field of 102
        // but shares no object with it; first throws NoSuchElementException if 102 is missing.
        val a = JSONObject(s.state.appointments.first { it.optInt("id") == 102 }.toString())
        // objekt_id is derived from id, e.g. id 120 gives 5120, so each added appointment gets its
        // own object number.
        a.put("id", id).put("objekt_id", 5000 + id).put("strasse", street).put("hausnummer", no)
            .put("address", "$street $no, 12345 Nordstadt").put("titel", "Hausanschluss $street $no")
            .put("uhrzeit_start", "12:00:00").put("uhrzeit_ende", "13:00:00")
        s.state.appointments.add(a)
    }

    @Test
    fun pullToRefreshCreatesTheNewJobFolderUnderTodaysDay() {
        val dir = Ablage.setUp(tmp.root)
        val a = Ablage.open(Harness.launchMain().get(), s, dir)
        // Found by suffix, because a job folder's name has more text before the address; its
        // parent is the day folder the new job has to join.
        val ahorn = dir.walkTopDown().first { it.isDirectory && it.name.endsWith("Ahornweg 3") }
        val dayFolder = ahorn.parentFile!!
        // Checks the premise that the existing job sits under a folder named with today's yymmdd.
        assertTrue(dayFolder.name, dayFolder.name.contains(FolderHelper.todayYymmdd()))
        addToday(120, "Ulmenweg", "8")

        // Taken before the pull, so the wait below ignores toasts already shown while opening.
        val shown = org.robolectric.shadows.ShadowToast.shownToastCount()
        pull(a)
        waitUntil("sync reported") {
            org.robolectric.shadows.ShadowToast.shownToastCount() > shown && Harness.latestToast()!!.endsWith(" Termine aktualisiert.")
        }
        val toast = Harness.latestToast()!!
        // The count is the toast's first word, e.g. "4 Termine aktualisiert." gives 4; that number
        // then has to reproduce the whole string resource.
        val count = toast.substringBefore(' ').toInt()
        assertEquals(a.getString(R.string.appt_refresh_ok, count), toast)
        // Only a lower bound is asserted here, not an exact number.
        assertTrue(toast, count >= 4)
        val ulme = dayFolder.listFiles()!!.filter { it.isDirectory && it.name.endsWith("Ulmenweg 8") }
        // Exactly one match means the folder was created once; if the check fails, the message
        // lists everything in the day folder.
        assertEquals(dayFolder.listFiles()!!.map { it.name }.toString(), 1, ulme.size)
        assertEquals("the existing job folder stays one", 1, dayFolder.listFiles()!!.count { it.name.endsWith("Ahornweg 3") })
        assertFalse(a.findViewById<SwipeRefreshLayout>(R.id.swipeHome).isRefreshing)
        waitUntil("home list shows the new job") {
            Ablage.rowOf(a.findViewById(R.id.listHome), "Ulmenweg 8") >= 0
        }
    }

    @Test
    fun aServerErrorIsReportedAndNoFolderAppears() {
        val dir = Ablage.setUp(tmp.root)
        val a = Ablage.open(Harness.launchMain().get(), s, dir)
        addToday(121, "Kastanienweg", "4")
        // Both appointment routes fail for their next five calls, so the pull cannot load from
        // either of them.
        s.state.failNext("/user/today-appointments", 500, "Datenbank nicht erreichbar", times = 5)
        s.state.failNext("/my-appointments", 500, "Datenbank nicht erreichbar", times = 5)

        pull(a)
        waitUntil("error reported") { Harness.latestToast()?.startsWith("Fehler beim Laden: ") == true }
        assertTrue(Harness.latestToast()!!, Harness.latestToast()!!.contains("Datenbank nicht erreichbar"))
        // The whole tree is walked, so the new job may not appear under any day folder.
        assertFalse(dir.walkTopDown().any { it.name.endsWith("Kastanienweg 4") })
        assertFalse(a.findViewById<SwipeRefreshLayout>(R.id.swipeHome).isRefreshing)
    }
}
