/*
 * Exercises the Termine panel of MainActivity against a NetDateStandIn server: list tabs,
 * appointment menus, filters, countdown hints, the month calendar, empty and offline states,
 * office mode and the guest view. Tests first edit the server's appointment, absence or holiday
 * lists while holding the state's lock. They then log in through openTermine, which keeps closing
 * tours and reselecting the Termine item until the panel shows. The helpers read list rows as
 * joined cell texts, pick tabs by their label and call spinner and list listeners directly, as a
 * user's choice would. Most expected texts come from string resources, so they follow the app's
 * wording.
 */
package de.valrenia.montageablage

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import de.valrenia.montageablage.Harness.waitUntil
import de.valrenia.stubs.netdate.NetDateStandIn
import de.valrenia.stubs.start.AppRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The Termine screen — today with its countdown, future, past on demand, filters, calendar, the appointment menus, empty state, guest tab. */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppointmentsTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val s = NetDateStandIn().start()

    @After
    fun stop() { Harness.settle(); s.stop() }

    /** Texts of all rows of the appointments list, joined per row. */
    private fun rows(a: MainActivity): List<String> {
        val l = a.findViewById<ListView>(R.id.listAppointments)
        // Each row becomes one string with its cells joined by " | ", so a contains check matches
        // any cell; an empty adapter gives an empty list.
        return (0 until l.adapter.count).map { Ablage.rowTexts(l, it).joinToString(" | ") }
    }

    /**
     * Uses the newest dialog's negative button, or dismisses the dialog if it has none; nothing
     * happens when the latest dialog is not an AlertDialog.
     */
    private fun dismissTour() {
        (Harness.latestDialog() as? AlertDialog)?.let { it.getButton(AlertDialog.BUTTON_NEGATIVE)?.performClick() ?: it.dismiss() }
        Harness.idle()
    }

    /** Login as [user], then Termine in the bottom navigation of the hub. */
    private fun openTermine(user: String, pass: String): MainActivity {
        val a = Harness.launchLoggedIn(s, user, pass)
        val panel = a.findViewById<View>(R.id.panelAppointments)
        // The condition both acts and tests. While the panel is hidden, each poll closes a tour
        // and selects Termine again, so a tour that opens late is handled on a later poll.
        waitUntil("Termine shown") {
            // Tours open after the login's background work: close them and tap Termine again.
            if (!panel.isShown) {
                dismissTour()
                a.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_hub_termine
                Harness.idle()
            }
            panel.isShown
        }
        // One more close, for a tour that opened just as the panel became visible.
        dismissTour()
        return a
    }

    private fun tab(a: MainActivity, label: Int) {
        val tabs = a.findViewById<TabLayout>(R.id.tabAppointments)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == a.getString(label) }.select()
        Harness.idle()
    }

    private fun longPress(a: MainActivity, text: String) {
        val l = a.findViewById<ListView>(R.id.listAppointments)
        // indexOfFirst gives -1 when no row matches, and the assertion then fails with all rows in
        // its message.
        val i = rows(a).indexOfFirst { it.contains(text) }
        assertTrue("no row $text in ${rows(a)}", i >= 0)
        // The long-click listener is called directly with a null view, using the row index as both
        // position and id.
        l.onItemLongClickListener.onItemLongClick(l, null, i, i.toLong())
        Harness.idle()
    }

    /** Picks the entry labelled [label] in the filter spinner [id], as the user's choice. */
    private fun filter(a: MainActivity, id: Int, label: String) {
        val sp = a.findViewById<android.widget.Spinner>(id)
        // Matches on the item's toString containing "label=" and the label, e.g. "label=Team Ost",
        // so it relies on how the spinner items render themselves.
        val i = (0 until sp.adapter.count).first { sp.adapter.getItem(it).toString().contains("label=$label") }
        sp.setSelection(i)
        // The listener is also called by hand, so the filter is applied without waiting for the
        // spinner to report the selection.
        sp.onItemSelectedListener!!.onItemSelected(sp, null, i, i.toLong())
        Harness.idle()
    }

    private fun pick(label: String) {
        // The menu (a company-event notice from a background refresh may show above it).
        val d = org.robolectric.shadows.ShadowDialog.getShownDialogs()
            .last { it.isShowing && (it as? AlertDialog)?.listView != null } as AlertDialog
        // Only the last dialog that is showing and has a list view counts, so a notice shown on
        // top of the menu is skipped.
        val items = d.listView
        // The item text has to equal the label exactly; performItemClick runs the dialog's item
        // handler as a tap would.
        val i = (0 until items.adapter.count).first { items.adapter.getItem(it).toString() == label }
        items.performItemClick(items.adapter.getView(i, null, items), i, i.toLong())
        Harness.idle()
    }

    @Test
    fun todayFuturePastAndTheAppointmentMenus() {
        val dir = Ablage.setUp(tmp.root)
        val a = openTermine("monteur", "montage123")
        waitUntil("today's appointments") { rows(a).any { it.contains("Ahornweg 3") } }
        var r = rows(a)
        // Today's list has to hold both of today's addresses and neither Eichenallee, which the
        // future tab shows, nor Gartenstraße, which the past tab shows.
        assertTrue(r.toString(), r.any { it.contains("Birkenstraße 14a") })
        assertTrue(r.toString(), r.none { it.contains("Eichenallee") || it.contains("Gartenstraße") })

        // Long press: navigation to the appointment's coordinates.
        longPress(a, "Ahornweg 3")
        pick(a.getString(R.string.appt_menu_navigate))
        // nextStartedActivity returns the latest intent the activity started; the navigation entry
        // has to produce ACTION_VIEW with a google.navigation:q= URI.
        val nav = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, nav.action)
        assertTrue(nav.data.toString(), nav.data.toString().startsWith("google.navigation:q=52.5201,"))

        // Future: tomorrow and later only.
        tab(a, R.string.nav_appt_future)
        r = rows(a)
        assertTrue(r.toString(), r.any { it.contains("Eichenallee 22") } && r.any { it.contains("Fichtenweg 9") })
        assertTrue(r.toString(), r.none { it.contains("Ahornweg 3") })

        // Past: loaded from the server when the tab opens; a past appointment gets its Doku folder.
        tab(a, R.string.nav_appt_past)
        waitUntil("past loaded") { rows(a).any { it.contains("Gartenstraße 5") } }
        // The request log has to show a /my-appointments call with a from parameter, made when the
        // past tab opened; it is read under the state lock.
        synchronized(s.state) { assertTrue(s.state.requests.any { it.route.startsWith("/my-appointments") && it.query.orEmpty().contains("from") }) }
        val l = a.findViewById<ListView>(R.id.listAppointments)
        val i = rows(a).indexOfFirst { it.contains("Gartenstraße 5") }
        // A short tap on a past row also opens a menu that offers folder creation.
        l.performItemClick(null, i, i.toLong())
        Harness.idle()
        pick(a.getString(R.string.appt_menu_create_folder))
        waitUntil("folder created") { dir.walkTopDown().any { it.isDirectory && it.name.endsWith("Gartenstraße 5") } }
        // The folder has to sit under a day folder named with the date three days before today, in
        // yyMMdd form.
        val day = java.time.LocalDate.now().minusDays(3).format(java.time.format.DateTimeFormatter.ofPattern("yyMMdd"))
        val folder = dir.walkTopDown().first { it.isDirectory && it.name.endsWith("Gartenstraße 5") }
        assertTrue(folder.path, folder.parentFile!!.name.contains(day))
    }

    @Test
    fun extraDataOnTapAndTheProjectFilter() {
        Harness.completeSetup()
        val a = openTermine("monteur", "montage123")
        waitUntil("today's appointments") { rows(a).any { it.contains("Ahornweg 3") } }
        val l = a.findViewById<ListView>(R.id.listAppointments)
        val i = rows(a).indexOfFirst { it.contains("Ahornweg 3") }
        l.performItemClick(null, i, i.toLong())
        // Tapping a today row opens a dialog; it has to list both the field name and its value.
        waitUntil("extra data") { Harness.latestDialog() != null }
        val texts = Harness.dialogTexts(Harness.latestDialog()!!)
        assertTrue(texts.toString(), texts.containsAll(listOf("Kundennummer", "K-88121")))
        Harness.latestDialog()!!.dismiss()

        // Past appointments of two projects; the filter keeps "FTTH Nordstadt" only.
        tab(a, R.string.nav_appt_past)
        waitUntil("past loaded") { rows(a).any { it.contains("Gartenstraße 5") } && rows(a).any { it.contains("Hafenweg 11") } }
        // After filtering to FTTH Nordstadt, only that project's past row may remain.
        filter(a, R.id.spinnerApptFilterProject, "FTTH Nordstadt")
        assertTrue(rows(a).toString(), rows(a).any { it.contains("Gartenstraße 5") } && rows(a).none { it.contains("Hafenweg 11") })
    }

    @Test
    fun newCompanyEventsAreAnnouncedOnce() {
        Harness.completeSetup()
        val a = openTermine("monteur", "montage123")
        val title = a.getString(R.string.company_event_new_title)
        // Collects every shown dialog whose texts include the notice title, including dismissed
        // ones, because ShadowDialog keeps all dialogs ever shown.
        fun notices() = org.robolectric.shadows.ShadowDialog.getShownDialogs().filter { Harness.dialogTexts(it).contains(title) }
        fun refresh() {
            // Taken before the click, so the wait ends only on a toast raised by this refresh.
            val shown = org.robolectric.shadows.ShadowToast.shownToastCount()
            a.findViewById<View>(R.id.btnApptRefresh).performClick()
            waitUntil("refreshed") { org.robolectric.shadows.ShadowToast.shownToastCount() > shown }
        }
        refresh()
        waitUntil("notice") { notices().any { it.isShowing } }
        val body = Harness.dialogTexts(notices().last()).joinToString("\n")
        assertTrue(body, body.contains("Sicherheitsunterweisung") && body.contains("Besprechung Team Nord"))
        assertFalse(body, body.contains("Abnahme Ostheim")) // for other users only
        // The opening load and the refresh may both have announced them before the user answered.
        notices().filter { it.isShowing }.forEach { Harness.clickPositive(it as AlertDialog) }

        // Once confirmed, the next refresh announces nothing again.
        refresh()
        // Only dialogs still showing count, because the notices already confirmed stay in the
        // shadow list.
        assertTrue(notices().none { it.isShowing })
    }

    @Test
    fun todayCountsDownToTheNextAppointmentAndARunningOneWins() {
        val now = java.time.LocalTime.now()
        // Keeps times from wrapping across midnight. At 23:58, +3 minutes gives 00:01, which is
        // earlier than now, so 23:59:59 is used; a negative offset that lands after now becomes
        // 00:00.
        fun at(min: Long) = now.plusMinutes(min).let { t ->
            when {
                min > 0 && t < now -> java.time.LocalTime.of(23, 59, 59)
                min < 0 && t > now -> java.time.LocalTime.MIDNIGHT
                else -> t
            }
        }.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss"))
        // Changes the start and end of the given appointment in place, holding the state lock so
        // the server does not read it halfway through.
        fun times(id: Int, from: Long, to: Long) = synchronized(s.state) {
            s.state.appointments.first { it.optInt("id") == id }.put("uhrzeit_start", at(from)).put("uhrzeit_ende", at(to))
        }
        // 101 starts in 3 minutes and 102 in two hours, so the countdown is expected on the
        // Ahornweg 3 row and not on Birkenstraße 14a.
        times(101, 3, 60)
        times(102, 120, 180)
        Harness.completeSetup()
        val a = openTermine("monteur", "montage123")
        fun row(text: String) = rows(a).first { it.contains(text) }
        // Accepts 2 or 3 minutes, because time passes between setting the start and drawing the
        // row.
        waitUntil("countdown, rows ${rows(a)}") { rows(a).any { it.contains("Ahornweg 3") && Regex("in [23] Min\\.").containsMatchIn(it) } }
        assertFalse(row("Birkenstraße 14a"), row("Birkenstraße 14a").contains(" Min."))

        // An appointment that is running now takes the hint from the one that starts next.
        times(102, -10, 20)
        a.findViewById<View>(R.id.btnApptRefresh).performClick()
        waitUntil("running, rows ${rows(a)}") { row("Birkenstraße 14a").contains(a.getString(R.string.appt_countdown_running)) }
        assertFalse(row("Ahornweg 3"), row("Ahornweg 3").contains(" Min."))
    }

    @Test
    fun teamFilterAndTheCalendarsDayColours() {
        Harness.completeSetup()
        val a = openTermine("buero", "buero123")
        tab(a, R.string.nav_appt_today)
        waitUntil("all teams today") { rows(a).any { it.contains("Ahornweg 3") } && rows(a).any { it.contains("Am Markt 7") } }
        filter(a, R.id.spinnerApptFilterTeam, "Team Ost")
        assertTrue(rows(a).toString(), rows(a).any { it.contains("Am Markt 7") } && rows(a).none { it.contains("Ahornweg 3") })
        filter(a, R.id.spinnerApptFilterTeam, a.getString(R.string.appt_filter_all_teams))

        // Today is filled with its most frequent project colour and dotted with both projects';
        // a day without appointments takes the colour of its company event or holiday.
        tab(a, R.string.nav_appt_calendar)
        // The month the calendar shows, starting at the current one; cell pages forward only as
        // far as the target day needs.
        var shown = java.time.YearMonth.now()
        fun cell(daysAhead: Long): TextView {
            val d = java.time.LocalDate.now().plusDays(daysAhead)
            while (shown != java.time.YearMonth.from(d)) {
                a.findViewById<View>(R.id.btnApptMonthNext).performClick()
                shown = shown.plusMonths(1)
            }
            val grid = a.findViewById<android.widget.GridLayout>(R.id.gridApptMonthDays)
            // Leading empty cells on a Monday-based week. For a month starting on Wednesday (value
            // 3) lead is 2, so day 5 is child 2+5-1 = 6.
            val lead = d.withDayOfMonth(1).dayOfWeek.value - 1
            return (grid.getChildAt(lead + d.dayOfMonth - 1) as android.view.ViewGroup).getChildAt(0) as TextView
        }
        // Reads the solid fill of a day cell's GradientDrawable; the cast fails if the background
        // is another kind of drawable.
        fun fill(v: TextView) = (v.background as android.graphics.drawable.GradientDrawable).color!!.defaultColor
        val today = cell(0)
        // The expected fill for today, written as ARGB and converted to a signed int for the
        // comparison.
        assertEquals(0xFFE53935.toInt(), fill(today))
        val dots = (today.parent as android.view.ViewGroup).getChildAt(1) as android.view.ViewGroup
        // Two dots, one for each of the projects with appointments today.
        assertEquals(2, dots.childCount)
        assertEquals(a.getColor(R.color.nd_company), fill(cell(2)))
        // In the server data the day nine days ahead is a holiday, filled with nd_photo; tapping
        // its cell has to list the holiday by name.
        val holiday = cell(9)
        assertEquals(a.getColor(R.color.nd_photo), fill(holiday))
        (holiday.parent as View).performClick()
        Harness.idle()
        assertTrue(rows(a).toString(), rows(a).any { it.contains("Tag der Deutschen Einheit") })
    }

    @Test
    fun noAppointmentsShowsTheEmptyMessage() {
        // Empties appointments, absences, holidays and company events before login, so nothing can
        // fill any tab.
        synchronized(s.state) { listOf(s.state.appointments, s.state.absences, s.state.holidays, s.state.companyEvents).forEach { it.clear() } }
        Harness.completeSetup()
        val a = openTermine("monteur", "montage123")
        val empty = a.findViewById<TextView>(R.id.txtApptEmpty)
        waitUntil("empty message, rows ${rows(a)}") { empty.isShown && empty.text.toString() == a.getString(R.string.appt_empty_today) }
        tab(a, R.string.nav_appt_future)
        assertEquals(a.getString(R.string.appt_empty_future), empty.text.toString())

        // Without a network the status line says the list is the stored state.
        deviceOffline()
        // The today tab is selected again after going offline, so the status line is rebuilt; with
        // no appointments it ends in " · 0 Termine".
        tab(a, R.string.nav_appt_today)
        val status = a.findViewById<TextView>(R.id.txtApptStatus).text.toString()
        assertTrue(status, status.startsWith("Offline – Stand ") && status.endsWith(" · 0 Termine"))
    }

    @Test
    fun officeModeShowsTheTeamsWorkingNow() {
        // Team Ost's appointment at Am Markt 7 runs all day; Team Nord's appointments today lie outside this hour.
        val away = if (java.time.LocalTime.now().hour < 12) "22:00:00" to "23:00:00" else "01:00:00" to "02:00:00"
        // Moves every team 1 appointment to an hour far from now and makes 104 last the whole day,
        // so 104 is the only appointment running now.
        synchronized(s.state) {
            s.state.appointments.filter { it.optInt("team_id") == 1 }.forEach { it.put("uhrzeit_start", away.first).put("uhrzeit_ende", away.second) }
            s.state.appointments.single { it.optInt("id") == 104 }.put("uhrzeit_start", "00:00:00").put("uhrzeit_ende", "23:59:59")
        }
        Harness.completeSetup()
        val a = openTermine("buero", "buero123")
        val tabs = a.findViewById<TabLayout>(R.id.tabAppointments)
        // In office mode the now tab comes first.
        assertEquals(a.getString(R.string.nav_appt_now), tabs.getTabAt(0)!!.text)
        tab(a, R.string.nav_appt_now)
        waitUntil("live teams, rows ${rows(a)}") { rows(a).any { it.contains("Am Markt 7") } }
        assertEquals(rows(a).toString(), 1, rows(a).size)
        assertTrue(rows(a).single().contains(a.getString(R.string.appt_badge_live)))
        // The live rows have to come from a /teams-live request that answered 200.
        synchronized(s.state) { assertTrue(s.state.requests.any { it.route.startsWith("/teams-live") && it.status == 200 }) }
    }

    @Test
    fun pastAppointmentWithoutBaseFolderAsksForIt() {
        Harness.completeSetup()
        val a = openTermine("monteur", "montage123")
        tab(a, R.string.nav_appt_past)
        waitUntil("past loaded") { rows(a).any { it.contains("Gartenstraße 5") } }
        longPress(a, "Gartenstraße 5")
        pick(a.getString(R.string.appt_menu_create_folder))
        // No storage root was set up, so the folder action only shows the toast and no Montage
        // folder appears under tmp.
        assertEquals(a.getString(R.string.appt_folder_need_storage), Harness.latestToast())
        assertFalse(File(tmp.root, "Montage").exists())
    }

    @Test
    fun weekPlanGuestSeesOnlyHisVacation() {
        // Based on the server's today: an absence for employee 4 from 20 to 24 days ahead,
        // labelled Urlaub.
        val d = s.state.today
        synchronized(s.state) { s.state.absences.add(org.json.JSONObject().put("id", 90).put("type", "user").put("employee_id", 4)
            .put("start_date", d.plusDays(20).toString()).put("end_date", d.plusDays(24).toString()).put("label", "Urlaub").put("note", "Gustavs Urlaub")) }
        Harness.completeSetup()
        val a = Harness.launchMain().get()
        Harness.loginAsGuest(a, s, "GG", "4711")
        dismissTour()
        a.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_hub_termine
        Harness.idle()
        val tabs = a.findViewById<TabLayout>(R.id.tabAppointments)
        // A guest gets a single tab, the own vacation tab.
        assertEquals(1, tabs.tabCount)
        assertEquals(a.getString(R.string.nav_appt_my_vacation), tabs.getTabAt(0)!!.text)
        waitUntil("his vacation, rows ${rows(a)}") { rows(a).any { it.contains("Gustavs Urlaub") } }
        // The other absences in the server data must not appear in the guest's list.
        assertTrue(rows(a).toString(), rows(a).none { it.contains("Sommerurlaub") || it.contains("Seminar") })
    }
}
