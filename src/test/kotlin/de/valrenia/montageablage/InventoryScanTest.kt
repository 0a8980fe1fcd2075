/*
 * Tests the inventory scanner and what follows a scan, as Robolectric tests against a fresh
 * NetDateStandIn server per test. `scanFromList` asserts that the scanner was started for a result
 * and builds that activity from the same intent. `type` enters a number, requires the scanner to
 * finish, and relays its result to the main screen by hand. A known number opens the item's
 * detail; an unknown one leads office users to a quick-create dialog and fitters to a not-found
 * message. A cancelled scan sends no request. Launcher shortcuts are read from the app's shortcut
 * XML and started on a new main screen.
 */
package de.valrenia.montageablage

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.testing.WorkManagerTestInitHelper
import de.valrenia.stubs.netdate.NetDateStandIn
import de.valrenia.stubs.start.AppRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.xmlpull.v1.XmlPullParser

/** The scanner (a typed number where no camera frame exists), number lookup, not found, quick create, shortcuts. */
@RunWith(AppRunner::class)
class InventoryScanTest {
    private lateinit var server: NetDateStandIn

    @Before fun up() {
        WorkManagerTestInitHelper.initializeTestWorkManager(Harness.app) // the test WorkManager runs enqueued work synchronously
        shadowOf(Harness.app).grantPermissions("android.permission.POST_NOTIFICATIONS") // notifications allowed on this phone
        server = NetDateStandIn().start()
    }
    @After fun down() { Harness.settle(); server.stop() }

    private fun loggedIn(user: String, password: String): MainActivity {
        // Setup has to be completed before `launchLoggedIn` logs in.
        Harness.completeSetup()
        val main = Harness.launchLoggedIn(server, user, password)
        return main
    }

    /** Opens the inventory list and taps its scan button; returns the scanner started for a result. */
    private fun scanFromList(main: MainActivity): Pair<ShadowActivity.IntentForResult, InventoryBarcodeScanActivity> {
        main.findViewById<View>(R.id.hubTileJnwt).performClick()
        main.findViewById<View>(R.id.jnwtTileInventar).performClick()
        main.findViewById<View>(R.id.invHubTileScan).performClick()
        Harness.idle()
        // Robolectric records the start for result without running it, so the test checks the
        // target class and creates the scanner from the same intent.
        val req = shadowOf(main).nextStartedActivityForResult
        assertEquals(InventoryBarcodeScanActivity::class.java.name, req.intent.component!!.className)
        return req to Robolectric.buildActivity(InventoryBarcodeScanActivity::class.java, req.intent).setup().get()
    }

    private fun type(main: MainActivity, req: ShadowActivity.IntentForResult, scan: Activity, number: String) {
        scan.findViewById<EditText>(R.id.edtInventoryScanNumber).setText(number)
        scan.findViewById<View>(R.id.btnInventoryScanManual).performClick()
        // Entering a number and pressing the manual button must close the scanner at once.
        assertTrue(scan.isFinishing)
        // The scanner's result code and data are delivered to the main screen the way the system
        // would.
        shadowOf(main).receiveResult(req.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        Harness.idle()
    }

    @Test
    fun typedNumberOpensTheItemAndAnUnknownOneIsQuickCreated() {
        val main = loggedIn("buero", "buero123")
        // Declared with `var`, so the second scan below can reuse both names.
        var (req, scan) = scanFromList(main)
        // The spaces and lower case still find "INV-2025-0003", so the lookup trims the input and
        // ignores case.
        type(main, req, scan, " inv-2025-0003 ")
        Harness.waitUntil("detail") { Harness.latestDialog()?.findViewById<TextView>(R.id.txtTechnikDetailName) != null }
        assertEquals("Kabelsuchgerät", Harness.latestDialog()!!.findViewById<TextView>(R.id.txtTechnikDetailName).text.toString())
        // The detail is opened over the inventory panel, which is now shown.
        assertTrue(main.findViewById<View>(R.id.panelInventar).isShown)
        Harness.latestDialog()!!.dismiss()

        scanFromList(main).let { req = it.first; scan = it.second }
        type(main, req, scan, "INV-2030-0042")
        // The quick-create dialog is told apart from the detail by lacking the detail's name view.
        Harness.waitUntil("quick create") { Harness.latestDialog()?.findViewById<TextView>(R.id.txtTechnikDetailName) == null && Harness.latestDialog() != null }
        val create = Harness.latestDialog() as AlertDialog
        assertTrue(Harness.dialogTexts(create).contains(main.getString(R.string.inventar_quick_create_msg, "INV-2030-0042")))
        val name = Harness.find(create.window!!.decorView, EditText::class.java).single()
        // The name field is prefilled with a default name built from the scanned number.
        assertEquals(main.getString(R.string.inventar_quick_name_default, "INV-2030-0042"), name.text.toString())
        name.setText("Glasfaser-Reinigungsset")
        Harness.clickPositive(create)
        Harness.waitUntil("created") { Harness.latestDialog()?.findViewById<TextView>(R.id.txtTechnikDetailName) != null }
        // `single` also proves that exactly one item with this number was created.
        val e = synchronized(server.state) { server.state.equipment.single { it.data.optString("inventory_number") == "INV-2030-0042" } }
        assertEquals("Glasfaser-Reinigungsset", e.data.getString("name"))
        // A newly created item starts in storage.
        assertEquals("storage", e.holderType)
        assertEquals("Glasfaser-Reinigungsset", Harness.latestDialog()!!.findViewById<TextView>(R.id.txtTechnikDetailName).text.toString())
    }

    @Test
    fun fitterGetsNotFoundAndTheScannerWantsANumber() {
        val main = loggedIn("monteur", "montage123")
        val (req, scan) = scanFromList(main)
        // With no number entered, the scanner stays open and marks the field with the hint as its
        // error.
        scan.findViewById<View>(R.id.btnInventoryScanManual).performClick()
        assertFalse(scan.isFinishing)
        assertEquals(main.getString(R.string.inventar_number_hint), scan.findViewById<EditText>(R.id.edtInventoryScanNumber).error)
        type(main, req, scan, "INV-2030-0042")
        Harness.waitUntil("not found") { Harness.latestToast() == main.getString(R.string.inventar_not_found) }
        // For a fitter the unknown number gives only a message; no item is created on the server.
        assertTrue(synchronized(server.state) { server.state.equipment.none { it.data.optString("inventory_number") == "INV-2030-0042" } })

        val (req2, scan2) = scanFromList(main)
        scan2.findViewById<View>(R.id.btnInventoryScanCancel).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan2).resultCode)
        // The request count is taken before the cancelled result is relayed.
        val before = synchronized(server.state) { server.state.requests.size }
        shadowOf(main).receiveResult(req2.intent, shadowOf(scan2).resultCode, shadowOf(scan2).resultIntent)
        Harness.idle()
        // An unchanged count shows that a cancelled scan sends no request to the server.
        assertEquals(before, synchronized(server.state) { server.state.requests.size })
    }

    /** The intent of a launcher shortcut as res/xml/shortcuts.xml declares it; the launcher finds its activity. */
    private fun shortcut(id: String): Intent {
        // The android namespace, needed to read the `android:` attributes of the shortcut XML.
        val ns = "http://schemas.android.com/apk/res/android"
        val xml = Harness.app.resources.getXml(R.xml.shortcuts)
        // Remembers the id of the most recent `shortcut` tag, so each following `intent` tag
        // belongs to that shortcut.
        var current: String? = null
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.eventType != XmlPullParser.START_TAG) continue
            if (xml.name == "shortcut") current = xml.getAttributeValue(ns, "shortcutId")
            // The first `intent` tag under the wanted shortcut builds the intent from its action,
            // package and class.
            if (xml.name == "intent" && current == id) {
                val intent = Intent(xml.getAttributeValue(ns, "action"))
                    .setClassName(xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass"))
                // Fails unless the package manager resolves the intent, i.e. the target activity
                // is declared.
                assertNotNull(intent.component.toString(), Harness.app.packageManager.resolveActivity(intent, 0))
                return intent
            }
        }
        // Reached only when the XML holds no shortcut with that id.
        error("no shortcut $id")
    }

    @Test
    fun launcherShortcutsOpenTheScannerAndTheSearch() {
        loggedIn("buero", "buero123")
        // The scan shortcut opens the inventory panel and starts the scanner for a result straight
        // away.
        val a = Harness.launchMain(shortcut("inventory_scan")).get()
        assertTrue(a.findViewById<View>(R.id.panelInventar).isShown)
        assertEquals(InventoryBarcodeScanActivity::class.java.name, shadowOf(a).nextStartedActivityForResult.intent.component!!.className)

        val b = Harness.launchMain(shortcut("inventory_search")).get()
        assertTrue(b.findViewById<View>(R.id.panelInventar).isShown)
        // The search shortcut instead gives focus to the search field and starts nothing.
        assertTrue(b.findViewById<View>(R.id.edtInventarSearch).hasFocus())
        assertNull(shadowOf(b).nextStartedActivityForResult)
        // the same intent delivered again does not run the shortcut twice
        assertEquals(Intent.ACTION_MAIN, b.intent.action)
    }
}
