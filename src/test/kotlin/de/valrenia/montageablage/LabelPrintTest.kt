/*
 * Tests printing QR labels for inventory items on a paired Bluetooth label printer through the
 * SDK's StandIn object, which writes each printed label as an image into a temp directory. up()
 * starts a NetDate server, resets StandIn, and gives the Robolectric phone Bluetooth switched on,
 * with two bonded devices of which one is the printer; down() undoes all of it. Each test opens
 * the inventory list as the office user and prints from an item's detail, from the wizard or
 * through the tape button. It then checks the chooser entries, the MAC and tape width saved in
 * FolderPrefs, and the inventory number read back from the label's QR code.
 */
package de.valrenia.montageablage

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.obvovan.sdk.lmprinter.PrinterStatus
import com.obvovan.sdk.lmprinter.StandIn
import androidx.work.testing.WorkManagerTestInitHelper
import de.valrenia.stubs.netdate.NetDateStandIn
import de.valrenia.stubs.start.AppRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Files

/** The QR label printed on the paired Brother printer (SDK stand-in), tape width, printer errors, system print. */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LabelPrintTest {
    private lateinit var server: NetDateStandIn
    /**
     * A new temp directory for each test instance; down() deletes it.
     */
    private val out: File = Files.createTempDirectory("labels").toFile()
    /**
     * Address of the bonded printer; tests assert it is saved as the chosen printer after a print.
     */
    private val mac = "00:80:77:31:01:07"

    @Before fun up() {
        WorkManagerTestInitHelper.initializeTestWorkManager(Harness.app) // the test WorkManager runs enqueued work synchronously
        shadowOf(Harness.app).grantPermissions("android.permission.POST_NOTIFICATIONS") // notifications allowed on this phone
        server = NetDateStandIn().start()
        // Reset first, so tape width, error state and last printed file from earlier tests do not
        // leak in; output then goes to out.
        StandIn.reset()
        StandIn.setOutDir(out)
        // the phone: Bluetooth on, one paired label printer, the Bluetooth permissions granted
        shadowOf(Harness.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = (Harness.app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val printer = adapter.getRemoteDevice(mac)
        shadowOf(printer).setName("PT-P710BT4417")
        // Two bonded devices, but only the first appears in the print chooser, as the first test
        // asserts.
        shadowOf(adapter).setBondedDevices(setOf(printer, adapter.getRemoteDevice("11:22:33:44:55:66").also { shadowOf(it).setName("Kopfhörer") }))
    }

    /**
     * settle runs before the server stops; StandIn is reset and the label files removed last.
     */
    @After fun down() { Harness.settle(); server.stop(); StandIn.reset(); out.deleteRecursively() }

    private fun inventoryList(): MainActivity {
        Harness.completeSetup()
        val main = Harness.launchLoggedIn(server, "buero", "buero123")
        main.findViewById<View>(R.id.hubTileJnwt).performClick()
        main.findViewById<View>(R.id.jnwtTileInventar).performClick()
        main.findViewById<View>(R.id.invHubTileBrowse).performClick()
        // The list holds six items once loaded.
        Harness.waitUntil("list") { main.findViewById<ListView>(R.id.listInventar).adapter.count == 6 }
        return main
    }

    /** Opens the item's detail and taps "print label". */
    private fun printFromDetail(main: Activity, name: String) {
        val list = main.findViewById<ListView>(R.id.listInventar)
        // first() throws if no item has that name, so a missing item fails at once.
        list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as NetDateApiClient.ApiEquipment).name == name }, 0)
        Harness.idle()
        Harness.latestDialog()!!.findViewById<View>(R.id.btnTechnikQuickPrint).performClick()
        Harness.idle()
    }

    /**
     * Reads each chooser entry as text; a null or non-AlertDialog fails the cast.
     */
    private fun items(d: Dialog?): List<String> = (d as AlertDialog).listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    private fun pick(label: String) {
        val d = Harness.latestDialog() as AlertDialog
        // indexOf gives -1 for a label not in the list, so the click would hit no entry.
        d.listView.performItemClick(null, items(d).indexOf(label), 0)
        Harness.idle()
    }

    private fun qrText(bmp: Bitmap): String {
        // getPixels fills one ARGB int per pixel, row by row. The QR reader binarizes the
        // luminance, and TRY_HARDER spends more effort on the decode.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val src = RGBLuminanceSource(bmp.width, bmp.height, px)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(src)), mapOf(DecodeHintType.TRY_HARDER to true)).text
    }

    @Test
    fun labelPrintedOnThePickedPrinterThenOnTheSavedOneWithTheLoadedTape() {
        val main = inventoryList()
        printFromDetail(main, "Akkuschrauber")
        // The chooser offers the bonded printer plus the system print entry.
        assertEquals(listOf("PT-P710BT4417", main.getString(R.string.brother_bt_system_print)), items(Harness.latestDialog()))
        pick("PT-P710BT4417")
        Harness.waitUntil("printed") { Harness.latestToast() == main.getString(R.string.brother_bt_print_ok) }
        val png = StandIn.lastPrinted()!!
        // With no width chosen yet, the label goes out on 24 mm tape, as its file name shows, at
        // 900×360 pixels.
        assertTrue(png.name, png.name.endsWith("Width24mm.png"))
        val label = BitmapFactory.decodeFile(png.path)
        assertEquals(900 to 360, label.width to label.height)
        assertEquals("INV-2025-0001", qrText(label))
        // After the first print the picked printer's MAC is stored, so later prints skip the
        // chooser.
        assertEquals(mac, FolderPrefs.brotherPrinterMac(main))

        // a 12 mm tape loaded: the saved printer prints at once, on the tape it reports
        StandIn.setTapeWidthMm(12)
        Harness.latestDialog()?.dismiss()
        printFromDetail(main, "Powermeter")
        // The wait checks that a different file was printed, because the toast text alone would
        // already match from the first print.
        Harness.waitUntil("second label") { StandIn.lastPrinted() != png && Harness.latestToast() == main.getString(R.string.brother_bt_print_ok) }
        val small = BitmapFactory.decodeFile(StandIn.lastPrinted()!!.path)
        assertEquals(720 to 220, small.width to small.height)
        assertEquals("INV-2025-0002", qrText(small))
        assertEquals(12, FolderPrefs.brotherBandWidthMm(main))
        assertEquals(main.getString(R.string.inventar_band_set, "12 mm"), main.findViewById<TextView>(R.id.btnInventarBand).text.toString())
    }

    @Test
    fun printAsksForBluetoothFirstAndACancelledRequestCountsAsDenied() {
        val main = inventoryList()
        val bt = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // With Bluetooth denied, the print first requests both permissions instead of printing.
        shadowOf(Harness.app).denyPermissions(*bt)
        printFromDetail(main, "Akkuschrauber")
        val req = shadowOf(main).lastRequestedPermission
        assertEquals(bt.toSet(), req.requestedPermissions.toSet())
        // the user allows it: the waiting print goes on
        shadowOf(Harness.app).grantPermissions(*bt)
        // Feeds a granted result to the activity as the system would; the waiting print then goes
        // on to the chooser.
        main.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(bt.size) { PackageManager.PERMISSION_GRANTED })
        Harness.idle()
        pick("PT-P710BT4417")
        Harness.waitUntil("printed") { Harness.latestToast() == main.getString(R.string.brother_bt_print_ok) }
        assertEquals("INV-2025-0001", qrText(BitmapFactory.decodeFile(StandIn.lastPrinted()!!.path)))

        // withdrawn later, and the system answers the new request with empty arrays (cancelled): no print, a message
        shadowOf(Harness.app).denyPermissions(*bt)
        // The last file is remembered so the test can show that no new label is printed after the
        // denial.
        val printed = StandIn.lastPrinted()
        Harness.latestDialog()?.dismiss()
        printFromDetail(main, "Powermeter")
        assertEquals(main.getString(R.string.brother_bt_permission_required), Harness.latestToast())
        // Still the same file, so nothing was printed.
        assertEquals(printed, StandIn.lastPrinted())
    }

    @Test
    fun tapeWidthChosenByHandOrReadFromThePrinter() {
        val main = inventoryList()
        val band = main.findViewById<TextView>(R.id.btnInventarBand)
        band.performClick()
        Harness.idle()
        // Four fixed widths plus an entry that reads the width from the printer.
        assertEquals(listOf("12 mm", "18 mm", "24 mm", "36 mm", main.getString(R.string.brother_bt_read_band)), items(Harness.latestDialog()))
        pick("18 mm")
        assertEquals(18, FolderPrefs.brotherBandWidthMm(main))
        assertEquals(main.getString(R.string.inventar_band_set, "18 mm"), band.text.toString())

        // The printer now reports 36 mm, so reading it must save 36 and update the button text.
        StandIn.setTapeWidthMm(36)
        band.performClick()
        Harness.idle()
        pick(main.getString(R.string.brother_bt_read_band))
        Harness.waitUntil("read") { Harness.latestToast() == main.getString(R.string.brother_bt_band_read_ok, "36 mm") }
        assertEquals(36, FolderPrefs.brotherBandWidthMm(main))
        assertEquals(main.getString(R.string.inventar_band_set, "36 mm"), band.text.toString())
    }

    @Test
    fun wizardPrintsOnThePairedPrinterWithoutAsking() {
        val main = inventoryList()
        main.findViewById<View>(R.id.hubTileJnwt).performClick()
        main.findViewById<View>(R.id.jnwtTileInventar).performClick()
        main.findViewById<View>(R.id.invHubTileAssign).performClick()
        // The wizard is a separate activity; its intent is taken from the hub and built with
        // Robolectric.
        val w = Robolectric.buildActivity(InventoryWizardActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        w.findViewById<TextView>(R.id.edtWizardNumber).text = "INV-2024-0003"
        w.findViewById<View>(R.id.btnWizardLookup).performClick()
        // The print button appears only after the looked-up item's detail is shown.
        Harness.waitUntil("detail") { w.findViewById<View>(R.id.btnWizardPrint).isShown }
        w.findViewById<View>(R.id.btnWizardPrint).performClick()
        Harness.waitUntil("printed") { Harness.latestToast() == w.getString(R.string.brother_bt_print_ok) }
        // Without asking, the wizard prints on the bonded printer and saves its MAC.
        assertEquals("INV-2024-0003", qrText(BitmapFactory.decodeFile(StandIn.lastPrinted()!!.path)))
        assertEquals(mac, FolderPrefs.brotherPrinterMac(w))
    }

    @Test
    fun printerErrorShowsItsMessageAndOffersTheSystemPrint() {
        val main = inventoryList()
        // With the cover-open error set, the print stops with an error dialog, and no label file
        // is written.
        StandIn.setState(PrinterStatus.ErrorCode.CoverOpen)
        printFromDetail(main, "Akkuschrauber")
        pick("PT-P710BT4417")
        Harness.waitUntil("error") { Harness.latestDialog()?.let { Harness.dialogTexts(it) }?.contains(main.getString(R.string.brother_bt_err_cover)) == true }
        assertNull(StandIn.lastPrinted())
        val err = Harness.latestDialog() as AlertDialog
        // The neutral button of the error dialog starts the system print instead.
        err.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        Harness.idle()
        assertEquals(main.getString(R.string.inventar_print_started), Harness.latestToast())
    }
}
