/*
 * Tests the week plan board through MainActivity: hub tiles open it, and the tests then use week
 * buttons, filter chips, the list/matrix toggle and "jump to me". board() collects the texts of
 * the board container to check who and what is shown. Chosen filter and view modes are checked in
 * FolderPrefs. After each week change, waitBoard() must run before reading, because the board
 * answers asynchronously. today, year and week are fixed once per test instance and serve as the
 * expected current week.
 */
package de.valrenia.montageablage

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import de.valrenia.montageablage.Harness.find
import de.valrenia.montageablage.Harness.texts
import de.valrenia.montageablage.Harness.waitUntil
import de.valrenia.stubs.netdate.NetDateStandIn
import de.valrenia.stubs.start.AppRunner
import java.time.LocalDate
import java.time.temporal.IsoFields
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The week plan board (week navigation, Mine/All/Site, list/matrix, jump to me, "new plan" badge, offline cache). */
@RunWith(AppRunner::class)
class WeekPlanTest {
    private val s = NetDateStandIn().start()
    private val today = LocalDate.now()
    /**
     * The ISO week-based year is used, not the calendar year: a late-December day can fall into
     * week 1 of the next week-based year, and the title shows that year.
     */
    private val year = today.get(IsoFields.WEEK_BASED_YEAR)
    private val week = today.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)

    @Before
    fun workManager() = WorkManagerTestInitHelper.initializeTestWorkManager(Harness.app) // the test WorkManager runs enqueued work synchronously

    @After
    fun stop() { Harness.settle(); s.stop() }

    /**
     * Completes setup before launching, as the app asks for setup first otherwise.
     */
    private fun login(user: String = "monteur", pw: String = "montage123"): MainActivity {
        Harness.completeSetup()
        val a = Harness.launchLoggedIn(s, user, pw)
        (Harness.latestDialog() as? AlertDialog)?.let { Harness.clickPositive(it) } // hub tour
        return a
    }

    /** Hub → JNWT tile → week plan tile, then waits until the board has answered. */
    private fun openBoard(a: MainActivity) {
        a.findViewById<View>(R.id.hubTileJnwt).performClick()
        a.findViewById<View>(R.id.jnwtTileWp).performClick()
        waitBoard(a)
    }

    /**
     * The board counts as answered once its status no longer reads the loading text. Each
     * navigation must be followed by this wait, or the previous week's board is read.
     */
    private fun waitBoard(a: MainActivity) = waitUntil("board") {
        a.findViewById<TextView>(R.id.txtWpStatus).text.toString() != a.getString(R.string.wp_loading)
    }

    private fun board(a: MainActivity) = texts(a.findViewById(R.id.wpBoardContainer))

    @Test
    fun boardNavigatesWeeksFiltersAndSwitchesToMatrix() {
        val a = login()
        openBoard(a)
        assertTrue(a.findViewById<View>(R.id.panelWochenplanung).isShown)
        assertEquals("KW $week / $year", a.findViewById<TextView>(R.id.txtWpWeekTitle).text.toString())
        assertEquals(a.getString(R.string.wp_status_published), a.findViewById<TextView>(R.id.txtWpStatus).text.toString())

        // Mine: only my card, every weekday on NS-12 with Sprinter 1.
        var t = board(a)
        // The default "Mine" filter shows only the logged-in fitter's card, with one line for each
        // of five weekdays.
        assertTrue(t.toString(), t.any { it.startsWith("Max Monteur") })
        assertFalse(t.toString(), t.any { it.startsWith("Sabine Schmidt") })
        assertEquals(t.toString(), 5, t.count { it == "FTTH Nordstadt · NS-12 · Sprinter 1 (VR-NT 101)" })

        // Site: Tim works on my site (NS-12), Sabine on another project.
        a.findViewById<View>(R.id.chipWpSite).performClick()
        t = board(a)
        assertTrue(t.toString(), t.any { it.startsWith("Tim Tiefbau") })
        assertFalse(t.toString(), t.any { it.startsWith("Sabine Schmidt") })
        // The chosen filter persists in FolderPrefs as "site".
        assertEquals("site", FolderPrefs.getWpFilterMode(a))

        a.findViewById<View>(R.id.chipWpAll).performClick()
        t = board(a)
        assertTrue(t.toString(), t.any { it.startsWith("Sabine Schmidt") } && t.any { it.startsWith("Birgit Büro") })

        // Next week is only a draft: a fitter does not see it.
        a.findViewById<View>(R.id.btnWpNext).performClick()
        waitBoard(a)
        // The expected title for next week uses ISO week numbering, which also handles crossing
        // into a new week-based year.
        val next = today.plusWeeks(1)
        assertEquals("KW ${next.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)} / ${next.get(IsoFields.WEEK_BASED_YEAR)}",
            a.findViewById<TextView>(R.id.txtWpWeekTitle).text.toString())
        assertEquals(a.getString(R.string.wp_unpublished), a.findViewById<TextView>(R.id.txtWpStatus).text.toString())
        assertFalse(board(a).any { it.contains("NS-13") })

        // Two weeks back: last week's plan on NS-11.
        a.findViewById<View>(R.id.btnWpPrev).performClick()
        waitBoard(a)
        a.findViewById<View>(R.id.btnWpPrev).performClick()
        waitBoard(a)
        assertTrue(board(a).toString(), board(a).any { it.startsWith("FTTH Nordstadt · NS-11") })
        // "Today" returns to the current week regardless of the offset.
        a.findViewById<View>(R.id.btnWpToday).performClick()
        waitBoard(a)
        assertEquals("KW $week / $year", a.findViewById<TextView>(R.id.txtWpWeekTitle).text.toString())

        // Matrix: short codes per row, my row found for "jump to me", a cell opens the day's details.
        val toggle = a.findViewById<TextView>(R.id.btnWpViewToggle)
        // The toggle is labelled with the mode it switches to, so it reads "matrix" while the list
        // is shown.
        assertEquals(a.getString(R.string.wp_view_matrix), toggle.text.toString())
        toggle.performClick()
        assertEquals("matrix", FolderPrefs.getWpViewMode(a))
        assertEquals(a.getString(R.string.wp_view_list), toggle.text.toString())
        t = board(a)
        // In the matrix, each row shows a short code instead of a full name.
        assertTrue(t.toString(), listOf("BB", "GG", "MM", "SS", "TT").all { it in t })
        val jump = a.findViewById<View>(R.id.btnWpJumpMe)
        assertTrue(jump.isShown && jump.isEnabled)
        jump.performClick()
        Harness.idle()
        // The matrix cell text is the project name with a marker, and tapping it opens that day's
        // details.
        val cell = find(a.findViewById(R.id.wpBoardContainer), TextView::class.java)
            .first { it.text.toString() == "FTTH Nordstadt •" }
        cell.performClick()
        val detail = Harness.dialogTexts(Harness.latestDialog()!!)
        assertTrue(detail.toString(), detail.any { it.contains("Fahrzeug: Sprinter 1 (VR-NT 101)") && it.contains("Notiz: Spleißarbeiten") })
    }

    @Test
    fun guestWithKuerzelAndPinSeesOwnWeek() {
        Harness.completeSetup()
        val a = Harness.launchMain().get()
        // The guest logs in with the short code GG and a PIN, without a user account, and reaches
        // the board straight from the hub tile.
        Harness.loginAsGuest(a, s, "GG", "4711")
        (Harness.latestDialog() as? AlertDialog)?.let { Harness.clickPositive(it) }

        a.findViewById<View>(R.id.hubTileWp).performClick()
        waitBoard(a)
        val t = board(a)
        assertTrue(t.toString(), t.any { it.startsWith("Gustav Gast") })
        assertFalse(t.toString(), t.any { it.startsWith("Max Monteur") })
        // The guest sees only their own card, with three days on OH-03.
        assertEquals(t.toString(), 3, t.count { it == "Glasfaser Ostheim · OH-03 · Caddy 2 (VR-NT 202)" })
    }

    /**
     * Counts the hub's checks for the newest published plan, read under the state's monitor.
     */
    private fun latestPublishedCalls() = synchronized(s.state) { s.state.requests.count { it.route == "/wochenplanung/latest-published" } }

    @Test
    fun newPlanBadgeShowsUntilTheBoardIsOpened() {
        val a = login()
        waitUntil("badge") { a.findViewById<View>(R.id.txtHubWpBanner).isShown }
        openBoard(a)
        assertFalse(a.findViewById<View>(R.id.txtHubWpBanner).isShown)
        // The seen key is written asynchronously after the board loads, so the test waits for it
        // before restarting.
        waitUntil("seen key") { FolderPrefs.getWpSeenPublishedKey(a).isNotBlank() }

        // Back on the hub (app restarted): the plan was seen, so no badge.
        val calls = latestPublishedCalls()
        val b = Harness.launchMain().get()
        waitUntil("check") { latestPublishedCalls() > calls }
        // Idling for a while after the check lets its result reach the hub. Otherwise the badge's
        // absence could be asserted before the check is applied.
        repeat(25) { Harness.idle(); Thread.sleep(20) }
        assertTrue(b.findViewById<View>(R.id.panelHub).isShown)
        assertFalse(b.findViewById<View>(R.id.txtHubWpBanner).isShown)

        // The office publishes next week's plan: the hub shows the badge again.
        val next = today.plusWeeks(1)
        // Publishing next week makes a newer published plan than the stored seen key, so the badge
        // returns.
        s.state.publishWeek(next.get(IsoFields.WEEK_BASED_YEAR), next.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR))
        val c = Harness.launchMain().get()
        waitUntil("new badge") { c.findViewById<View>(R.id.txtHubWpBanner).isShown }
    }

    @Test
    fun cachedWeekIsShownWhenTheServerIsUnreachable() {
        val a = login()
        openBoard(a)
        assertTrue(board(a).any { it.startsWith("Max Monteur") })
        // The server is stopped, so the next board load can only come from the app's cache.
        s.stop()

        val b = Harness.launchMain().get()
        (Harness.latestDialog() as? AlertDialog)?.let { Harness.clickPositive(it) }
        openBoard(b)
        val t = board(b)
        // The cached week is shown with the same five cards and the published status it had when
        // it was fetched.
        assertTrue(t.toString(), t.count { it == "FTTH Nordstadt · NS-12 · Sprinter 1 (VR-NT 101)" } == 5)
        assertEquals(b.getString(R.string.wp_status_published), b.findViewById<TextView>(R.id.txtWpStatus).text.toString())
    }
}
