/*
 * Covers the calendar and explorer tabs of MainActivity's Ablage screen over a fixed tree that
 * open builds. The tree holds a pending day folder 250314_BAU_Wald with one photo, and an archived
 * object of 1 March with two photos and a PDF. The calendar test pages back to March 2025 and
 * checks the day marks, each day's job list and its status line. The explorer test walks from the
 * root into the archive leaf and drives the photo viewer with synthetic touch events. It then goes
 * up a level, through recents and back to the root, and rescans the archive. open assigns dir, so
 * each test calls it first.
 */
package de.valrenia.montageablage

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.GridLayout
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import de.valrenia.montageablage.Harness.waitUntil
import de.valrenia.stubs.netdate.NetDateStandIn
import de.valrenia.stubs.start.AppRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.Calendar

/** Jobs 21 and 22: the folder calendar and the explorer (roots, recents, rescan, up, photo viewer, FolderBrowseActivity). */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CalendarExplorerTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val s = NetDateStandIn().start()

    @After
    fun stop() { Harness.settle(); s.stop() }

    /**
     * Assigned in open; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var dir: File

    /** A March 2025 day waiting for archiving and an archived object of 1 March. */
    private fun open(): MainActivity {
        dir = Ablage.setUp(tmp.root)
        File(dir, "250314_BAU_Wald/Eiche 1").apply { mkdirs() }.resolve("IMG_1.jpg").writeBytes(Ablage.jpeg())
        val leaf = File(dir, FolderPrefs.getArchiveFolderName(Harness.app) + "/Glasfaser Nordstadt/NS-12/250301_NS-12-Lindenplatz 1")
        leaf.mkdirs()
        leaf.resolve("IMG_a.jpg").writeBytes(Ablage.jpeg())
        leaf.resolve("IMG_b.jpg").writeBytes(Ablage.jpeg())
        leaf.resolve("aufmass.pdf").writeText("%PDF")
        return Ablage.open(Harness.launchMain().get(), s, dir)
    }

    private fun tab(a: MainActivity, i: Int) {
        a.findViewById<TabLayout>(R.id.tabAblage).getTabAt(i)!!.select()
        Harness.idle()
    }

    private fun explorerTap(a: MainActivity, title: String) {
        val g = a.findViewById<GridView>(R.id.gridExplorer)
        // rowOf returns a negative index when no entry shows the title, which the assertion
        // reports.
        val i = Ablage.rowOf(g, title)
        assertTrue("no entry $title", i >= 0)
        g.performItemClick(g.adapter.getView(i, null, g), i, i.toLong())
        Harness.idle()
    }

    private fun path(a: MainActivity) = a.findViewById<TextView>(R.id.txtExplorerPath).text.toString()

    @Test
    fun calendarMarksTheMonthsDaysAndListsADaysJobs() {
        val a = open()
        tab(a, 1)
        val status = a.findViewById<TextView>(R.id.txtCalendarDayStatus)
        // Waits for the first load, which describes today, before paging to another month.
        waitUntil("today loaded") { status.text.contains(ObjectJobs.formatYymmddDe(FolderHelper.todayYymmdd())) }
        val now = Calendar.getInstance()
        // Months from now back to March 2025, each counted as year*12+month with the same
        // zero-based Calendar constants. From May 2025 that gives 2 clicks; a negative count
        // repeats nothing.
        repeat(now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) - (2025 * 12 + Calendar.MARCH)) {
            a.findViewById<View>(R.id.btnMonthPrev).performClick()
        }
        Harness.idle()
        assertEquals("März 2025", a.findViewById<TextView>(R.id.txtMonthTitle).text.toString())
        waitUntil("marks") {
            // Only 14.03.2025 is named as a pending day; the archived 1 March does not appear in
            // this text.
            a.findViewById<TextView>(R.id.txtCalendarMarked).text.toString() == a.getString(R.string.calendar_stem_pending, "14.03.2025")
        }
        val grid = a.findViewById<GridLayout>(R.id.gridMonthDays)
        fun day(n: String) = Harness.find(grid, TextView::class.java).first { it.text.toString() == n }
        // 1 March holds an archived object and 2 March holds nothing, so their cells need
        // different backgrounds.
        assertNotEquals(day("2").background, day("1").background)

        day("14").performClick()
        val list = a.findViewById<ListView>(R.id.listCalendarJobs)
        waitUntil("day 14") { Ablage.rowOf(list, "Eiche 1") >= 0 }
        // The open cloud count equals the files in that day's folder: one photo on 14 March, and
        // two photos plus the PDF, three in all, on 1 March.
        assertEquals(a.getString(R.string.calendar_day_count, "14.03.2025", 1) + " · noch nicht archiviert · Cloud offen: 1", status.text.toString())
        day("1").performClick()
        waitUntil("day 1") { Ablage.rowOf(list, "Lindenplatz 1") >= 0 }
        // The cells are split on " · ", so the archived job has to carry an Archiv part.
        assertTrue(Ablage.rowTexts(list, 0).any { it.split(" · ").contains("Archiv") })
        assertEquals(a.getString(R.string.calendar_day_count, "01.03.2025", 1) + " · Cloud offen: 3", status.text.toString())
        day("2").performClick()
        waitUntil("empty day") {
            status.text.toString() == a.getString(R.string.calendar_day_empty, "02.03.2025")
        }
    }

    @Test
    fun explorerRootsRecentsRescanUpAndThePhotoViewer() {
        val a = open()
        tab(a, 2)
        // The explorer starts at the storage root, shown as Montage.
        assertEquals("Montage", path(a))
        val archive = FolderPrefs.getArchiveFolderName(a)
        a.findViewById<View>(R.id.chipArchiv).performClick()
        assertEquals("Montage / $archive", path(a))
        explorerTap(a, "Glasfaser Nordstadt")
        explorerTap(a, "NS-12")
        explorerTap(a, "250301_NS-12-Lindenplatz 1")
        assertEquals("Montage / $archive / Glasfaser Nordstadt / NS-12 / 250301_NS-12-Lindenplatz 1", path(a))
        // Opening the leaf folder makes its full folder name the active photo name.
        assertEquals("250301_NS-12-Lindenplatz 1", FolderPrefs.getActivePhotoName(a))

        // A photo opens the viewer over the folder's photos; swipe to the next one, double tap zooms.
        explorerTap(a, "IMG_b.jpg")
        val viewerIntent = shadowOf(a).nextStartedActivity
        assertEquals(PhotoViewerActivity::class.java.name, viewerIntent.component!!.className)
        val viewer = Robolectric.buildActivity(PhotoViewerActivity::class.java, viewerIntent).setup().visible().get()
        val index = viewer.findViewById<TextView>(R.id.txtPhotoIndex)
        // IMG_b.jpg is the second of the folder's two photos, so the viewer opens at 2 of 2.
        assertEquals(viewer.getString(R.string.gallery_index, 2, 2), index.text.toString())
        val img = viewer.findViewById<ZoomImageView>(R.id.imgPhoto)
        // A manual layout gives the view a size before its photo is decoded and touched.
        img.layout(0, 0, 1080, 1800)
        waitUntil("photo decoded") { img.drawable != null }
        val t = SystemClock.uptimeMillis()
        // All events share the down time t, with the event time offset by dt, at a fixed y of 900.
        fun touch(action: Int, x: Float, dt: Long) = img.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, x, 900f, 0))
        // A leftward swipe of 700 px within 20 ms; here it moves the viewer from photo 2 to photo
        // 1.
        touch(MotionEvent.ACTION_DOWN, 900f, 0); touch(MotionEvent.ACTION_MOVE, 600f, 10); touch(MotionEvent.ACTION_UP, 200f, 20)
        Harness.idle()
        assertEquals(viewer.getString(R.string.gallery_index, 1, 2), index.text.toString())
        assertEquals("IMG_a.jpg", viewer.findViewById<TextView>(R.id.txtPhotoTitle).text.toString())
        waitUntil("photo decoded") { img.drawable != null }
        // Posted so the reset runs on the view's queue after the new photo is set; the zoom check
        // then starts from the fitted scale.
        img.post { img.resetToFit() }
        Harness.idle()
        // Index 0 of the 3x3 matrix values is the x scale.
        val before = FloatArray(9).also { img.imageMatrix.getValues(it) }[0]
        // Two taps at the same point, with the second down 100 ms after the first up, form a
        // double tap; the x scale then has to exceed 1.5 times its fitted value.
        touch(MotionEvent.ACTION_DOWN, 500f, 100); touch(MotionEvent.ACTION_UP, 500f, 150)
        touch(MotionEvent.ACTION_DOWN, 500f, 250); touch(MotionEvent.ACTION_UP, 500f, 300)
        Harness.idle()
        assertTrue(FloatArray(9).also { img.imageMatrix.getValues(it) }[0] > before * 1.5f)

        // Up walks back one level; recents list the opened folders; rescan indexes the archive.
        a.findViewById<View>(R.id.btnExplorerUp).performClick()
        assertEquals("Montage / $archive / Glasfaser Nordstadt / NS-12", path(a))
        a.findViewById<View>(R.id.chipRecents).performClick()
        // In the recents view the path line shows the chip's label.
        assertEquals(a.getString(R.string.chip_recents), path(a))
        explorerTap(a, "250301_NS-12-Lindenplatz 1")
        assertTrue(path(a).endsWith("NS-12 / 250301_NS-12-Lindenplatz 1"))
        a.findViewById<View>(R.id.chipStamm).performClick()
        assertEquals("Montage", path(a))
        a.findViewById<View>(R.id.chipRescan).performClick()
        waitUntil("rescanned") { Harness.latestToast() == a.getString(R.string.status_rescanned) }
        // load returns an index snapshot, which must not be null here; after the rescan it has to
        // list the single archive leaf and its day 250301.
        val snap = ArchiveIndex.load(a)!!
        assertEquals(listOf("250301_NS-12-Lindenplatz 1"), snap.entries.map { it.leafName })
        assertTrue(snap.days().contains("250301"))
    }
}
