package de.valrenia.montageablage

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import de.valrenia.montageablage.Harness.waitUntil
import de.valrenia.stubs.netdate.NetDateStandIn
import de.valrenia.stubs.start.AppRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/** The home "more" menu's cloud upload of job files through the server, its index, badges and errors. */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CloudSyncTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val s = NetDateStandIn().start()

    @After
    fun stop() { Harness.settle(); s.stop() }

    /**
     * Set by openWithPhoto; tests that use it must call that first.
     */
    private lateinit var dir: File

    /** Base folder, fitter login, Ablage home; a [photo] in today's job folder "Ahornweg 3". */
    private fun openWithPhoto(photo: String = "IMG_1.jpg"): MainActivity {
        dir = Ablage.setUp(tmp.root)
        val a = Ablage.open(Harness.launchMain().get(), s, dir)
        val job = dir.walkTopDown().first { it.isDirectory && it.name.endsWith("Ahornweg 3") }
        File(job, photo).writeBytes(Ablage.jpeg())
        return a
    }

    /** "More" on the home list, then the cloud entry: returns the confirmation dialog. */
    private fun cloudMenu(a: MainActivity): AlertDialog {
        // Remembered so the wait can tell a newly shown dialog from an old one.
        val before = Harness.latestDialog()
        // The menu entry acts only once the server has enabled the cloud, so the tap waits for
        // that.
        waitUntil("cloud gate from the server") { NextcloudDokuSync.isUiEnabled(a) }
        a.findViewById<View>(R.id.btnHomeMore).performClick()
        Harness.idle()
        popupItem(a.getString(R.string.home_more_cloud))
        waitUntil("confirmation") { Harness.latestDialog().let { it != null && it !== before } }
        return Harness.latestDialog() as AlertDialog
    }

    /** Taps the entry [text] of the shown popup menu (its list lives in a window of its own). */
    private fun popupItem(text: String) {
        // The popup list lives in its own window, outside the activity's views, so every window
        // root is read from WindowManagerGlobal's mViews by reflection.
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        @Suppress("UNCHECKED_CAST")
        val roots = wmg.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg.getMethod("getInstance").invoke(null)) as List<View>
        // Reversed so the newest windows are searched first; the first list holding the entry
        // wins.
        val l = roots.reversed().flatMap { Harness.find(it, ListView::class.java) }
            .first { l -> (0 until l.adapter.count).any { l.adapter.getItem(it).toString() == text } }
        val i = (0 until l.adapter.count).first { l.adapter.getItem(it).toString() == text }
        l.performItemClick(l.adapter.getView(i, null, l), i, l.adapter.getItemId(i))
        Harness.idle()
    }

    /** Confirms the upload and returns the result dialog's message. */
    private fun upload(a: MainActivity, confirm: AlertDialog): String {
        // Confirms, then waits up to 30000 ms for a dialog that is neither the confirmation nor
        // the progress dialog.
        Harness.clickPositive(confirm)
        fun isProgress(d: android.app.Dialog) = d.findViewById<View>(R.id.barCloudSyncProgress) != null
        waitUntil("result", 30000) { Harness.latestDialog().let { it != null && it !== confirm && !isProgress(it) } }
        val progress = org.robolectric.shadows.ShadowDialog.getShownDialogs().last { isProgress(it) }
        // The progress dialog must have closed before the result shows.
        assertTrue("progress dialog closed", !progress.isShowing)
        val texts = Harness.dialogTexts(Harness.latestDialog()!!)
        // The message is the first text that is neither the progress title nor the OK button.
        return texts.first { it != a.getString(R.string.cloud_sync_progress_title) && it != "OK" }
    }

    private fun homeRow(a: MainActivity): List<String> {
        val l = a.findViewById<ListView>(R.id.listHome)
        return Ablage.rowTexts(l, Ablage.rowOf(l, "Ahornweg 3"))
    }

    @Test
    fun uploadSendsJobFilesOnceAndMarksTheJob() {
        val a = openWithPhoto()
        val confirm = cloudMenu(a)
        assertTrue(Harness.dialogTexts(confirm).toString(), Harness.dialogTexts(confirm).contains(a.getString(R.string.cloud_sync_confirm_body, 1)))
        val msg = upload(a, confirm)
        assertEquals("Cloud: 1 neu", msg)
        val up = synchronized(s.state) { s.state.cloudUploads.single() }
        assertEquals("monteur", up.username)
        assertEquals("FTTH Nordstadt", up.project)
        assertEquals("NS-12", up.anschluss)
        assertTrue(up.workName, up.workName.contains("Ahornweg 3"))
        assertEquals("IMG_1.jpg", up.fileName)
        assertTrue(up.bytes.contentEquals(Ablage.jpeg()))
        Harness.latestDialog()!!.dismiss()
        // The home row picks up the in-cloud badge after the result dialog closes.
        waitUntil("cloud badge") { homeRow(a).any { it.contains(a.getString(R.string.cloud_status_in_cloud)) } }

        // The explorer marks the job folder as in the cloud and ticks its photo.
        a.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabAblage).getTabAt(2)!!.select()
        Harness.idle()
        val g = a.findViewById<android.widget.GridView>(R.id.gridExplorer)
        fun entry(title: String) = Ablage.rowTexts(g, Ablage.rowOf(g, title).also { assertTrue("no entry $title", it >= 0) })
        fun tap(title: String) {
            val i = Ablage.rowOf(g, title)
            g.performItemClick(g.adapter.getView(i, null, g), i, i.toLong())
            Harness.idle()
        }
        val job = dir.walkTopDown().first { it.isDirectory && it.name.endsWith("Ahornweg 3") }
        // Taps each parent folder of the job in turn, from the base folder down, leaving the job
        // folder itself for the checks below.
        job.relativeTo(dir).invariantSeparatorsPath.split('/').dropLast(1).forEach { tap(it) }
        assertTrue(entry(job.name).toString(), entry(job.name).any { it.contains(a.getString(R.string.cloud_status_in_cloud)) })
        tap(job.name)
        assertTrue(entry("IMG_1.jpg").toString(), entry("IMG_1.jpg").any { it.contains("✓ Cloud") })

        // The index remembers the file: a second run sends nothing new.
        val again = upload(a, cloudMenu(a))
        // The sync index already holds the file, so the second run reports nothing new and uploads
        // nothing.
        assertEquals("Alles bereits in der Cloud.", again)
        synchronized(s.state) { assertEquals(1, s.state.cloudUploads.size) }
    }

    @Test
    fun photoStorageThatCannotBeReadIsNotReportedAsAllInTheCloud() {
        val a = openWithPhoto()
        // With the folder gone, the result names unreadable storage and not an all-in-the-cloud
        // message.
        dir.deleteRecursively() // the chosen storage folder is gone
        assertEquals("Fotospeicher nicht lesbar.", upload(a, cloudMenu(a)))
        synchronized(s.state) { assertTrue(s.state.cloudUploads.isEmpty()) }
    }

    @Test
    fun wifiOnlyWithoutWifiStopsBeforeSending() {
        val a = openWithPhoto()
        val cm = Harness.app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        // The active network gets internet over cellular only, with no Wi-Fi transport.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val confirm = cloudMenu(a)
        // The confirmation's only checkbox is the Wi-Fi-only option.
        Harness.find(confirm.window!!.decorView, CheckBox::class.java).single().isChecked = true
        Harness.clickPositive(confirm)
        val d = Harness.latestDialog() as AlertDialog
        assertTrue(Harness.dialogTexts(d).contains(a.getString(R.string.cloud_sync_wifi_required)))
        // The choice is saved even though the upload stopped before sending.
        assertTrue(FolderPrefs.isDokuCloudWifiOnly(a))
        synchronized(s.state) { assertTrue(s.state.cloudUploads.isEmpty()) }
    }

    @Test
    fun failedUploadShowsItsMessageAndStaysOpen() {
        val a = openWithPhoto("IMG_9.jpg") // a file the (process-wide) sync index has not seen
        // The upload endpoint answers 507 with this message for its next five calls.
        s.state.failNext("/app/cloud-upload", 507, "Speicher voll", times = 5)
        val msg = upload(a, cloudMenu(a))
        // The summary counts 0 new, 1 error and 1 still open, and carries the server's message.
        assertTrue(msg, msg.startsWith("Cloud: 0 neu · 1 Fehler · noch 1 offen"))
        assertTrue(msg, msg.contains("Speicher voll"))
        Harness.latestDialog()!!.dismiss()
        // The failed job keeps its open badge on the home list.
        waitUntil("open badge") { homeRow(a).any { it.contains(a.getString(R.string.cloud_status_open)) } }
    }
}
