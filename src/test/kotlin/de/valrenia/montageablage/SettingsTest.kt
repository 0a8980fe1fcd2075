/*
 * Opens the settings panel through the toolbar menu and checks that each control writes
 * FolderPrefs: prefix and archive name, base folder through the fake picker, Wi-Fi-only sync and
 * the dark theme. Ablage.setUp prepares a base folder under tmp and returns it. The cleanup tests
 * build archive trees by hand, run the scan from the Doku section, confirm its report dialog and
 * poll with waitUntil for the results. The @After hook resets the process-wide night mode, so the
 * dark theme chosen here does not carry into other tests.
 */
package de.valrenia.montageablage

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import com.google.android.material.switchmaterial.SwitchMaterial
import de.valrenia.montageablage.Harness.waitUntil
import de.valrenia.stubs.device.FolderDocumentsProvider
import de.valrenia.stubs.device.Picker
import de.valrenia.stubs.start.AppRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import java.io.File

/** Settings — base folder, Doku settings, sync Wi-Fi only, app theme, cleanup scan and apply. */
@RunWith(AppRunner::class)
class SettingsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun systemTheme() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    /**
     * Each step runs Harness.idle, so the panel switch and the section switch have taken effect
     * before the next lookup.
     */
    private fun openSettings(a: MainActivity, row: Int) {
        assertTrue(a.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_ablage_settings, 0))
        Harness.idle()
        assertTrue(a.findViewById<View>(R.id.panelSettings).isShown)
        a.findViewById<View>(row).performClick()
        Harness.idle()
    }

    @Test
    fun baseFolderDokuSettingsWifiOnlyAndTheme() {
        Ablage.setUp(tmp.root)
        val a = Harness.launchMain().get()
        openSettings(a, R.id.rowSettingsNavDoku)
        // The label shows "Montage", the name of the base folder that Ablage.setUp made.
        assertEquals("Montage", a.findViewById<TextView>(R.id.txtSettingsBase).text.toString())

        a.findViewById<EditText>(R.id.edtSettingsPrefix).setText("NORD")
        a.findViewById<EditText>(R.id.edtSettingsArchive).setText("Altablage")
        a.findViewById<View>(R.id.btnSettingsSave).performClick()
        assertEquals(a.getString(R.string.msg_settings_saved), Harness.latestToast())
        assertEquals("NORD", FolderPrefs.getDayPrefix(a))
        assertEquals("Altablage", FolderPrefs.getArchiveFolderName(a))

        // Another base folder picked in the folder picker.
        val other = FolderDocumentsProvider.install(a, File(tmp.root, "Baustelle"))
        a.findViewById<View>(R.id.btnSettingsPickBase).performClick()
        Picker.answer(a, other)
        assertEquals(other, FolderPrefs.getBaseUri(a))
        assertEquals("Baustelle", a.findViewById<TextView>(R.id.txtSettingsBase).text.toString())

        // Sync only on Wi-Fi.
        a.onBackPressedDispatcher.onBackPressed()
        openSettings(a, R.id.rowSettingsNavSync)
        val wifi = a.findViewById<SwitchMaterial>(R.id.switchWifiSyncOnly)
        // Wi-Fi-only sync starts switched off, so a single click turns it on.
        assertFalse(wifi.isChecked)
        wifi.performClick()
        assertTrue(FolderPrefs.isWifiSyncOnly(a))

        // Dark theme.
        openSettings(a, R.id.rowSettingsNavApp)
        a.findViewById<View>(R.id.btnThemeDarkSettings).performClick() // AppCompat then recreates the activity
        // The stored mode 2 goes with AppCompat's MODE_NIGHT_YES, as the next assertion checks.
        assertEquals(2, FolderPrefs.getThemeMode(a))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun cleanupFindsStemRemnantsAndDuplicateArchiveEntries() {
        // The layout holds a day folder left over for a site already archived under Wald/NS-12. It
        // also holds the site "Eiche 1" archived twice, under NS-12 and under NS-13.
        val dir = Ablage.setUp(tmp.root)
        val arch = File(dir, FolderPrefs.getArchiveFolderName(Harness.app))
        File(arch, "Wald/NS-12/250301_Lindenplatz 1").apply { mkdirs() }.resolve("IMG_1.jpg").writeBytes(byteArrayOf(1))
        File(dir, "250301_BAU_Wald/Lindenplatz 1").mkdirs()
        val keep = File(arch, "Wald/NS-12/250302_Eiche 1").apply { mkdirs() }
        keep.resolve("IMG_1.jpg").writeBytes(byteArrayOf(1))
        keep.resolve("IMG_2.jpg").writeBytes(byteArrayOf(2))
        val copy = File(arch, "Wald/NS-13/250302_Eiche 1").apply { mkdirs() }
        copy.resolve("IMG_3.jpg").writeBytes(byteArrayOf(3))
        val a = Harness.launchMain().get()
        openSettings(a, R.id.rowSettingsNavDoku)
        a.findViewById<View>(R.id.btnMoreCleanup).performClick()
        waitUntil("report") { Harness.latestDialog() is AlertDialog }
        val d = Harness.latestDialog() as AlertDialog
        val text = Harness.dialogTexts(d).joinToString("\n")
        assertTrue(text, text.contains(a.getString(R.string.cleanup_summary, 3, 1, 1)))
        // The report names the leftover with its day folder and the archive place that already
        // holds it.
        assertTrue(text, text.contains("Lindenplatz 1 (250301_BAU_Wald) → Wald · NS-12"))
        assertTrue(text, text.contains("Eiche 1 ×2"))
        Harness.clickPositive(d) // both
        // The leftover day folder is removed and the NS-13 copy disappears. The next lines show
        // the archived photo stays and the copy's file moves into the kept folder.
        waitUntil("cleaned") { !File(dir, "250301_BAU_Wald").exists() && !copy.exists() }
        assertTrue(File(arch, "Wald/NS-12/250301_Lindenplatz 1/IMG_1.jpg").isFile)
        assertEquals(setOf("IMG_1.jpg", "IMG_2.jpg", "IMG_3.jpg"), keep.list()!!.toSet())
    }

    @Test
    fun cleanupKeepsADuplicateWhoseFilesCouldNotBeMerged() {
        val dir = Ablage.setUp(tmp.root)
        val arch = File(dir, FolderPrefs.getArchiveFolderName(Harness.app))
        val keep = File(arch, "Wald/NS-12/250302_Eiche 1").apply { mkdirs() }
        keep.resolve("IMG_1.jpg").writeBytes(byteArrayOf(1))
        keep.resolve("IMG_2.jpg").writeBytes(byteArrayOf(2))
        val damaged = File(arch, "Wald/NS-13/250302_Eiche 1").apply { mkdirs() }.resolve("IMG_3.jpg")
        damaged.writeBytes(byteArrayOf(3))
        // After this call the copy's file cannot be merged, as the assertions below show.
        Ablage.unreadable(damaged)
        val a = Harness.launchMain().get()
        openSettings(a, R.id.rowSettingsNavDoku)
        a.findViewById<View>(R.id.btnMoreCleanup).performClick()
        waitUntil("report") { Harness.latestDialog() is AlertDialog }
        Harness.clickPositive(Harness.latestDialog()!!) // merge the duplicate
        // Either result toast ends the wait, so a wrong outcome fails on the assertion instead of
        // timing out.
        val done = listOf(a.getString(R.string.cleanup_none), a.getString(R.string.cleanup_done_dupes, 1))
        waitUntil("cleanup result") { Harness.latestToast() in done }
        // The merge failed, so the file stays where it was and no copy of it appears in the kept
        // folder.
        assertEquals(a.getString(R.string.cleanup_none), Harness.latestToast())
        assertTrue(damaged.isFile)
        assertFalse(File(keep, "IMG_3.jpg").exists())
    }
}
