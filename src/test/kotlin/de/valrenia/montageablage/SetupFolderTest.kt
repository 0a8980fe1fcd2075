/*
 * Runs the first-start SetupActivity with a base folder chosen through a fake SAF tree.
 * FolderDocumentsProvider.install maps a temporary directory to a tree Uri, and Picker cancels or
 * answers the pending picker request. The test checks the hint after each picker outcome, the
 * stored Uri with its persisted write grant, and that Done creates the archive folder and saves
 * the prefix and archive name. It also checks that the next activity is MainActivity showing its
 * hub.
 */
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
        // The write grant has to be persisted for the tree to stay usable after the app restarts.
        assertTrue("grant persisted", setup.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isWritePermission })

        setup.findViewById<View>(R.id.btnSetupDone).performClick()
        // The archive folder appears under the chosen tree only on Done, using the name typed
        // before the pick.
        assertTrue(File(dir, "Ablage-Archiv").isDirectory)
        assertEquals("BAU", FolderPrefs.getDayPrefix(setup))
        assertEquals("Ablage-Archiv", FolderPrefs.getArchiveFolderName(setup))
        assertTrue(FolderPrefs.isSetupComplete(setup))
        // Setup finished with a folder, so the no-folder mode stays off.
        assertFalse(FolderPrefs.isSetupAllowNoFolder(setup))
        assertTrue(setup.isFinishing)

        // Robolectric records the started Intent instead of launching it, so the test builds
        // MainActivity from it by hand.
        val next = shadowOf(setup).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertFalse(main.isFinishing)
        assertTrue(main.findViewById<View>(R.id.panelHub).isShown)
    }
}
