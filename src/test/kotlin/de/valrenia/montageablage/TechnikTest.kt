/*
 * Checks the "Meine Technik" equipment list against a NetDateStandIn whose seed data the
 * assertions depend on. The server starts when JUnit builds the test instance, which happens anew
 * for each test. After Harness.settle it is stopped. openTechnik logs in, dismisses the hub tour,
 * waits for the inventory role and taps through the tiles to the panel. Rows are read by asking
 * the adapter for fresh views. Chips filter the same list. txtTechnikEmpty shows either the empty
 * text or the server's error message.
 */
package de.valrenia.montageablage

import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import de.valrenia.montageablage.Harness.waitUntil
import de.valrenia.stubs.netdate.NetDateStandIn
import de.valrenia.stubs.start.AppRunner
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** My equipment (Technik) — list, category chips, detail. */
@RunWith(AppRunner::class)
class TechnikTest {
    private val s = NetDateStandIn().start()

    @Before
    fun workManager() = WorkManagerTestInitHelper.initializeTestWorkManager(Harness.app) // the test WorkManager runs enqueued work synchronously

    @After
    fun stop() { Harness.settle(); s.stop() }

    /** Hub → JNWT → Inventar → "Meine Technik" (fitters pass the inventory list's button). */
    private fun openTechnik(user: String, pw: String): MainActivity {
        Harness.completeSetup()
        val a = Harness.launchLoggedIn(s, user, pw)
        (Harness.latestDialog() as? AlertDialog)?.let { Harness.clickPositive(it) } // hub tour
        // The wait holds until the profile answer has set an inventory role, before any tile is
        // tapped.
        waitUntil("profile") { FolderPrefs.inventoryRole(a) != "none" }
        a.findViewById<View>(R.id.hubTileJnwt).performClick()
        a.findViewById<View>(R.id.jnwtTileInventar).performClick()
        a.findViewById<View>(R.id.invHubTileMine).performClick()
        if (!a.findViewById<View>(R.id.panelTechnik).isShown) a.findViewById<View>(R.id.btnInventarMeineTechnik).performClick()
        Harness.idle()
        assertTrue(a.findViewById<View>(R.id.panelTechnik).isShown)
        return a
    }

    private fun list(a: MainActivity) = a.findViewById<ListView>(R.id.listTechnik)

    private fun names(a: MainActivity) = list(a).let { l ->
        (0 until l.adapter.count).map { l.adapter.getView(it, null, l).findViewById<TextView>(R.id.txtTechnikName).text.toString() }
    }

    private fun chip(a: MainActivity, id: Int): Set<String> {
        a.findViewById<View>(id).performClick()
        return names(a).toSet()
    }

    /**
     * A hidden label yields "", so a test can tell a hidden label from a shown one.
     */
    private fun empty(a: MainActivity) = a.findViewById<TextView>(R.id.txtTechnikEmpty).let { if (it.isShown) it.text.toString() else "" }

    @Test
    fun myEquipmentListChipsAndDetail() {
        val a = openTechnik("monteur", "montage123")
        // The list loads later, so the test waits for all three items before comparing names.
        waitUntil("equipment") { list(a).adapter.count == 3 }
        assertEquals(setOf("Spleißgerät 90S", "Powermeter", "OTDR Messgerät"), names(a).toSet())

        assertEquals(setOf("Spleißgerät 90S"), chip(a, R.id.chipTechnikSplice))
        assertEquals(setOf("Powermeter", "OTDR Messgerät"), chip(a, R.id.chipTechnikMeasure))
        // No item falls in this category, so the list is empty and the empty text becomes visible.
        assertEquals(emptySet<String>(), chip(a, R.id.chipTechnikBlow))
        assertEquals(a.getString(R.string.technik_empty), empty(a))
        assertEquals(3, chip(a, R.id.chipTechnikAll).size)

        val l = list(a)
        val pos = names(a).indexOf("Spleißgerät 90S")
        val row = l.adapter.getView(pos, null, l)
        assertEquals("Inv.-Nr. INV-2024-0001", row.findViewById<TextView>(R.id.txtTechnikInventory).text.toString())
        // A click on the row opens the detail dialog, which is read from the latest dialog's
        // views.
        l.performItemClick(row, pos, l.adapter.getItemId(pos))
        Harness.idle()
        val d = Harness.latestDialog()!!.window!!.decorView
        assertEquals("Spleißgerät 90S", d.findViewById<TextView>(R.id.txtTechnikDetailName).text.toString())
        assertEquals("S/N: SP90-11873", d.findViewById<TextView>(R.id.txtTechnikDetailSerial).text.toString())
        assertTrue(d.findViewById<TextView>(R.id.txtTechnikDetailCustody).text.contains("Max Monteur"))
        val acc = d.findViewById<TextView>(R.id.txtTechnikDetailAccessories).text.toString()
        assertTrue(acc, acc.contains("Faserschneider (S/N CT-5521 · Inv. INV-2024-0002)"))
        assertEquals("Notizen: Im Transportkoffer", d.findViewById<TextView>(R.id.txtTechnikDetailNotes).text.toString())
    }

    @Test
    fun managerWithoutEquipmentSeesTheEmptyText() {
        // This office account has no equipment, so the list stays empty and shows the empty text.
        val a = openTechnik("buero", "buero123")
        waitUntil("answer") { empty(a) == a.getString(R.string.technik_empty) }
        assertEquals(0, list(a).adapter.count)
    }

    @Test
    fun serverErrorIsShown() {
        // The next five requests to this path fail with 500 and this message, which the empty
        // label then shows word for word.
        s.state.failNext("/wochenplanung/my-equipment", 500, "Datenbank nicht erreichbar", times = 5)
        val a = openTechnik("monteur", "montage123")
        waitUntil("error") { empty(a) == "Datenbank nicht erreichbar" }
    }
}
