/*
 * Checks archive search in two places: the search panel of MainActivity's Ablage screen and
 * ArchiveSearchActivity. archive builds three object folders under the archive folder, across two
 * projects and their Anschluss folders, with one photo in the first. Each folder name ends in the
 * address that the hit lists show. The panel test types text, presses search and switches the
 * project and Anschluss spinners, reading the status line after each step, then uses the hit
 * menu's camera and explorer actions. The activity test follows a hit into FolderBrowseActivity
 * and then PhotoViewerActivity, building each from the intent its predecessor started.
 */
package de.valrenia.montageablage

import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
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
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Archive search (MainActivity's search panel with project/Anschluss filters, hit actions; ArchiveSearchActivity). */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArchiveSearchTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val s = NetDateStandIn().start()

    @After
    fun stop() { Harness.settle(); s.stop() }

    /** Archive: project / Anschluss / dated object folders. */
    private fun archive(dir: File) {
        // The layout is project / Anschluss / yyMMdd_Anschluss-address. The two Ahornweg folders
        // sit in different projects, so the project filter can separate them.
        val arch = File(dir, FolderPrefs.getArchiveFolderName(Harness.app))
        File(arch, "Glasfaser Nordstadt/NS-12/250301_NS-12-Ahornweg 3").apply { mkdirs() }.resolve("IMG_1.jpg").writeBytes(Ablage.jpeg())
        File(arch, "Glasfaser Nordstadt/NS-14/250302_NS-14-Birkenstraße 14a").mkdirs()
        File(arch, "Glasfaser Ostheim/OH-1/250303_OH-1-Ahornweg 7").mkdirs()
    }

    /**
     * Takes the first cell of each row, which the assertions expect to be the bare address.
     */
    private fun hits(l: ListView) = (0 until l.adapter.count).map { Ablage.rowTexts(l, it).first() }

    private fun select(sp: Spinner, label: String) {
        // The item text has to equal the label exactly; first throws when no item matches.
        val i = (0 until sp.adapter.count).first { sp.adapter.getItem(it).toString() == label }
        sp.setSelection(i)
        Harness.idle()
    }

    @Test
    fun searchFiltersAndHitActions() {
        val dir = Ablage.setUp(tmp.root)
        archive(dir)
        val a = Ablage.open(Harness.launchMain().get(), s, dir)
        a.findViewById<TabLayout>(R.id.tabAblage).getTabAt(2)!!.select()
        Harness.idle()
        a.findViewById<View>(R.id.chipSearch).performClick()
        assertTrue(a.findViewById<View>(R.id.panelSearch).isShown)
        val edt = a.findViewById<EditText>(R.id.edtMainSearch)
        val status = a.findViewById<TextView>(R.id.txtMainSearchStatus)
        val list = a.findViewById<ListView>(R.id.listSearchHits)

        // One letter typed: the live search asks for more.
        edt.setText("a")
        // A single letter is too short, so the live search shows the hint instead of hits.
        waitUntil("live hint") { status.text.toString() == a.getString(R.string.search_too_short) }
        edt.setText("ahorn")
        a.findViewById<View>(R.id.btnMainSearch).performClick()
        // "ahorn" matches both Ahornweg folders, expected in exactly this order, and the status
        // shows the count 2.
        assertEquals(listOf("Ahornweg 3", "Ahornweg 7"), hits(list))
        assertEquals(a.getString(R.string.search_count, 2), status.text.toString())

        // Project filter narrows the hits; its Anschluss list follows the project.
        val project = a.findViewById<Spinner>(R.id.spinnerSearchProject)
        val anschluss = a.findViewById<Spinner>(R.id.spinnerSearchAnschluss)
        select(project, "Glasfaser Nordstadt")
        // Glasfaser Nordstadt drops Ahornweg 7 from Ostheim, and the status switches to the
        // one-hit text.
        waitUntil("filtered") { hits(list) == listOf("Ahornweg 3") }
        assertEquals(a.getString(R.string.search_one), status.text.toString())
        assertTrue((0 until anschluss.adapter.count).map { anschluss.adapter.getItem(it).toString() }.containsAll(listOf("NS-12", "NS-14")))
        // With the text empty and an Anschluss chosen, the list shows that Anschluss's folders
        // along with the filtered browse count.
        edt.setText("")
        select(anschluss, "NS-14")
        waitUntil("browse") { hits(list) == listOf("Birkenstraße 14a") }
        assertEquals(a.getString(R.string.search_browse_filtered, 1), status.text.toString())
        edt.setText("zzz")
        a.findViewById<View>(R.id.btnMainSearch).performClick()
        // "zzz" matches no folder, so the status shows the no-hits text.
        assertEquals(a.getString(R.string.search_none), status.text.toString())

        // Hit actions: camera into the archived folder, open the folder in the explorer.
        select(anschluss, a.getString(R.string.search_all_anschluss))
        edt.setText("Ahornweg 3")
        a.findViewById<View>(R.id.btnMainSearch).performClick()
        fun hitMenu(label: String) {
            // Each call taps the first hit and picks an entry from its menu, whose first text has
            // to be the address.
            list.performItemClick(list.adapter.getView(0, null, list), 0, 0L)
            Harness.idle()
            val d = Harness.latestDialog() as AlertDialog
            assertEquals("Ahornweg 3", Harness.dialogTexts(d).first())
            val items = d.listView
            val i = (0 until items.adapter.count).first { items.adapter.getItem(it).toString() == label }
            items.performItemClick(items.adapter.getView(i, null, items), i, i.toLong())
            Harness.idle()
        }
        hitMenu(a.getString(R.string.search_hit_photos))
        val cam = shadowOf(a).nextStartedActivity
        assertEquals(CaptureActivity::class.java.name, cam.component!!.className)
        // The camera action sets the active photo name to the hit's address.
        assertEquals("Ahornweg 3", FolderPrefs.getActivePhotoName(a))
        hitMenu(a.getString(R.string.search_hit_open))
        assertTrue(a.findViewById<View>(R.id.panelExplorer).isShown)
        // The explorer opens at the archived leaf, and the path line ends with its Anschluss and
        // folder name.
        assertTrue(a.findViewById<TextView>(R.id.txtExplorerPath).text.toString().endsWith("NS-12 / 250301_NS-12-Ahornweg 3"))
    }

    @Test
    fun archiveSearchActivityFindsAndOpensTheFolderBrowser() {
        val dir = Ablage.setUp(tmp.root)
        archive(dir)
        val act = Robolectric.buildActivity(ArchiveSearchActivity::class.java,
            ArchiveSearchActivity.intent(Harness.app, "ahorn")).setup().get()
        val list = act.findViewById<ListView>(R.id.listResults)
        assertEquals(listOf("Ahornweg 3", "Ahornweg 7"), hits(list))
        assertEquals(act.getString(R.string.search_count, 2), act.findViewById<TextView>(R.id.txtSearchStatus).text.toString())
        act.findViewById<EditText>(R.id.edtSearch).setText("x")
        act.findViewById<View>(R.id.btnSearch).performClick()
        assertEquals(act.getString(R.string.search_too_short), act.findViewById<TextView>(R.id.txtSearchStatus).text.toString())
        // Two words narrow the result: the first row is then Ahornweg 3 under NS-12, and the toast
        // is the one-hit tap text.
        act.findViewById<EditText>(R.id.edtSearch).setText("ahorn 12")
        act.findViewById<View>(R.id.btnSearch).performClick()
        assertEquals(act.getString(R.string.search_one_tap), Harness.latestToast())

        // The hit opens FolderBrowseActivity; its photo opens the viewer.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0L)
        val browse = shadowOf(act).nextStartedActivity
        assertEquals(FolderBrowseActivity::class.java.name, browse.component!!.className)
        // FolderBrowseActivity is built from the exact intent the hit started, so the test sees
        // the extras the app passed.
        val b = Robolectric.buildActivity(FolderBrowseActivity::class.java, browse).setup().get()
        assertEquals("Ahornweg 3", b.findViewById<TextView>(R.id.txtBrowseTitle).text.toString())
        assertEquals("Glasfaser Nordstadt · NS-12", b.findViewById<TextView>(R.id.txtBrowsePath).text.toString())
        val grid = b.findViewById<GridView>(R.id.gridBrowse)
        // The folder holds only IMG_1.jpg, so the grid settles at one entry.
        waitUntil("listed") { grid.adapter.count == 1 }
        grid.performItemClick(grid.adapter.getView(0, null, grid), 0, 0L)
        val viewer = shadowOf(b).nextStartedActivity
        assertEquals(PhotoViewerActivity::class.java.name, viewer.component!!.className)
        assertEquals(listOf("IMG_1.jpg"), viewer.getStringArrayListExtra(PhotoViewerActivity.EXTRA_NAMES))
    }
}
