package de.valrenia.montageablage

import android.view.View
import de.valrenia.stubs.device.FolderDocumentsProvider
import org.junit.Assert.assertTrue
import java.io.File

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
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(Harness.app) // the test WorkManager runs enqueued work synchronously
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

    /** Reading [file] through the storage fails midway (a damaged file) as long as [broken] says so. */
    fun unreadable(file: File, broken: () -> Boolean = { true }) {
        val uri = FolderDocumentsProvider.documentUriInTree(FolderPrefs.getBaseUri(Harness.app)!!, file)
        org.robolectric.Shadows.shadowOf(Harness.app.contentResolver).registerInputStreamSupplier(uri) {
            if (broken()) object : java.io.InputStream() { override fun read(): Int = throw java.io.IOException("Lesefehler") } else null
        }
    }

    fun jpeg(): ByteArray {
        val bmp = android.graphics.Bitmap.createBitmap(32, 24, android.graphics.Bitmap.Config.ARGB_8888)
        bmp.eraseColor(android.graphics.Color.BLUE)
        return java.io.ByteArrayOutputStream().also { bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }
}
