/*
 * Checks the setup gate at first start. On a fresh install AppStart.launch returns SetupActivity.
 * Skipping the folder completes setup, keeps the typed day prefix and hands off to MainActivity,
 * which the test builds from the recorded Intent and finds showing its hub. Pressing Done without
 * a folder keeps setup open and shows the need-a-folder hint.
 */
package de.valrenia.montageablage

import android.view.View
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import de.valrenia.stubs.start.AppRunner
import de.valrenia.stubs.start.AppStart
import de.valrenia.stubs.start.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The start: the setup gate on a fresh install, then the hub once setup is complete. */
@RunWith(AppRunner::class)
class StartTest {

    @Test
    fun freshInstallShowsSetupThenSkippingTheFolderOpensTheHub() {
        val setup = AppStart.launch()
        assertTrue("setup gate", setup is SetupActivity)
        setup.findViewById<EditText>(R.id.edtSetupPrefix).setText("BAU")
        setup.findViewById<View>(R.id.btnSetupSkipFolder).performClick()

        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        assertTrue(FolderPrefs.isSetupComplete(ctx))
        assertEquals("BAU", FolderPrefs.getDayPrefix(ctx))
        val next = shadowOf(setup).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertFalse(main.isFinishing)
        assertTrue(main.findViewById<View>(R.id.panelHub).isShown)
        // The hub has rendered some visible text.
        assertTrue(Screen.texts(main.window.decorView).isNotEmpty())
    }

    @Test
    fun doneWithoutFolderIsRefused() {
        val setup = AppStart.launch() as SetupActivity
        setup.findViewById<View>(R.id.btnSetupDone).performClick()
        // Done without a folder leaves the activity running and setup incomplete.
        assertFalse(setup.isFinishing)
        assertFalse(FolderPrefs.isSetupComplete(setup))
        assertTrue(Screen.texts(setup.window.decorView).contains(setup.getString(R.string.setup_need_base)))
    }
}
