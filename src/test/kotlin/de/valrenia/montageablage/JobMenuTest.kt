package de.valrenia.montageablage

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import de.valrenia.montageablage.Harness.waitUntil
import de.valrenia.stubs.device.FolderDocumentsProvider
import de.valrenia.stubs.device.Picker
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

/** The per-job menu — note, extra data with call/mail, add files, open the folder, archive the day. */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JobMenuTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val s = NetDateStandIn().start()

    @After
    fun stop() { Harness.settle(); s.stop() }

    private lateinit var list: ListView

    /** Long press on the job row, then the menu entry [label]. */
    private fun menu(a: MainActivity, title: String, label: String) {
        val row = Ablage.rowOf(list, title)
        assertTrue("no row $title", row >= 0)
        list.onItemLongClickListener.onItemLongClick(list, list.adapter.getView(row, null, list), row, row.toLong())
        Harness.idle()
        val d = Harness.latestDialog() as AlertDialog
        assertEquals(a.getString(R.string.job_menu_title, title), Harness.dialogTexts(d).first())
        val items = d.listView
        val i = (0 until items.adapter.count).first { items.adapter.getItem(it).toString() == label }
        items.performItemClick(items.adapter.getView(i, null, items), i, i.toLong())
        Harness.idle()
    }

    /** Logs in and opens the Ablage home with today's jobs: the base folder, the activity, the job folder of Ahornweg 3. */
    private fun openToday(): Triple<File, MainActivity, File> {
        val dir = Ablage.setUp(tmp.root)
        val a = Ablage.open(Harness.launchMain().get(), s, dir)
        list = a.findViewById(R.id.listHome)
        waitUntil("today's jobs") { Ablage.rowOf(list, "Ahornweg 3") >= 0 }
        return Triple(dir, a, dir.walkTopDown().first { it.isDirectory && it.name.endsWith("Ahornweg 3") })
    }

    @Test
    fun noteExtraDataAddFilesOpenFolderAndArchiveTheDay() {
        val (dir, a, job) = openToday()

        // Note: typed, saved into the job folder, shown again next time.
        menu(a, "Ahornweg 3", a.getString(R.string.job_menu_note))
        var d = Harness.latestDialog() as AlertDialog
        Harness.find(d.window!!.decorView, EditText::class.java).single().setText("Schlüssel beim Nachbarn ")
        Harness.clickPositive(d)
        assertEquals(a.getString(R.string.note_saved), Harness.latestToast())
        assertEquals("Schlüssel beim Nachbarn", File(job, ObjectExtras.NOTE_FILE).readText())
        menu(a, "Ahornweg 3", a.getString(R.string.job_menu_note))
        d = Harness.latestDialog() as AlertDialog
        assertEquals("Schlüssel beim Nachbarn", Harness.find(d.window!!.decorView, EditText::class.java).single().text.toString())
        d.dismiss()

        // Extra data of today's appointment: hint first, then the fields; phone and mail open dialer and mail app.
        menu(a, "Ahornweg 3", a.getString(R.string.job_menu_zusatzdaten))
        d = Harness.latestDialog() as AlertDialog
        val texts = Harness.dialogTexts(d)
        assertTrue(texts.toString(), texts.containsAll(listOf("Hinweis", "Hund im Garten", "Kundennummer", "K-88121")))
        assertTrue(texts.indexOf("Hinweis") < texts.indexOf("Kundennummer"))
        Harness.tapText(d.window!!.decorView, "+49 170 1234567")
        val dial = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertTrue(dial.data.toString(), dial.data.toString().startsWith("tel:") && dial.data.toString().contains("1701234567"))
        Harness.tapText(d.window!!.decorView, "albers@example.org")
        val mail = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:albers@example.org", mail.data.toString())
        d.dismiss()

        // Add files: the document picker returns a plan and a photo from the phone's storage.
        val downloads = File(FolderDocumentsProvider.current().storageRoot, "Download").apply { mkdirs() }
        val plan = File(downloads, "plan.pdf").apply { writeText("%PDF-1.4 plan") }
        val photo = File(downloads, "vorher.jpg").apply { writeBytes(Ablage.jpeg()) }
        menu(a, "Ahornweg 3", a.getString(R.string.job_menu_add_files))
        Picker.answer(a, FolderDocumentsProvider.documentUri(plan), FolderDocumentsProvider.documentUri(photo))
        waitUntil("files copied") { Harness.latestToast() == a.getString(R.string.files_added_ok, 2) }
        assertEquals("%PDF-1.4 plan", File(job, "plan.pdf").readText())
        assertTrue(File(job, "vorher.jpg").readBytes().contentEquals(photo.readBytes()))

        // Open the folder: the explorer shows the job folder's files.
        menu(a, "Ahornweg 3", a.getString(R.string.job_menu_folder))
        assertTrue(a.findViewById<View>(R.id.panelExplorer).isShown)
        val grid = a.findViewById<android.widget.GridView>(R.id.gridExplorer)
        assertTrue(Ablage.rowOf(grid, "plan.pdf") >= 0 && Ablage.rowOf(grid, "vorher.jpg") >= 0)
        assertTrue(a.findViewById<TextView>(R.id.txtExplorerPath).text.toString().endsWith("Ahornweg 3"))

        // Archive the day: the other jobs have no photos yet, so the warning asks first; the day goes to the archive.
        a.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabAblage).getTabAt(0)!!.select()
        Harness.idle()
        val home = a
        waitUntil("home again") { list.isShown && Ablage.rowOf(list, "Ahornweg 3") >= 0 }
        val total = list.adapter.count
        menu(home, "Ahornweg 3", a.getString(R.string.job_menu_archive_day))
        d = Harness.latestDialog() as AlertDialog
        assertTrue(Harness.dialogTexts(d).contains(a.getString(R.string.archive_warn_empty, total - 1, total)))
        Harness.clickPositive(d)
        val archive = File(dir, FolderPrefs.getArchiveFolderName(a))
        waitUntil("archived") { !job.exists() && archive.walkTopDown().any { it.name == "vorher.jpg" } }
        val leaf = archive.walkTopDown().first { it.name == "vorher.jpg" }.parentFile!!
        assertTrue(leaf.name, leaf.name.endsWith("Ahornweg 3"))
        assertTrue(File(leaf, ObjectExtras.NOTE_FILE).isFile)
        assertFalse(File(dir, job.parentFile!!.name).exists() && job.parentFile!!.listFiles()!!.any { it.name.endsWith("Ahornweg 3") })
    }

    @Test
    fun aPhotoThatCannotBeCopiedKeepsTheJobOnThePhoneUntilTheArchiveHasItWhole() {
        val (dir, a, job) = openToday()
        val photo = Ablage.jpeg()
        File(job, "vorher.jpg").writeBytes(photo)
        val damaged = File(job, "nachher.jpg").apply { writeBytes(photo) }
        var broken = true
        Ablage.unreadable(damaged) { broken }
        val archive = File(dir, FolderPrefs.getArchiveFolderName(a))
        fun archiveDay() {
            a.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabAblage).getTabAt(0)!!.select()
            waitUntil("home again") { list.isShown && Ablage.rowOf(list, "Ahornweg 3") >= 0 }
            val toasts = org.robolectric.shadows.ShadowToast.shownToastCount()
            menu(a, "Ahornweg 3", a.getString(R.string.job_menu_archive_day))
            Harness.clickPositive(Harness.latestDialog()!!)
            waitUntil("archive run") {
                org.robolectric.shadows.ShadowToast.shownToastCount() > toasts && Harness.latestToast()!!.contains("archiviert")
            }
        }

        // First run: the photo that fails to copy keeps the job folder, with both photos, on the phone.
        archiveDay()
        assertTrue(damaged.isFile && File(job, "vorher.jpg").isFile)
        val leaf = archive.walkTopDown().first { it.name == "vorher.jpg" }.parentFile!!
        assertFalse(File(leaf, "nachher.jpg").exists())
        // Second run merges into the archived folder; the copy fails again, so the job stays again.
        archiveDay()
        assertTrue(damaged.isFile)
        // Once the photo can be read, the archive takes it and the job leaves the phone.
        broken = false
        archiveDay()
        assertFalse(job.exists())
        assertTrue(File(leaf, "nachher.jpg").readBytes().contentEquals(photo))
    }
}
