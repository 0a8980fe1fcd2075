package de.valrenia.montageablage

import android.content.Intent
import android.net.Uri
import de.valrenia.montageablage.Harness.waitUntil
import de.valrenia.stubs.device.FolderDocumentsProvider
import de.valrenia.stubs.netdate.NetDateStandIn
import de.valrenia.stubs.start.AppRunner
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipInputStream

/** The netdate://ablage links (object folder + camera, day groups) and the ZIP export shared via FileProvider. */
@RunWith(AppRunner::class)
class DeepLinkTest {
    /**
     * Kotlin needs the get: target so that JUnit finds the rule on a public getter.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private val s = NetDateStandIn().start()

    @After
    fun stop() { Harness.settle(); s.stop() }

    /**
     * setClass makes the VIEW intent explicit for MainActivity; get() returns the activity once
     * setup and the main-looper idle have run.
     */
    private fun link(uri: String): MainActivity =
        Harness.launchMain(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(Harness.app, MainActivity::class.java)).get()

    @Test
    fun objectLinkCreatesTheFolderWithMetaAndOpensTheCamera() {
        // The folder returned by Ablage.setUp is where the link's folder is expected to appear.
        val dir = Ablage.setUp(tmp.root)
        Ablage.open(Harness.launchMain().get(), s, dir)
        // The percent-encoding decodes to name "NS-12-Musterweg 1", and the phones "+49 170 1" and
        // "+49 171 2" are separated by a comma.
        val a = link("netdate://ablage?name=NS-12-Musterweg%201&project=Glasfaser%20Nordstadt&anschluss=NS-12" +
            "&street=Musterweg%201&phones=%2B49%20170%201,%2B49%20171%202&contactName=Frau%20Muster")
        val folder = File(dir, "NS-12-Musterweg 1")
        assertTrue(folder.isDirectory)
        // The status_created toast marks a new folder, as opposed to the status_exists toast
        // checked below.
        assertTrue(ShadowToast.showedToast(a.getString(R.string.status_created)))
        val meta = JSONObject(File(folder, FolderHelper.META_FILE).readText())
        assertEquals("Glasfaser Nordstadt", meta.optString("project"))
        // Only the second phone is looked for, which shows that the list was split at the comma
        // and not cut after the first entry.
        assertTrue(meta.toString(), meta.toString().contains("+49 171 2") && meta.toString().contains("Frau Muster"))
        // generateSequence drains Robolectric's started-activity queue until it returns null, and
        // lastOrNull keeps the last CaptureActivity intent among them.
        val cam = generateSequence { shadowOf(a).nextStartedActivity }.lastOrNull { it.component?.className == CaptureActivity::class.java.name }
        assertEquals("NS-12-Musterweg 1", cam!!.getStringExtra(CaptureActivity.EXTRA_FOLDER_NAME))
        // The folder URI extra must map back, through the stub documents provider, to the same
        // File that was checked above.
        assertEquals(folder, FolderDocumentsProvider.fileOf(Uri.parse(cam.getStringExtra(CaptureActivity.EXTRA_FOLDER_URI))))

        // The same link again finds the folder that exists.
        link("netdate://ablage?name=NS-12-Musterweg%201")
        // The second link's activity is not kept, so the string comes from the application
        // context.
        assertTrue(ShadowToast.showedToast(Harness.app.getString(R.string.status_exists)))
    }

    @Test
    fun linkWithoutProjektAccessIsRefused() {
        val dir = Ablage.setUp(tmp.root)
        // Ablage.open is not called before this link, unlike in the other tests. The link is
        // expected to be refused with the locked toast and to create nothing.
        val a = link("netdate://ablage?name=Musterweg%201")
        assertTrue(ShadowToast.showedToast(a.getString(R.string.hub_deeplink_locked)))
        // The check is that no entry in the base folder contains the name, whatever else setUp put
        // there.
        assertTrue(dir.list()!!.none { it.contains("Musterweg") })
    }

    @Test
    fun dayGroupLinksFileFoldersAndTheDayIsExportedAsZip() {
        val dir = Ablage.setUp(tmp.root)
        Ablage.open(Harness.launchMain().get(), s, dir)
        val day = "250301"
        // "%7C" is "|", so the folders are "Eiche 1", " " and "Buche 2". Only the two named ones
        // are asserted. The day group folder is day_prefix_project, which gives 250301_BAU_Wald.
        link("netdate://ablage/tag?folders=Eiche%201%7C%20%7CBuche%202&project=Wald&prefix=BAU&day=$day")
        assertTrue(File(dir, "${day}_BAU_Wald/Eiche 1").isDirectory)
        assertTrue(File(dir, "${day}_BAU_Wald/Buche 2").isDirectory)

        // The groups= form: a JSON list of groups with items.
        val groups = """[{"project":"Feld","items":[{"workName":"Acker 3","project":"x"}]}]"""
        // Uri.encode escapes the JSON so that it survives as one query value. The folder takes the
        // group's project "Feld", not the item's "x".
        link("netdate://ablage?groups=" + Uri.encode(groups) + "&prefix=BAU&day=$day")
        assertTrue(File(dir, "${day}_BAU_Feld/Acker 3").isDirectory)

        // A link without any folder says so.
        link("netdate://ablage/tag?project=Leer")
        // A day link with no folders and no groups gives the err_no_day toast.
        assertTrue(ShadowToast.showedToast(Harness.app.getString(R.string.err_no_day)))

        // "More" actions (Doku settings): ZIP of today's day folders, shared through the FileProvider.
        val a = link("netdate://ablage/tag?folders=Eiche%201&project=Wald&prefix=BAU&day=$day")
        val today = FolderHelper.todayYymmdd()
        // The first directory found walking the base folder whose name ends in "Ahornweg 3"
        // receives a three-byte image for the export.
        val job = dir.walkTopDown().first { it.isDirectory && it.name.endsWith("Ahornweg 3") }
        File(job, "IMG_1.jpg").writeBytes(byteArrayOf(1, 2, 3))
        // The settings action is opened through the toolbar menu, then the Doku row and then the
        // export button, in that order.
        assertTrue(a.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_ablage_settings, 0))
        a.findViewById<android.view.View>(R.id.rowSettingsNavDoku).performClick()
        a.findViewById<android.view.View>(R.id.btnMoreExport).performClick()
        assertTrue(ShadowToast.showedToast(a.getString(R.string.export_ok)))
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // These getParcelableExtra overloads take a class argument.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/zip", send.type)
        val zipUri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${a.packageName}.fileprovider", zipUri.authority)
        // The shared URI is read through the content resolver, so the entries are read via the
        // FileProvider; the list of entry names ends at the first null nextEntry.
        val names = ZipInputStream(a.contentResolver.openInputStream(zipUri)!!).use { z ->
            generateSequence { z.nextEntry?.name }.toList()
        }
        // Entries start with today's yymmdd, so today's job file must be inside the archive.
        assertTrue(names.toString(), names.any { it.startsWith(today) && it.endsWith("Ahornweg 3/IMG_1.jpg") })
        // No entry may contain the fixed day 250301, so the day folders the links created are left
        // out of today's export.
        assertTrue(names.toString(), names.none { it.contains(day) })
    }
}
