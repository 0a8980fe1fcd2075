/*
 * Tests the inventory wizard screen, started from the inventory hub's assign tile, against a fresh
 * NetDateStandIn server per test. The wizard's steps are the children of a `ViewFlipper`. The
 * tests wait for child 1, the found item; 2, the list of targets; 3, the create form; and 4, the
 * result. The first test takes one item to an employee, then to a vehicle, then back to storage,
 * checking the server's holder after each move. The second creates an item under a suggested
 * number and adds a photo through the photo screen. The photo comes from a large generated gallery
 * picture that must arrive shrunk to the compressor's limit.
 */
package de.valrenia.montageablage

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.work.testing.WorkManagerTestInitHelper
import de.valrenia.stubs.netdate.NetDateStandIn
import de.valrenia.stubs.start.AppRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.Calendar

/** The inventory wizard: scan or look up, quick create, photo, check out to an employee or a vehicle, return. */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InventoryWizardTest {
    private lateinit var server: NetDateStandIn

    @Before fun up() {
        WorkManagerTestInitHelper.initializeTestWorkManager(Harness.app) // the test WorkManager runs enqueued work synchronously
        shadowOf(Harness.app).grantPermissions("android.permission.POST_NOTIFICATIONS") // notifications allowed on this phone
        server = NetDateStandIn().start()
    }
    @After fun down() { Harness.settle(); server.stop() }

    /** Logs in as the office user and opens the wizard from the inventory hub's "assign" tile. */
    private fun openWizard(): InventoryWizardActivity {
        Harness.completeSetup()
        val main = Harness.launchLoggedIn(server, "buero", "buero123")
        main.findViewById<View>(R.id.hubTileJnwt).performClick()
        main.findViewById<View>(R.id.jnwtTileInventar).performClick()
        main.findViewById<View>(R.id.invHubTileAssign).performClick()
        // The assign tile uses a plain start, not one for a result, so the wizard is built from
        // the recorded intent.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(InventoryWizardActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(InventoryWizardActivity::class.java, intent).setup().get()
    }

    /**
     * Waits on the flipper's child index, the wizard's current step.
     */
    private fun waitStep(w: Activity, step: Int) =
        Harness.waitUntil("wizard step $step") { w.findViewById<ViewFlipper>(R.id.flipInvWizard).displayedChild == step }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); Harness.idle() }

    /**
     * Returns the holder kind and id from the server record, read under the state's lock.
     */
    private fun holder(id: Int) = synchronized(server.state) { server.state.equipmentById(id)!!.let { it.holderType to it.holderId } }

    @Test
    fun scannedItemGoesToAnEmployeeThenAVehicleThenBackToStorage() {
        val w = openWizard()
        // the scanner, with the number typed where no camera frame exists
        click(w, R.id.btnWizardScan)
        // The scanner is started for a result and built by the test, as on the inventory list.
        val scanReq = shadowOf(w).nextStartedActivityForResult
        val scan = Robolectric.buildActivity(InventoryBarcodeScanActivity::class.java, scanReq.intent).setup().get()
        scan.findViewById<EditText>(R.id.edtInventoryScanNumber).setText("INV-2024-0004")
        click(scan, R.id.btnInventoryScanManual)
        assertTrue(scan.isFinishing)
        // Relays the scanner's result to the wizard, which then looks up the number.
        shadowOf(w).receiveResult(scanReq.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        waitStep(w, 1)
        assertEquals("Einblasgerät", text(w, R.id.txtWizardEqName))
        // The meta line begins with the inventory number and the category name.
        assertTrue(text(w, R.id.txtWizardEqMeta).startsWith("INV-2024-0004 · Einblastechnik"))
        // The item is in storage at the start, so the button that sends it there is hidden.
        assertEquals(View.GONE, w.findViewById<View>(R.id.btnWizardToStorage).visibility)

        click(w, R.id.btnWizardToEmployee)
        waitStep(w, 2)
        // "tt" is not part of "Tim Tiefbau" as plain text, yet it leaves exactly that name, so the
        // filter matches on more than a substring.
        w.findViewById<EditText>(R.id.edtWizardTargetFilter).setText("tt")
        val list = w.findViewById<ListView>(R.id.listWizardTargets)
        assertEquals(listOf("Tim Tiefbau"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        list.performItemClick(null, 0, 0)
        // Choosing a target moves straight from step 2 to the result at step 4.
        waitStep(w, 4)
        assertEquals(w.getString(R.string.inventar_assigned_ok, "Tim Tiefbau"), text(w, R.id.txtWizardDone))
        // The server now records employee 5 as the holder of item 3.
        assertEquals("employee" to 5, holder(3))

        // again: typed lookup, now held by Tim, into a vehicle, then back to storage
        click(w, R.id.btnWizardAgain)
        // The lower-case number is still found, as it is in the scanner.
        w.findViewById<EditText>(R.id.edtWizardNumber).setText("inv-2024-0004")
        click(w, R.id.btnWizardLookup)
        waitStep(w, 1)
        assertTrue(text(w, R.id.txtWizardEqCustody).contains("Tim Tiefbau"))
        click(w, R.id.btnWizardToVehicle)
        waitStep(w, 2)
        val vehicles = w.findViewById<ListView>(R.id.listWizardTargets)
        // Targets are plain strings; the test takes the first one containing "Caddy", which the
        // server records as vehicle 2.
        val caddy = (0 until vehicles.adapter.count).first { (vehicles.adapter.getItem(it) as String).contains("Caddy") }
        vehicles.performItemClick(null, caddy, 0)
        waitStep(w, 4)
        assertEquals("vehicle" to 2, holder(3))
        click(w, R.id.btnWizardAgain)
        w.findViewById<EditText>(R.id.edtWizardNumber).setText("INV-2024-0004")
        click(w, R.id.btnWizardLookup)
        waitStep(w, 1)
        // Now that a vehicle holds the item, the storage button is offered and used.
        click(w, R.id.btnWizardToStorage)
        waitStep(w, 4)
        assertEquals(w.getString(R.string.inventar_returned_ok), text(w, R.id.txtWizardDone))
        // Back in storage, the server keeps no holder id.
        assertEquals("storage" to null, holder(3))
    }

    @Test
    fun unknownNumberIsCreatedWithCategoryAndSerialAndGetsAPhoto() {
        val w = openWizard()
        // Looking up with an empty number shows the hint as a toast.
        click(w, R.id.btnWizardLookup)
        assertEquals(w.getString(R.string.inventar_number_hint), Harness.latestToast())

        click(w, R.id.btnWizardSuggest)
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // The suggestion arrives asynchronously, so the test waits until the field is filled.
        Harness.waitUntil("suggested number") { text(w, R.id.edtWizardNumber).isNotEmpty() }
        val number = text(w, R.id.edtWizardNumber)
        // The suggested number has the form "INV-" plus the current year plus a hyphen; the
        // message shows the number on failure.
        assertTrue(number, number.startsWith("INV-$year-"))
        click(w, R.id.btnWizardLookup)
        // The suggested number is unknown, so the lookup opens the create form at step 3.
        waitStep(w, 3)
        assertEquals(w.getString(R.string.inventar_wizard_create_for, number), text(w, R.id.txtWizardCreateNumber))
        w.findViewById<EditText>(R.id.edtWizardName).setText("Laserentfernungsmesser")
        w.findViewById<EditText>(R.id.edtWizardSerial).setText("LM-77")
        val cat = w.findViewById<Spinner>(R.id.spWizardCategory)
        // Spinner entries are compared as category names to find the position of "Messtechnik".
        val messtechnik = (0 until cat.adapter.count).first { cat.adapter.getItem(it) == "Messtechnik" }
        cat.setSelection(messtechnik)
        click(w, R.id.btnWizardSaveCreate)
        // After saving, the wizard shows the new item at step 1.
        waitStep(w, 1)
        assertEquals(w.getString(R.string.inventar_created_ok), Harness.latestToast())
        val created = synchronized(server.state) {
            server.state.equipment.first { it.data.optString("inventory_number") == number }
        }
        assertEquals("Laserentfernungsmesser", created.data.getString("name"))
        assertEquals("LM-77", created.data.getString("serial_number"))
        // The server stores the chosen category as id 2.
        assertEquals(2, created.data.getInt("inventory_category_id"))

        // photo: the built-in camera screen, the picture taken from the gallery, reviewed and used
        click(w, R.id.btnWizardPhoto)
        val photoReq = shadowOf(w).nextStartedActivityForResult
        val photo = Robolectric.buildActivity(InventoryPhotoActivity::class.java, photoReq.intent).setup().get()
        // The photo screen's subtitle names the item the photo is for.
        assertEquals("Laserentfernungsmesser", text(photo, R.id.txtInvPhotoSubtitle))
        click(photo, R.id.btnInvPhotoGallery)
        val pick = shadowOf(photo).nextStartedActivityForResult
        // The gallery button asks the system for content with `ACTION_GET_CONTENT`.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(photo).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(galleryJpeg())))
        Harness.waitUntil("review") { photo.findViewById<View>(R.id.invPhotoReviewBar).visibility == View.VISIBLE }
        click(photo, R.id.btnInvPhotoUse)
        // Using the reviewed picture closes the photo screen with its result.
        assertTrue(photo.isFinishing)
        shadowOf(w).receiveResult(photoReq.intent, shadowOf(photo).resultCode, shadowOf(photo).resultIntent)
        Harness.waitUntil("upload") { Harness.latestToast() == w.getString(R.string.inventar_photo_ok) }
        // `created` is the server's own record, so reading it under the lock sees the `photo_url`
        // the upload set.
        val path = synchronized(server.state) { created.data.optString("photo_url") }
        val stored = synchronized(server.state) { server.state.media[path] }
        assertNotNull(path, stored)
        // The stored picture keeps within `MAX_BYTES`, although the source file is larger.
        assertTrue(stored!!.size <= InventoryPhotoCompressor.MAX_BYTES)
        assertEquals(0xFF.toByte(), stored[0]); assertEquals(0xD8.toByte(), stored[1])
        // Once a photo exists, the button offers to change it.
        assertEquals(w.getString(R.string.inventar_photo_change), text(w, R.id.btnWizardPhoto))
    }

    /** A large gallery picture (more than the 500 KB the compressor allows). */
    private fun galleryJpeg(): File {
        // A fixed seed gives the same picture in every run.
        val rnd = java.util.Random(7)
        // Only pixels whose row and column are both multiples of 4 get a random opaque colour;
        // every other pixel starts at 0. The alpha bit keeps each random pixel from being 0.
        val px = IntArray(3000 * 2000) { i -> if ((i / 3000) % 4 == 0 && i % 4 == 0) rnd.nextInt() or (0xFF shl 24) else 0 }
        // Each remaining pixel copies the top-left pixel of its 4 by 4 block. For example, row 5,
        // column 7 (index 15007) takes index 4 × 3000 + 4 = 12004. Blocks of random colour keep
        // the JPEG large.
        for (i in px.indices) if (px[i] == 0) px[i] = px[(i / 3000 / 4 * 4) * 3000 + i % 3000 / 4 * 4]
        val bmp = Bitmap.createBitmap(px, 3000, 2000, Bitmap.Config.ARGB_8888)
        val f = File(Harness.app.cacheDir, "gallery.jpg")
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // Fails at once if the generated file does not exceed the limit.
        assertTrue(f.length() > InventoryPhotoCompressor.MAX_BYTES)
        return f
    }
}
