package de.valrenia.montageablage

import android.Manifest
import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.exifinterface.media.ExifInterface
import de.valrenia.montageablage.Harness.waitUntil
import de.valrenia.stubs.device.FolderDocumentsProvider
import de.valrenia.stubs.netdate.NetDateStandIn
import de.valrenia.stubs.start.AppRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Today's job folders on the home list, photos into a job (CaptureActivity, GPS EXIF), the camera widget. */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val s = NetDateStandIn().start()

    @After
    fun stop() { Harness.settle(); s.stop() }

    @Test
    fun homeListTapOpensCameraWhoseShotLandsInTheJobFolderWithGps() {
        val dir = Ablage.setUp(tmp.root)
        File(dir, "200102_BAU_Glasfaser/Altweg 3").apply { mkdirs() }.resolve("IMG_1.jpg").writeBytes(Ablage.jpeg())
        val controller = Harness.launchMain()
        val a = Ablage.open(controller.get(), s, dir)
        val list = a.findViewById<ListView>(R.id.listHome)
        waitUntil("today's jobs") { Ablage.rowOf(list, "Ahornweg 3") >= 0 }
        val row = Ablage.rowOf(list, "Ahornweg 3")
        assertTrue(Ablage.rowTexts(list, row).contains(a.getString(R.string.home_status_open)))
        assertEquals(a.getString(R.string.home_archive_hint_days, 1), a.findViewById<TextView>(R.id.txtHomeArchiveHint).text.toString())
        val job = dir.walkTopDown().first { it.isDirectory && it.name.endsWith("Ahornweg 3") }

        // Tap on the job: it becomes the photo target and the camera opens on its folder.
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
        val camIntent = shadowOf(a).nextStartedActivity
        assertEquals(CaptureActivity::class.java.name, camIntent.component!!.className)
        assertEquals("Ahornweg 3", FolderPrefs.getActivePhotoName(a))

        // The home-screen widget shows the target; its camera button opens the camera on that folder.
        val widgets = shadowOf(AppWidgetManager.getInstance(a))
        val id = widgets.createWidget(CameraWidgetProvider::class.java, R.layout.widget_camera)
        val widget = widgets.getViewFor(id)
        assertEquals("Ahornweg 3", widget.findViewById<TextView>(R.id.txtWidgetTarget).text.toString())
        widget.findViewById<View>(R.id.btnWidgetCamera).performClick()
        val fromWidget = shadowOf(Harness.app).nextStartedActivity
        assertEquals(CaptureActivity::class.java.name, fromWidget.component!!.className)
        assertEquals(camIntent.getStringExtra(CaptureActivity.EXTRA_FOLDER_URI), fromWidget.getStringExtra(CaptureActivity.EXTRA_FOLDER_URI))

        // The camera screen: target name and a fresh GPS fix from the device's location service.
        shadowOf(Harness.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = a.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.52; longitude = 13.405; accuracy = 4f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        val cam = Robolectric.buildActivity(CaptureActivity::class.java, camIntent).setup().get()
        assertEquals("Ahornweg 3", cam.findViewById<TextView>(R.id.txtCaptureTarget).text.toString())
        assertEquals(cam.getString(R.string.capture_gps_ok, 4f), cam.findViewById<TextView>(R.id.txtCaptureGps).text.toString())

        // The host gives no camera frame: the image the camera delivers after the shutter goes through the
        // app's own save path (GPS EXIF into the shot, then the copy into the job folder).
        val shot = File(cam.cacheDir, "camera/capture_1.jpg").apply { parentFile!!.mkdirs(); writeBytes(Ablage.jpeg()) }
        assertTrue(PhotoLocationHelper.writeExifGps(shot, fix))
        val target = Uri.parse(camIntent.getStringExtra(CaptureActivity.EXTRA_FOLDER_URI))
        assertNull(FolderHelper.savePhotoFromFile(cam, target, shot, FolderHelper.newPhotoFileName()))
        val saved = job.listFiles()!!.single { it.name.endsWith(".jpg") }
        assertTrue(saved.name, saved.name.matches(Regex("""IMG_\d{8}_\d{6}\.jpg""")))
        val latLong = ExifInterface(saved.absolutePath).latLong!!
        assertEquals(52.52, latLong[0], 1e-4)
        assertEquals(13.405, latLong[1], 1e-4)

        // Back on the home list: one job has its photo, today can be archived with the older day.
        controller.pause().resume()
        // The fitter's Doku cloud is on: the new photo waits for the upload.
        val meta = listOf(a.getString(R.string.home_photos_count, 1), a.getString(R.string.home_status_ready), a.getString(R.string.cloud_status_open))
        waitUntil("photo counted") { Ablage.rowTexts(list, Ablage.rowOf(list, "Ahornweg 3")).contains(meta.joinToString(" · ")) }
        val n = list.adapter.count
        assertEquals(a.getString(R.string.home_progress, 1, n) + a.getString(R.string.home_progress_open, n - 1),
            a.findViewById<TextView>(R.id.txtHomeProgress).text.toString().lines().first())
        assertEquals(a.getString(R.string.home_archive_hint_mixed, 1), a.findViewById<TextView>(R.id.txtHomeArchiveHint).text.toString())
    }

    @Test
    fun cameraWithoutTargetFolderCloses() {
        val cam = Robolectric.buildActivity(CaptureActivity::class.java, android.content.Intent(Harness.app, CaptureActivity::class.java)).setup().get()
        assertTrue(cam.isFinishing)
        assertEquals(cam.getString(R.string.err_no_photo_target), Harness.latestToast())
    }
}
