/*
 * Exercises the vehicle screen against a NetDate server created with each test instance. Tests
 * sign in as the fitter or the office user and open the list through the hub tiles. They read each
 * card's name and warning by inflating adapter views directly, without a layout pass. The helpers
 * chain: openKfz waits for the expected card count, detail taps a card and returns the detail
 * dialog's views, and reportKm opens the km form from the "Sprinter 1" detail. Server values such
 * as the odometer are read from s.state under its lock. The last test makes the reminders route
 * fail, so warnings come from the app's own rules.
 */
package de.valrenia.montageablage

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import de.valrenia.montageablage.Harness.find
import de.valrenia.montageablage.Harness.waitUntil
import de.valrenia.stubs.netdate.NetDateStandIn
import de.valrenia.stubs.start.AppRunner
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Vehicles — list, chips, warnings, detail with plate and TÜV disc, km report, histories, office fleet. */
@RunWith(AppRunner::class)
class KfzTest {
    /**
     * Started when the test instance is built, so each test gets its own server; stop() shuts it
     * down after Harness.settle().
     */
    private val s = NetDateStandIn().start()
    /**
     * The same day-month-year pattern as the warning and TÜV hint texts, so expected strings can
     * be built from LocalDate.now().
     */
    private val de = DateTimeFormatter.ofPattern("dd.MM.yyyy")

    @Before
    fun workManager() = WorkManagerTestInitHelper.initializeTestWorkManager(Harness.app) // the test WorkManager runs enqueued work synchronously

    @After
    fun stop() { Harness.settle(); s.stop() }

    private fun openKfz(user: String, pw: String, count: Int): MainActivity {
        Harness.completeSetup()
        val a = Harness.launchLoggedIn(s, user, pw)
        (Harness.latestDialog() as? AlertDialog)?.let { Harness.clickPositive(it) } // hub tour
        a.findViewById<View>(R.id.hubTileJnwt).performClick()
        a.findViewById<View>(R.id.jnwtTileKfz).performClick()
        // The fitter sees 2 vehicles and the office user 3, so count tells the loaded list apart
        // from an empty or partial one.
        waitUntil("vehicles") { list(a).adapter.count == count }
        return a
    }

    private fun list(a: MainActivity) = a.findViewById<ListView>(R.id.listKfz)

    /**
     * getView with a null convertView inflates a fresh card for any position, with no need for it
     * to be on screen.
     */
    private fun card(a: MainActivity, i: Int): View = list(a).let { it.adapter.getView(i, null, it) }

    private fun names(a: MainActivity) = (0 until list(a).adapter.count).map { card(a, it).findViewById<TextView>(R.id.txtKfzName).text.toString() }

    private fun warning(a: MainActivity, name: String): String {
        val v = card(a, names(a).indexOf(name)).findViewById<TextView>(R.id.txtKfzWarning)
        // A hidden warning yields "", so a card without warnings compares equal to the empty
        // string.
        return if (v.visibility == View.VISIBLE) v.text.toString() else ""
    }

    private fun chip(a: MainActivity, id: Int): List<String> {
        a.findViewById<View>(id).performClick()
        return names(a)
    }

    private fun detail(a: MainActivity, name: String): View {
        val l = list(a)
        // indexOf gives -1 for an unknown name, and the following getView call then fails, which
        // aborts the test.
        val pos = names(a).indexOf(name)
        l.performItemClick(card(a, pos), pos, l.adapter.getItemId(pos))
        Harness.idle()
        return Harness.latestDialog()!!.window!!.decorView
    }

    /**
     * optInt gives 0 if the vehicle has no odometer_km key.
     */
    private fun odometer(id: Int) = synchronized(s.state) { s.state.vehicle(id)!!.optInt("odometer_km") }

    private fun reportKm(a: MainActivity, km: String) {
        detail(a, "Sprinter 1").findViewById<View>(R.id.btnKfzDetailKm).performClick()
        Harness.idle()
        val form = Harness.latestDialog() as AlertDialog
        // The field is picked by its hint, and it must open prefilled with the server's current
        // odometer.
        val field = find(form.window!!.decorView, EditText::class.java).first { it.hint == a.getString(R.string.kfz_km_hint) }
        assertEquals("${odometer(1)}", field.text.toString())
        field.setText(km)
        Harness.clickPositive(form)
    }

    @Test
    fun myVehicleListChipsDetailAndKmReport() {
        val a = openKfz("monteur", "montage123", 2)
        val trailer = "Kabelanhänger · " + a.getString(R.string.kfz_trailer)
        assertEquals(listOf("Sprinter 1", trailer), names(a))
        // Warnings as the server's reminders word them.
        val tuv = LocalDate.now().plusDays(20).format(de)
        assertEquals("TÜV fällig am $tuv · Inspektion in 1500 km", warning(a, "Sprinter 1"))
        assertEquals("", warning(a, trailer))

        assertEquals(listOf("Sprinter 1"), chip(a, R.id.chipKfzVehicles))
        assertEquals(listOf(trailer), chip(a, R.id.chipKfzTrailers))
        assertEquals(listOf("Sprinter 1"), chip(a, R.id.chipKfzWarnings))
        assertEquals(2, chip(a, R.id.chipKfzAll).size)

        val d = detail(a, "Sprinter 1")
        val plate = d.findViewById<FrameLayout>(R.id.kfzDetailPlateSlot).getChildAt(0)
        assertEquals("VR-NT 101", plate.contentDescription)
        assertTrue(d.findViewById<View>(R.id.viewKfzDetailTuvDisc) is TuvInspectionSticker)
        assertEquals("$tuv · in 20 Tagen", d.findViewById<TextView>(R.id.txtKfzDetailTuvHint).text.toString())
        // 148500 km is shown with a German thousands separator.
        assertEquals("148.500 km", d.findViewById<TextView>(R.id.txtKfzDetailKm).text.toString())
        Harness.latestDialog()!!.dismiss()
        // A trailer has no odometer: its site instead, and no km button.
        val t = detail(a, trailer)
        assertEquals("Standort: FTTH Nordstadt", t.findViewById<TextView>(R.id.txtKfzDetailStationed).text.toString())
        assertEquals(View.GONE, t.findViewById<View>(R.id.kfzDetailKmBlock).visibility)
        assertTrue(!t.findViewById<View>(R.id.btnKfzDetailKm).isShown)
        Harness.latestDialog()!!.dismiss()

        // Report mileage: a lower reading is refused by the server, a higher one is stored.
        reportKm(a, "1000")
        waitUntil("refusal") { Harness.latestToast()?.startsWith("Kilometerstand kleiner") == true }
        // An empty reading is rejected at once with a toast, without waiting for the server.
        reportKm(a, "")
        assertEquals(a.getString(R.string.inbox_km_invalid), Harness.latestToast())
        reportKm(a, "149800")
        waitUntil("saved") { Harness.latestToast() == a.getString(R.string.kfz_km_saved) }
        assertEquals(149800, odometer(1))
        // The service is due 1500 km after the old reading; 149800 is 1300 km further on, so after
        // the reload 1500 − 1300 = 200 km remain.
        waitUntil("list reloaded") { warning(a, "Sprinter 1").endsWith("Inspektion in 200 km") }
    }

    @Test
    fun historiesShowChangesEventsAndUsage() {
        val a = openKfz("monteur", "montage123", 2)
        fun history(button: Int): String {
            detail(a, "Sprinter 1").findViewById<View>(button).performClick()
            val loading = a.getString(R.string.kfz_history_loading)
            // The history counts as loaded once the loading text is gone and a ScrollView has
            // appeared in the dialog.
            waitUntil("history") { Harness.latestDialog()?.let { loading !in Harness.dialogTexts(it) && find(it.window!!.decorView, ViewGroup::class.java).any { v -> v is android.widget.ScrollView } } == true }
            return Harness.dialogTexts(Harness.latestDialog()!!).joinToString("\n")
        }
        val changes = history(R.id.btnKfzDetailHistory)
        assertTrue(changes, changes.contains("Kilometerstand 148500 km gemeldet") && changes.contains("Max Monteur"))
        val events = history(R.id.btnKfzDetailEvents)
        assertTrue(events, events.contains("Jahresinspektion") && events.contains("Reifenwechsel"))
        val usage = history(R.id.btnKfzDetailUsage)
        assertTrue(usage, usage.contains("Max Monteur") && usage.contains("Tim Tiefbau"))
    }

    @Test
    fun officeFleetWarnsByLocalRulesWhenRemindersFail() {
        // The next ten reminder requests answer 500, enough that every load during this test
        // fails.
        s.state.failNext("/wochenplanung/vehicle-reminders", 500, "Serverfehler", times = 10)
        val a = openKfz("buero", "buero123", 3)
        assertEquals(setOf("Sprinter 1", "Caddy 2", "Kabelanhänger · " + a.getString(R.string.kfz_trailer)), names(a).toSet())
        // With no server reminders, Caddy 2 shows TÜV overdue and service soon, and Sprinter 1
        // shows TÜV soon and service in 1500 km. Each pair is joined with " · ".
        assertEquals(listOf(a.getString(R.string.kfz_warn_tuv_overdue), a.getString(R.string.kfz_warn_service_soon)).joinToString(" · "),
            warning(a, "Caddy 2"))
        assertEquals(listOf(a.getString(R.string.kfz_warn_tuv_soon), a.getString(R.string.kfz_warn_service_km_soon, 1500)).joinToString(" · "),
            warning(a, "Sprinter 1"))
        // Compared as sets, because the order of the filtered cards is not asserted.
        assertEquals(setOf("Sprinter 1", "Caddy 2"), chip(a, R.id.chipKfzWarnings).toSet())
    }
}
