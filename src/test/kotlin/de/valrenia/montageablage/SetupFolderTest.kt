package de.valrenia.montageablage

import android.view.View
import android.widget.EditText
import android.widget.TextView
import de.valrenia.stubs.device.FolderDocumentsProvider
import de.valrenia.stubs.device.Picker
import de.valrenia.stubs.start.AppRunner
import de.valrenia.stubs.start.AppStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The start's setup with a base folder picked in the system's folder picker (SAF tree). */
@RunWith(AppRunner::class)
class SetupFolderTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun pickingTheBaseFolderCreatesTheArchiveAndOpensTheHub() {
        val dir = File(tmp.root, "Montage")
        val tree = FolderDocumentsProvider.install(Harness.app, dir)
        val setup = AppStart.launch() as SetupActivity
        setup.findViewById<EditText>(R.id.edtSetupPrefix).setText("BAU")
        setup.findViewById<EditText>(R.id.edtSetupArchive).setText("Ablage-Archiv")

        // Cancelling the picker keeps the hint that a folder is needed.
        setup.findViewById<View>(R.id.btnSetupPickBase).performClick()
        Picker.cancel(setup)
        assertEquals(setup.getString(R.string.setup_need_base), setup.findViewById<TextView>(R.id.txtSetupHint).text.toString())

        setup.findViewById<View>(R.id.btnSetupPickBase).performClick()
        Picker.answer(setup, tree)
        assertEquals("Montage", setup.findViewById<TextView>(R.id.txtSetupBase).text.toString())
        assertEquals(setup.getString(R.string.setup_base_ok), setup.findViewById<TextView>(R.id.txtSetupHint).text.toString())
        assertEquals(tree, FolderPrefs.getBaseUri(setup))
        assertTrue("grant persisted", setup.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isWritePermission })

        setup.findViewById<View>(R.id.btnSetupDone).performClick()
        assertTrue(File(dir, "Ablage-Archiv").isDirectory)
        assertEquals("BAU", FolderPrefs.getDayPrefix(setup))
        assertEquals("Ablage-Archiv", FolderPrefs.getArchiveFolderName(setup))
        assertTrue(FolderPrefs.isSetupComplete(setup))
        assertFalse(FolderPrefs.isSetupAllowNoFolder(setup))
        assertTrue(setup.isFinishing)

        val next = shadowOf(setup).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertFalse(main.isFinishing)
        assertTrue(main.findViewById<View>(R.id.panelHub).isShown)
    }
}

/** Shared steps of the folder tests (setup with a SAF base folder, login, the Ablage area). */
internal object Ablage {
    /** A base folder "Montage" on disk behind the documents provider stand-in, set up as the user picked it. */
    fun setUp(root: File): File {
        val dir = File(root, "Montage").apply { mkdirs() }
        Harness.completeSetup(FolderDocumentsProvider.install(Harness.app, dir))
        return dir
    }

    /** Logs in as the fitter (today's appointments are filed into day folders) and opens the Ablage home. */
    fun open(a: MainActivity, s: de.valrenia.stubs.netdate.NetDateStandIn, dir: File): MainActivity {
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(Harness.app) // androidx.startup does not run on the host
        Harness.loginAs(a, s, "monteur", "montage123")
        (Harness.latestDialog() as? androidx.appcompat.app.AlertDialog)?.let { Harness.clickPositive(it) } // hub tour
        Harness.waitUntil("today's sync") { Harness.latestToast()?.endsWith(" Termine aktualisiert.") == true }
        assertTrue(dir.walkTopDown().any { it.isDirectory && it.name.endsWith("Ahornweg 3") })
        a.findViewById<View>(R.id.hubTileProjekt).performClick()
        Harness.idle()
        (Harness.latestDialog() as? androidx.appcompat.app.AlertDialog)
            ?.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE)?.performClick() // Projekt tour
        Harness.idle()
        return a
    }

    fun rowTexts(l: android.widget.AdapterView<*>, i: Int): List<String> =
        Harness.find(l.adapter.getView(i, null, l), android.widget.TextView::class.java)
            .filter { it.visibility == View.VISIBLE && !it.text.isNullOrBlank() }.map { it.text.toString() }

    fun rowOf(l: android.widget.AdapterView<*>, title: String): Int =
        (0 until l.adapter.count).firstOrNull { rowTexts(l, it).contains(title) } ?: -1

    fun jpeg(): ByteArray {
        val bmp = android.graphics.Bitmap.createBitmap(32, 24, android.graphics.Bitmap.Config.ARGB_8888)
        bmp.eraseColor(android.graphics.Color.BLUE)
        return java.io.ByteArrayOutputStream().also { bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }
}
