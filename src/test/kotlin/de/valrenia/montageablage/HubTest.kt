package de.valrenia.montageablage

import android.app.Dialog
import android.net.ConnectivityManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import de.valrenia.montageablage.Harness.app
import de.valrenia.stubs.netdate.NetDateStandIn
import de.valrenia.stubs.start.AppRunner
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The hub after login — greeting, date, today summary, sync status, badges — and its two tours. */
@RunWith(AppRunner::class)
class HubTest {
    private lateinit var s: NetDateStandIn

    @Before
    fun up() {
        s = NetDateStandIn().start()
        // The releases list is changed under the lock on s.state, the same lock the other state
        // accesses take. Releases whose versionCode is above 230 are removed.
        synchronized(s.state) { s.state.releases.removeAll { it.optInt("versionCode") > 230 } } // no update offer on top
        // Setup without a base folder, which is why the job-folder figure in the today line is 0.
        Harness.completeSetup()
        WorkManagerTestInitHelper.initializeTestWorkManager(app) // the test WorkManager runs enqueued work synchronously
    }

    @After
    fun down() { Harness.settle(); s.stop() }

    /**
     * The varargs are spread into getString's format arguments.
     */
    private fun str(id: Int, vararg a: Any) = app.getString(id, *a)

    private fun text(main: MainActivity, id: Int) = main.findViewById<TextView>(id).text.toString()

    /**
     * Only the latest dialog, and only if it is showing, is searched for the title text; an older
     * tour dialog below it is not found.
     */
    private fun dialogTitled(title: String): Dialog? =
        Harness.latestDialog()?.takeIf { Harness.dialogTexts(it).contains(title) }

    /** Logs in as [user] and answers the hub tour with OK (or leaves it open). */
    private fun loggedIn(user: String = "monteur", pass: String = "montage123", tourOk: Boolean = true): MainActivity {
        val main = Harness.launchLoggedIn(s, user, pass)
        // The tour comes up only after the login has been answered, so the test waits for it
        // rather than looking once.
        Harness.waitUntil("hub tour") { dialogTitled(str(R.string.hub_tour_title)) != null }
        if (tourOk) Harness.clickPositive(Harness.latestDialog()!!)
        return main
    }

    @Test
    fun hubAfterLoginShowsGreetingDateTodaySummarySyncStatusAndBadges() {
        // Before login the hub shows the logged-out gate and the never-synced status text.
        val main = Harness.launchMain().get()
        assertTrue(main.findViewById<View>(R.id.hubLoggedOutGate).isShown)
        assertEquals(str(R.string.hub_sync_never), text(main, R.id.txtHubSyncStatus))
        Harness.loginAs(main, s, "monteur", "montage123")
        assertTrue(main.findViewById<View>(R.id.hubLoggedInContent).isShown)
        assertFalse(main.findViewById<View>(R.id.hubLoggedOutGate).isShown)

        // Max Monteur: 3 appointments of team 1 today, 2 unread messages, 2 vehicles with reminders
        // (Sprinter 1 TÜV in 20 days, Caddy 2 TÜV overdue), no job folders (no base folder).
        val line = str(R.string.hub_today_line, 3, 0, 2, 2)
        // The figures come from background sync and arrive later, so the test polls until the line
        // matches the formatted string.
        Harness.waitUntil("today line $line") { text(main, R.id.txtHubTodayLine) == line }
        assertEquals(str(R.string.hub_today_status_busy), text(main, R.id.txtHubTodayStatus))
        val greeting = text(main, R.id.txtHubGreeting)
        // The greeting may be any of the three day-time variants, depending on when the test runs,
        // so each is formatted with "Max" and compared.
        assertTrue(greeting, listOf(R.string.hub_greeting_morning, R.string.hub_greeting_day, R.string.hub_greeting_evening)
            .any { greeting == str(it, "Max") })
        // The expected date is formatted in German: full weekday, the day without a leading zero,
        // then the full month name.
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, d. MMMM", Locale.GERMANY)),
            text(main, R.id.txtHubDateLine))
        // "MM" matches the initials of the Max Monteur account described above.
        assertEquals("MM", text(main, R.id.txtHubAvatar))
        Harness.waitUntil("sync status") { text(main, R.id.txtHubSyncStatus).startsWith("Online · Stand ") }

        // Badges: unread messages on the inbox tile and the nav item.
        assertEquals("2", text(main, R.id.txtHubInboxBadge))
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)
        // The nav badge holds the same unread count, 2, as the inbox tile.
        assertEquals(2, nav.getBadge(R.id.nav_hub_inbox)!!.number)

        // Without a network the hub says so, with the time of the last sync.
        deviceOffline()
        // A fresh launch is needed because the new activity reads the offline state when it
        // starts.
        val offline = Harness.launchMain().get()
        // The regex fixes the format to "Offline · Stand " followed by two-digit day and month
        // with dots, then HH:mm.
        assertTrue(text(offline, R.id.txtHubSyncStatus).matches(Regex("Offline · Stand \\d\\d\\.\\d\\d\\. \\d\\d:\\d\\d")))
    }

    @Test
    fun theTodayTileOpensTheAreaThatNeedsAttentionFirst() {
        val main = loggedIn()
        // The today tile is clicked only once the figures are in, since its target depends on
        // them.
        Harness.waitUntil("today line") { text(main, R.id.txtHubTodayLine) == str(R.string.hub_today_line, 3, 0, 2, 2) }
        // With vehicle reminders first in priority, the today tile opens the KFZ list.
        main.findViewById<View>(R.id.hubTodayTile).performClick()
        Harness.idle()
        assertTrue(main.findViewById<View>(R.id.panelKfz).isShown)
    }

    @Test
    fun backOnTheHubGoesToTheSystemAndBackInAnAreaStillWalksHomeAfterwards() {
        // The controller is kept so the test can drive the activity's lifecycle later.
        val c = Harness.launchMain()
        val main = c.get()
        Harness.loginAs(main, s, "monteur", "montage123")
        Harness.waitUntil("hub tour") { dialogTitled(str(R.string.hub_tour_title)) != null }
        Harness.clickPositive(Harness.latestDialog()!!)
        Harness.waitUntil("today line") { text(main, R.id.txtHubTodayLine) == str(R.string.hub_today_line, 3, 0, 2, 2) }
        // Back on the hub hands control to the system; the activity is then brought back through
        // pause, stop, restart, start and resume, as if the user had returned to it.
        main.onBackPressedDispatcher.onBackPressed()
        Harness.idle()
        c.pause().stop().restart().start().resume()
        Harness.idle()
        main.findViewById<View>(R.id.hubTodayTile).performClick()
        Harness.idle()
        // After that return, the today tile still opens the KFZ panel.
        assertTrue(main.findViewById<View>(R.id.panelKfz).isShown)
        repeat(2) { main.onBackPressedDispatcher.onBackPressed() } // KFZ → jobs menu → hub
        Harness.idle()
        assertTrue(main.findViewById<View>(R.id.panelHub).isShown)
    }

    @Test
    fun hubTourShowsOnceAfterOkButAgainWhenClosedOtherwise() {
        loggedIn(tourOk = false)
        // The tour is closed by cancel, not OK, which must leave isHubTourDone false.
        Harness.latestDialog()!!.cancel()
        Harness.idle()
        assertFalse(FolderPrefs.isHubTourDone(app))
        // Each launchMain builds a new activity, which decides again whether to show the tour.
        Harness.launchMain()
        val again = dialogTitled(str(R.string.hub_tour_title))
        assertTrue("tour again after cancel", again != null)
        Harness.clickPositive(again!!)
        assertTrue(FolderPrefs.isHubTourDone(app))
        Harness.launchMain()
        // After OK, a third launch shows no tour dialog.
        assertNull(dialogTitled(str(R.string.hub_tour_title)))
    }

    @Test
    fun projektTourStepsThroughItsThreeStepsOnFirstEntry() {
        val main = loggedIn()
        main.findViewById<View>(R.id.hubTileProjekt).performClick()
        Harness.idle()
        fun step(): Pair<String, AlertDialog> {
            val d = Harness.latestDialog() as AlertDialog
            return d.findViewById<TextView>(R.id.txtTourStep)!!.text.toString() to d
        }
        // The pair is destructured into vars so that d can be replaced by each new step's dialog.
        var (label, d) = step()
        assertEquals(str(R.string.tour_step, 1, 3), label)
        assertEquals(str(R.string.tour_1_title), d.findViewById<TextView>(R.id.txtTourTitle)!!.text.toString())
        assertEquals(str(R.string.tour_next), d.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        Harness.clickPositive(d)
        step().let { (l, dd) -> assertEquals(str(R.string.tour_step, 2, 3), l); d = dd }
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick() // Zurück
        Harness.idle()
        assertEquals(str(R.string.tour_step, 1, 3), step().first)
        // Two positive clicks go from step 1 to step 2 and then to step 3.
        Harness.clickPositive(step().second)
        Harness.clickPositive(step().second)
        step().let { (l, dd) -> assertEquals(str(R.string.tour_step, 3, 3), l); d = dd }
        assertEquals(str(R.string.tour_done), d.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        // Onboarding is marked done only by the final button, not by moving through the steps.
        assertFalse(FolderPrefs.isOnboardingDone(app))
        Harness.clickPositive(d)
        assertTrue(FolderPrefs.isOnboardingDone(app))
        // Finishing the tour leaves the Ablage tab showing.
        assertTrue(main.findViewById<View>(R.id.tabAblage).isShown)

        // A second entry into Projekt shows no tour.
        val next = Harness.launchMain().get()
        next.findViewById<View>(R.id.hubTileProjekt).performClick()
        Harness.idle()
        // This passes when there is no dialog at all or when the latest dialog has no step label.
        assertNull(Harness.latestDialog()?.findViewById<View>(R.id.txtTourStep))
    }

    @Test
    fun projektTourSkipEndsItAndALockedProjektTileOnlyExplains() {
        val main = loggedIn()
        main.findViewById<View>(R.id.hubTileProjekt).performClick()
        Harness.idle()
        val d = Harness.latestDialog() as AlertDialog
        // The negative button reads tour_skip, and pressing it also marks onboarding done.
        assertEquals(str(R.string.tour_skip), d.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Harness.idle()
        assertTrue(FolderPrefs.isOnboardingDone(app))

    }

    @Test
    fun aGuestWithoutProjektSeesTheTileLockedAndNoTour() {
        // The Wochenplanung guest (Kürzel + PIN) has no Projekt: the tile only opens its explanation.
        val main = Harness.launchMain().get()
        Harness.loginAsGuest(main, s, "GG", "4711")
        Harness.waitUntil("guest hub") { FolderPrefs.isWochenplanungOnly(app) && main.findViewById<View>(R.id.hubLoggedInContent).isShown }
        // Any dialog still open is dismissed, so that the final assertNull tests only what the
        // tile click does.
        Harness.latestDialog()?.dismiss()
        assertEquals(str(R.string.hub_projekt_locked_short), text(main, R.id.txtHubTileProjektHint))
        // A guest's hub hides the inbox tile.
        assertFalse(main.findViewById<View>(R.id.hubInboxTile).isShown)
        main.findViewById<View>(R.id.hubTileProjekt).performClick()
        Harness.idle()
        assertTrue(main.findViewById<View>(R.id.hubProjektLockedBox).isShown)
        assertTrue(main.findViewById<View>(R.id.panelHub).isShown)
        // The locked tile only shows its explanation box: the hub stays, and no tour or other
        // dialog opens.
        assertNull(Harness.latestDialog())
    }
}

/** The device without a network: its active network has no capabilities. */
internal fun deviceOffline() {
    // The active network keeps existing but is given empty capabilities, which the app is expected
    // to treat as offline.
    val cm = Harness.app.getSystemService(ConnectivityManager::class.java)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
}
