/*
 * Runs Robolectric tests of the inventory list on the main screen against a NetDateStandIn server,
 * which `up` starts fresh for every test and `down` stops after `Harness.settle`. Each test first
 * logs in through `inventoryList`, which walks the hub tiles and waits for a loaded list. It then
 * drives the UI through the helpers, which read the `ListView` adapter, tap filter chips, open the
 * detail dialog and choose entries of follow-up `AlertDialog` lists. Assertions check both what
 * the screen shows and the server's own records. Those records are always read inside
 * `synchronized(server.state)`.
 */
package de.valrenia.montageablage

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import androidx.work.testing.WorkManagerTestInitHelper
import de.valrenia.stubs.netdate.NetDateStandIn
import de.valrenia.stubs.start.AppRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The inventory list (search, category chips, pull to refresh) and the item actions. */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InventoryListTest {
    /**
     * Replaced in every `up`, so each test begins from the server's starting data and no test sees
     * changes made by another.
     */
    private lateinit var server: NetDateStandIn

    @Before fun up() {
        WorkManagerTestInitHelper.initializeTestWorkManager(Harness.app) // the test WorkManager runs enqueued work synchronously
        shadowOf(Harness.app).grantPermissions("android.permission.POST_NOTIFICATIONS") // notifications allowed on this phone
        server = NetDateStandIn().start()
    }
    @After fun down() { Harness.settle(); server.stop() }

    /** Logs in and opens the inventory list from the inventory hub ("browse" for the office, "mine" for fitters). */
    private fun inventoryList(user: String, password: String, tile: Int = R.id.invHubTileBrowse): MainActivity {
        // The setup and login must come before the tile clicks, since the tiles belong to the
        // logged-in main screen.
        Harness.completeSetup()
        val main = Harness.launchLoggedIn(server, user, password)
        main.findViewById<View>(R.id.hubTileJnwt).performClick()
        main.findViewById<View>(R.id.jnwtTileInventar).performClick()
        main.findViewById<View>(tile).performClick()
        // Both conditions are needed: the refresh must have ended and the list must hold entries,
        // so no test reads an adapter that is still loading; an empty inventory would make this
        // wait fail.
        Harness.waitUntil("inventory list") { !main.findViewById<SwipeRefreshLayout>(R.id.swipeInventar).isRefreshing && names(main).isNotEmpty() }
        return main
    }

    private fun list(main: Activity) = main.findViewById<ListView>(R.id.listInventar)

    /**
     * Reads every position of the adapter, so the result reflects the current chip filter and
     * search text; an entry of any other type would throw `ClassCastException`.
     */
    private fun items(main: Activity): List<NetDateApiClient.ApiEquipment> = list(main).adapter.let { a ->
        (0 until a.count).map { a.getItem(it) as NetDateApiClient.ApiEquipment }
    }

    private fun names(main: Activity): List<String> = items(main).map { it.name }

    private fun tapChip(main: Activity, label: String) {
        val g = main.findViewById<ChipGroup>(R.id.chipGroupInventarFilter)
        (0 until g.childCount).map { g.getChildAt(it) as Chip }.first { it.text == label }.performClick()
        Harness.idle()
    }

    private fun openDetail(main: Activity, name: String): Dialog {
        // Clicks by position found through the name; an absent name gives index -1, and the `!!`
        // on the next dialog fails the test if no detail opened.
        list(main).performItemClick(null, names(main).indexOf(name), 0)
        Harness.idle()
        return Harness.latestDialog()!!
    }

    private fun pickItem(label: String, dialog: Dialog? = Harness.latestDialog()) {
        val lv = (dialog as AlertDialog).listView
        // Matches by prefix of each entry's text, so a label such as "Sprinter 1" also finds an
        // entry that carries more text after it; the first match wins.
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString().startsWith(label) }
        lv.performItemClick(null, i, 0)
        Harness.idle()
    }

    private fun more(d: Dialog) { d.findViewById<View>(R.id.btnTechnikQuickMore).performClick(); Harness.idle() }

    /**
     * The `!!` fails the test at once if the server has no item with that id; the tests use ids 2,
     * 3 and 5.
     */
    private fun eq(id: Int) = synchronized(server.state) { server.state.equipmentById(id)!! }

    @Test
    fun searchChipsAndPullToRefresh() {
        val main = inventoryList("buero", "buero123")
        // the whole inventory, the blowing machine in storage too
        assertEquals(listOf("Spleißgerät 90S", "OTDR Messgerät", "Einblasgerät", "Akkuschrauber", "Powermeter", "Kabelsuchgerät").sorted(), names(main).sorted())
        val chips = main.findViewById<ChipGroup>(R.id.chipGroupInventarFilter)
        // Compared in order, so the chip order itself is part of what is tested.
        assertEquals(listOf("Alle", "Spleißgeräte", "Messtechnik", "Einblastechnik", "Werkzeug", "Ohne Kategorie"),
            (0 until chips.childCount).map { (chips.getChildAt(it) as Chip).text.toString() })
        tapChip(main, "Messtechnik")
        assertEquals(setOf("OTDR Messgerät", "Powermeter", "Kabelsuchgerät"), names(main).toSet())
        // Index 2 is "Messtechnik" in the order asserted just above.
        assertTrue((chips.getChildAt(2) as Chip).isChecked)
        tapChip(main, "Einblastechnik")
        assertEquals(listOf("Einblasgerät"), names(main))
        tapChip(main, "Ohne Kategorie")
        // No item lacks a category, so this chip shows an empty list, and the empty text is the
        // general one.
        assertEquals(main.getString(R.string.inventar_empty_all), main.findViewById<TextView>(R.id.txtInventarEmpty).text.toString())
        tapChip(main, "Alle")

        val search = main.findViewById<EditText>(R.id.edtInventarSearch)
        // The lower-case query still finds "Einblasgerät", so the search ignores case; while text
        // is entered the filter chips are hidden.
        search.setText("einblas")
        assertEquals(listOf("Einblasgerät"), names(main))
        assertEquals(View.GONE, main.findViewById<View>(R.id.scrollInventarFilter).visibility)
        search.setText("")
        // Clearing the search brings back all six items.
        assertEquals(6, names(main).size)

        // someone at the office puts the stored blowing machine into a vehicle; the pull shows it
        synchronized(server.state) { server.state.moveEquipment(eq(3), "checkout", "vehicle", 1, null, "Büro") }
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipeInventar)
        // No swipe gesture is performed, so the listener is read from the private field
        // `mListener` and called directly; `getDeclaredField` throws if that field name is absent.
        val f = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (f.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // `single` also demands that exactly one entry is named "Einblasgerät" after the reload.
        Harness.waitUntil("refreshed") { items(main).single { it.name == "Einblasgerät" }.custodyLabel.orEmpty().contains("Sprinter 1") }
    }

    @Test
    fun detailAssignToVehicleReturnEditAndHistory() {
        val main = inventoryList("buero", "buero123")
        // Powermeter is server item 5, as the check after the assignment shows, and it starts in
        // the hands of Max Monteur.
        val d = openDetail(main, "Powermeter")
        assertTrue(d.findViewById<TextView>(R.id.txtTechnikDetailCustody).text.contains("Max Monteur"))
        assertEquals("INV-2025-0002", d.findViewById<TextView>(R.id.txtTechnikDetailInventory).text.toString())
        assertEquals(main.getString(R.string.inventar_standard, "Lager"), d.findViewById<TextView>(R.id.txtTechnikDetailStandard).text.toString())

        d.findViewById<View>(R.id.btnTechnikQuickAssign).performClick()
        // The identity check waits until some dialog other than the detail is on top, i.e. the
        // choice of target kind.
        Harness.waitUntil("target kinds") { Harness.latestDialog() !== d }
        // Assigning takes two picks, first the kind of target and then the vehicle.
        pickItem(main.getString(R.string.inventar_assign_vehicle))
        pickItem("Sprinter 1")
        Harness.waitUntil("checked out") { Harness.latestToast()?.startsWith("Zugewiesen an Sprinter 1") == true }
        // The server record, not only the toast, must show the vehicle with id 1.
        assertEquals("vehicle" to 1, eq(5).let { it.holderType to it.holderId })

        // After the assignment a detail dialog is on top again, now showing the new holder.
        val d2 = Harness.latestDialog()!!
        assertTrue(d2.findViewById<TextView>(R.id.txtTechnikDetailCustody).text.contains("Sprinter 1"))
        d2.findViewById<View>(R.id.btnTechnikQuickReturn).performClick()
        // Returning asks for confirmation first.
        Harness.clickPositive(Harness.latestDialog()!!)
        Harness.waitUntil("returned") { Harness.latestToast() == main.getString(R.string.inventar_returned_ok) }
        assertEquals("storage", eq(5).holderType)

        val d3 = Harness.latestDialog()!!
        // Once the item is back in storage, the return button is hidden.
        assertEquals(View.GONE, d3.findViewById<View>(R.id.btnTechnikQuickReturn).visibility)
        more(d3)
        pickItem(main.getString(R.string.inventar_edit))
        val edit = Harness.latestDialog() as AlertDialog
        // Relies on the order of the fields found in the edit dialog: the first holds the name and
        // the third the notes, and the second is left unchanged.
        val fields = Harness.find(edit.window!!.decorView, EditText::class.java)
        fields[0].setText("Powermeter PM-1")
        fields[2].setText("Neue Batterie")
        Harness.clickPositive(edit)
        Harness.waitUntil("saved") { Harness.latestToast() == main.getString(R.string.inventar_edit_saved) }
        assertEquals("Powermeter PM-1", eq(5).data.getString("name"))
        assertEquals("Neue Batterie", eq(5).data.getString("notes"))
        // The category is untouched by the edit and stays 2, the id the wizard test saves for
        // "Messtechnik".
        assertEquals(2, eq(5).data.getInt("inventory_category_id"))

        more(Harness.latestDialog()!!)
        pickItem(main.getString(R.string.inventar_history))
        // Waits for a list dialog with exactly three history entries.
        Harness.waitUntil("history") { (Harness.latestDialog() as? AlertDialog)?.listView?.adapter?.count == 3 }
        val hist = (Harness.latestDialog() as AlertDialog).listView.adapter
        // The assertion message is the entry text itself, so a failure shows what the entry held.
        assertTrue(hist.getItem(0).toString(), hist.getItem(0).toString().contains("Sprinter 1"))
        // The last of the three entries names the first holder, Max Monteur.
        assertTrue(hist.getItem(2).toString(), hist.getItem(2).toString().contains("Max Monteur"))
    }

    @Test
    fun photoAddedThroughTheCameraScreenThenDeleted() {
        val main = inventoryList("buero", "buero123")
        val d = openDetail(main, "OTDR Messgerät")
        // Before any photo exists, the button offers to add one.
        assertEquals(main.getString(R.string.inventar_photo_add), d.findViewById<TextView>(R.id.btnTechnikDetailPhoto).text.toString())
        d.findViewById<View>(R.id.btnTechnikDetailPhoto).performClick()
        // Robolectric only records the start for result, so the test builds the photo screen
        // itself from the same intent.
        val req = shadowOf(main).nextStartedActivityForResult
        val photo = Robolectric.buildActivity(InventoryPhotoActivity::class.java, req.intent).setup().get()
        photo.findViewById<View>(R.id.btnInvPhotoGallery).performClick()
        val pick = shadowOf(photo).nextStartedActivityForResult
        val src = File(Harness.app.cacheDir, "src.png")
        // A 640 by 480 one-colour PNG serves as the picture the gallery returns.
        src.outputStream().use { Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(photo).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(src)))
        Harness.waitUntil("review") { photo.findViewById<View>(R.id.invPhotoReviewBar).visibility == View.VISIBLE }
        photo.findViewById<View>(R.id.btnInvPhotoUse).performClick()
        // Passes the photo screen's own result back to the main screen, which then uploads it.
        shadowOf(main).receiveResult(req.intent, shadowOf(photo).resultCode, shadowOf(photo).resultIntent)
        Harness.waitUntil("uploaded") { Harness.latestToast() == main.getString(R.string.inventar_photo_ok) }
        // The item's `photo_url` is the key under which the server keeps the uploaded bytes.
        val path = eq(2).data.getString("photo_url")
        val bytes = synchronized(server.state) { server.state.media[path] }
        assertNotNull(bytes)
        assertEquals(0xD8.toByte(), bytes!![1])

        // the detail shown again loads the photo from the server
        val d2 = Harness.latestDialog()!!
        val img = d2.findViewById<ImageView>(R.id.imgTechnikDetailPhoto)
        // A width of 640 matches the source picture, so the image shown is the one just uploaded.
        Harness.waitUntil("photo shown") { (img.drawable as? BitmapDrawable)?.bitmap?.width == 640 }
        more(d2)
        pickItem(main.getString(R.string.inventar_photo_delete))
        Harness.clickPositive(Harness.latestDialog()!!)
        Harness.waitUntil("deleted") { Harness.latestToast() == main.getString(R.string.inventar_photo_deleted) }
        // Deleting clears the item's field and also removes the stored bytes from the server.
        assertTrue(eq(2).data.isNull("photo_url"))
        assertTrue(synchronized(server.state) { server.state.media[path] } == null)
    }

    @Test
    fun fitterSeesOnlyHisOwnItemsAndNoManagerActions() {
        // Fitters open the list through the "mine" tile instead of "browse".
        val main = inventoryList("monteur", "montage123", R.id.invHubTileMine)
        // Only the two items held by this fitter are listed.
        assertEquals(setOf("Spleißgerät 90S", "Powermeter"), names(main).toSet())
        assertEquals(main.getString(R.string.inventar_my_items), main.findViewById<TextView>(R.id.txtInventarListTitle).text.toString())
        val d = openDetail(main, "Powermeter")
        // All four manager buttons are hidden, whoever holds the item.
        for (id in listOf(R.id.btnTechnikQuickAssign, R.id.btnTechnikQuickPhoto, R.id.btnTechnikDetailPhoto, R.id.btnTechnikQuickReturn))
            assertEquals(View.GONE, d.findViewById<View>(id).visibility)
        more(d)
        val lv = (Harness.latestDialog() as AlertDialog).listView
        // The "more" menu holds exactly these two entries, in this order.
        assertEquals(listOf(main.getString(R.string.inventar_history), main.getString(R.string.inventar_print_label)),
            (0 until lv.adapter.count).map { lv.adapter.getItem(it).toString() })
    }
}
