/*
 * Runs a camera screen that takes photos one after another and saves each into the folder passed
 * in the intent extras, tagging each photo with the current GPS position when one is available.
 * onCreate resolves the folder and binds the views, then starts a chain of steps: camera
 * permission, then location permission and GPS, then prepareCamera. prepareCamera finds the back
 * lenses, builds a chip for each lens and binds a preview and an ImageCapture through CameraX.
 * takePhoto writes each shot to a temporary file in cacheDir, adds EXIF GPS data, hands the file
 * to FolderHelper and reports the result on the UI thread. The capturing flag allows only one shot
 * at a time and decides whether onDestroy or the pending capture callback shuts down the executor.
 */
package de.valrenia.montageablage

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Typeface
import android.hardware.camera2.CameraCharacteristics
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Kamera-Loop: viele Fotos nacheinander in einen vorher gewaehlten Zielordner.
 */
class CaptureActivity : AppCompatActivity() {

    /**
     * One selectable back camera: the chip label, its Camera2 id, its shortest focal length in mm,
     * and a selector that matches only that id.
     */
    private data class LensOption(
        val label: String,
        val cameraId: String,
        val focalMm: Float,
        val selector: CameraSelector
    )

    /**
     * These views are bound in onCreate only after a folder target is confirmed, so nothing may
     * read them before that point.
     */
    private lateinit var previewView: PreviewView
    private lateinit var captureFlash: View
    private lateinit var txtTarget: TextView
    private lateinit var txtCount: TextView
    private lateinit var txtZoomLabel: TextView
    private lateinit var txtGps: TextView
    private lateinit var lensButtonRow: LinearLayout
    private lateinit var btnShutter: View
    private lateinit var shutterInner: View
    private lateinit var btnDone: ImageButton
    private lateinit var btnClose: ImageButton

    /**
     * Starts as the parsed extra and may be replaced by the two FolderHelper resolutions in
     * onCreate; takePhoto does nothing while it is null.
     */
    private var folderUri: Uri? = null
    private var imageCapture: ImageCapture? = null
    private var boundCamera: Camera? = null
    /**
     * Index into lenses. prepareCamera sets it, chip clicks change it, and highlightLensButtons
     * compares it with each chip's position.
     */
    private var selectedLensIndex = 0
    private var lenses: List<LensOption> = emptyList()
    private var photoCount = 0
    /**
     * True from the start of takePhoto until a capture callback resets it on the UI thread. It
     * blocks a second shot and tells onDestroy to leave the executor running.
     */
    private var capturing = false
    private var scaleDetector: ScaleGestureDetector? = null
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Single thread that runs the capture callbacks, including the file copy. Once released it is
     * null, and takePicture then falls back to the main executor.
     */
    private var cameraExecutor: ExecutorService? = null
    private var gpsSession: PhotoLocationHelper.Session? = null
    /**
     * Latest fix delivered by the GPS listener, possibly null. It feeds the status label, the
     * pre-shot warning and locationForCapture.
     */
    private var lastGpsFix: PhotoLocationHelper.Fix? = null
    /**
     * Main-looper handler for the delayed flash fade; onDestroy clears its pending callbacks.
     */
    private val flashHandler = Handler(Looper.getMainLooper())

    /**
     * A granted permission continues to the location step. Without the camera the screen has no
     * purpose, so a denial closes it.
     */
    private val requestCamera =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) ensureLocationThenCamera()
            else {
                Toast.makeText(this, R.string.err_camera_permission, Toast.LENGTH_LONG).show()
                finish()
            }
        }

    /**
     * Either fine or coarse location is enough to start GPS. The camera is prepared in every case,
     * so photos can still be taken without a location.
     */
    private val requestLocation =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { perms ->
            val fine = perms[Manifest.permission.ACCESS_FINE_LOCATION] == true
            val coarse = perms[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            if (!fine && !coarse) {
                txtGps.setText(R.string.capture_gps_denied)
                txtGps.setTextColor(0xFFFFAB91.toInt())
                Toast.makeText(this, R.string.err_location_permission, Toast.LENGTH_LONG).show()
            } else {
                startGps()
            }
            prepareCamera()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture)
        UiInsets.apply(this, findViewById(R.id.captureRoot))

        // The folder arrives as a string extra, written by the intent() helper in the companion
        // object.
        folderUri = intent?.getStringExtra(EXTRA_FOLDER_URI)?.let { Uri.parse(it) }
        val folderName = intent?.getStringExtra(EXTRA_FOLDER_NAME).orEmpty()

        // Without a target there is nowhere to save, so the activity returns before any view or
        // camera setup.
        if (folderUri == null) {
            Toast.makeText(this, R.string.err_no_photo_target, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The two resolutions run in this order, and the second works on the result of the first.
        // Each step keeps the previous URI when its helper returns null.
        FolderHelper.resolveWritableDir(this, folderUri!!)?.let { folderUri = it.uri }
        FolderHelper.resolveTreeDocumentUri(this, folderUri!!)?.let { folderUri = it }

        previewView = findViewById(R.id.previewView)
        captureFlash = findViewById(R.id.captureFlash)
        txtTarget = findViewById(R.id.txtCaptureTarget)
        txtCount = findViewById(R.id.txtCaptureCount)
        txtZoomLabel = findViewById(R.id.txtZoomLabel)
        txtGps = findViewById(R.id.txtCaptureGps)
        lensButtonRow = findViewById(R.id.lensButtonRow)
        btnShutter = findViewById(R.id.btnCaptureShutter)
        shutterInner = findViewById(R.id.captureShutterInner)
        btnDone = findViewById(R.id.btnCaptureDone)
        btnClose = findViewById(R.id.btnCaptureClose)

        // A blank folder name falls back to the generic browse_folder text.
        txtTarget.text = folderName.ifBlank { getString(R.string.browse_folder) }
        updateCountLabel()

        setupPinchZoom()

        btnDone.setOnClickListener { finish() }
        btnClose.setOnClickListener { finish() }
        btnShutter.setOnClickListener { takePhoto() }

        // The executor is created before the permission chain starts, so it exists by the time the
        // shutter can be pressed.
        cameraExecutor = Executors.newSingleThreadExecutor()

        // If the permission is already granted, the system dialog is skipped.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            ensureLocationThenCamera()
        } else {
            requestCamera.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Posting the update defers it until the view has handled the change, so the rotation given to
     * ImageCapture comes from the new display state.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        previewView.post { updateCaptureRotation() }
    }

    override fun onDestroy() {
        flashHandler.removeCallbacksAndMessages(null)
        // Stops location updates so the listener no longer touches this activity's views.
        gpsSession?.stop()
        gpsSession = null
        // A running capture still needs the executor for its callback, which shuts it down then.
        if (!capturing) releaseCameraExecutor()
        super.onDestroy()
    }

    private fun releaseCameraExecutor() {
        cameraExecutor?.shutdown()
        cameraExecutor = null
    }

    /**
     * The request is skipped only when both fine and coarse location are already granted.
     * Otherwise the label shows "searching" and the requestLocation callback calls prepareCamera
     * later.
     */
    private fun ensureLocationThenCamera() {
        if (PhotoLocationHelper.hasFineLocation(this) && PhotoLocationHelper.hasCoarseLocation(this)) {
            startGps()
            prepareCamera()
        } else {
            txtGps.setText(R.string.capture_gps_searching)
            requestLocation.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }
    }

    /**
     * Any previous session is stopped first so that only one listener updates lastGpsFix. A null
     * result from start means GPS could not run, and the label shows that.
     */
    private fun startGps() {
        gpsSession?.stop()
        gpsSession = PhotoLocationHelper.start(this, object : PhotoLocationHelper.Listener {
            override fun onFix(fix: PhotoLocationHelper.Fix?) {
                lastGpsFix = fix
                updateGpsLabel(fix)
            }
        })
        if (gpsSession == null) {
            txtGps.setText(R.string.capture_gps_denied)
            txtGps.setTextColor(0xFFFFAB91.toInt())
        }
    }

    /**
     * Label states: no fix shows searching, a stale fix shows stale, a fresh accurate fix shows OK
     * with its accuracy in metres, and a fresh inaccurate fix shows poor with its accuracy.
     */
    private fun updateGpsLabel(fix: PhotoLocationHelper.Fix?) {
        if (fix == null) {
            txtGps.setText(R.string.capture_gps_searching)
            txtGps.setTextColor(0xFFFFCC80.toInt())
            return
        }
        if (!fix.isFresh()) {
            txtGps.text = getString(R.string.capture_gps_stale)
            txtGps.setTextColor(0xFFFFCC80.toInt())
            return
        }
        if (fix.isAccurate()) {
            txtGps.text = getString(R.string.capture_gps_ok, fix.accuracyM)
            txtGps.setTextColor(0xFFA5D6A7.toInt())
        } else {
            txtGps.text = getString(R.string.capture_gps_poor, fix.accuracyM)
            txtGps.setTextColor(0xFFFFAB91.toInt())
        }
    }

    /**
     * Each scale event multiplies the current zoom ratio and clamps it to the camera's range. For
     * example, ratio 2.0 with scaleFactor 1.1 gives 2.2, which becomes 2.0 if the maximum is 2.0.
     * Returning true makes the detector measure the next factor from this event.
     */
    private fun setupPinchZoom() {
        scaleDetector = ScaleGestureDetector(
            this,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    val cam = boundCamera ?: return false
                    val state = cam.cameraInfo.zoomState.value ?: return false
                    val newZoom = (state.zoomRatio * detector.scaleFactor)
                        .coerceIn(state.minZoomRatio, state.maxZoomRatio)
                    cam.cameraControl.setZoomRatio(newZoom)
                    syncZoomUi(newZoom)
                    return true
                }
            }
        )
        // The listener consumes every touch on the preview, so pinching is the only gesture that
        // does anything there.
        previewView.setOnTouchListener { _, ev ->
            scaleDetector?.onTouchEvent(ev)
            true
        }
    }

    /**
     * The provider listener runs on the main executor, so building the lens chips and binding
     * happen on the UI thread. Any exception shows a toast and closes the screen.
     */
    private fun prepareCamera() {
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            try {
                val provider = providerFuture.get()
                cameraProvider = provider
                lenses = discoverBackLenses(provider)
                // When no back lens could be read, a single default back camera is offered with
                // the wide label and a 4 mm focal length.
                if (lenses.isEmpty()) {
                    lenses = listOf(
                        LensOption(
                            getString(R.string.capture_lens_wide),
                            "default",
                            4f,
                            CameraSelector.DEFAULT_BACK_CAMERA
                        )
                    )
                }

                // Picks the first lens labelled wide, then the lens whose focal length is closest
                // to 4 mm, then index 0. discoverBackLenses gives the lens closest to 4 mm a ratio
                // of exactly 1 and so the wide label, which means the first test normally matches.
                selectedLensIndex = lenses.indexOfFirst { it.label == getString(R.string.capture_lens_wide) }
                    .takeIf { it >= 0 }
                    ?: lenses.minByOrNull { kotlin.math.abs(it.focalMm - 4f) }?.let { lenses.indexOf(it) }
                    ?: 0

                buildLensButtons()
                bindSelectedLens()
            } catch (e: Exception) {
                Toast.makeText(
                    this,
                    getString(R.string.err_camera) + " (${e.message ?: ""})",
                    Toast.LENGTH_LONG
                ).show()
                finish()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * For each back camera, keeps its shortest focal length and labels it by its ratio to the
     * focal length closest to 4 mm. Example: focal lengths 2.2, 4.3 and 13 give a reference of 4.3
     * and ratios 0.51, 1.0 and 3.02, which become ultra-wide, wide and tele "3".
     */
    private fun discoverBackLenses(provider: ProcessCameraProvider): List<LensOption> {
        data class RawLens(
            val cameraId: String,
            val focalMm: Float
        )

        val raw = mutableListOf<RawLens>()
        for (cameraInfo in provider.availableCameraInfos) {
            try {
                val info = Camera2CameraInfo.from(cameraInfo)
                if (info.getCameraCharacteristic(CameraCharacteristics.LENS_FACING) !=
                    CameraCharacteristics.LENS_FACING_BACK
                ) continue

                val cameraId = info.cameraId
                val focals = info.getCameraCharacteristic(
                    CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS
                ) ?: floatArrayOf(4f)
                val minFocal = focals.minOrNull() ?: 4f
                raw.add(RawLens(cameraId, minFocal))
            } catch (_: Exception) {
                // Kamera ohne lesbare Camera2-Daten ueberspringen
            }
        }

        if (raw.isEmpty()) return emptyList()

        // Sorting by focal length places the chips in order from widest to longest.
        val sorted = raw.sortedBy { it.focalMm }
        val wideFocal = sorted.minByOrNull { kotlin.math.abs(it.focalMm - 4f) }?.focalMm
            ?: sorted[sorted.size / 2].focalMm

        val mapped = sorted.map { lens ->
            val ratio = lens.focalMm / wideFocal.coerceAtLeast(0.1f)
            val label = when {
                ratio < 0.75f -> getString(R.string.capture_lens_uw)
                // Ratios within 0.2 of 1 count as wide. Longer lenses show the rounded ratio,
                // raised to at least 1.5; for example, 5.5/4.3=1.28 becomes 1.5 and is shown as
                // "2" under half-up formatting.
                kotlin.math.abs(ratio - 1f) < 0.2f -> getString(R.string.capture_lens_wide)
                else -> getString(
                    R.string.capture_lens_tele,
                    String.format(java.util.Locale.GERMANY, "%.0f", ratio.coerceAtLeast(1.5f))
                )
            }
            LensOption(
                label = label,
                cameraId = lens.cameraId,
                focalMm = lens.focalMm,
                selector = CameraSelector.Builder()
                    .addCameraFilter { cameras ->
                        cameras.filter {
                            try {
                                Camera2CameraInfo.from(it).cameraId == lens.cameraId
                            } catch (_: Exception) {
                                false
                            }
                        }
                    }
                    .build()
            )
        }

        // If an id appears more than once, the entry with the shortest focal length is kept
        // because the list is already sorted.
        return mapped.distinctBy { it.cameraId }
    }

    private fun buildLensButtons() {
        lensButtonRow.removeAllViews()
        // A single lens offers no choice, so the row is hidden.
        if (lenses.size <= 1) {
            lensButtonRow.visibility = View.GONE
            return
        }
        lensButtonRow.visibility = View.VISIBLE
        // 44dp and 8dp are converted to pixels; at density 2.75 this gives 121 px chips and 22 px
        // gaps.
        val size = (44 * resources.displayMetrics.density).toInt()
        val margin = (8 * resources.displayMetrics.density).toInt()

        lenses.forEachIndexed { index, lens ->
            val chip = TextView(this).apply {
                text = lens.label
                textSize = 13f
                gravity = Gravity.CENTER
                setTypeface(typeface, Typeface.BOLD)
                background = ContextCompat.getDrawable(this@CaptureActivity, R.drawable.bg_capture_chip)
                setTextColor(0xFFFFFFFF.toInt())
                layoutParams = LinearLayout.LayoutParams(size, size).apply {
                    if (index > 0) marginStart = margin
                }
                setOnClickListener {
                    selectedLensIndex = index
                    bindSelectedLens()
                    highlightLensButtons()
                }
            }
            lensButtonRow.addView(chip)
        }
        highlightLensButtons()
    }

    private fun highlightLensButtons() {
        // A chip's position matches its lens index because buildLensButtons adds the chips in lens
        // order.
        for (i in 0 until lensButtonRow.childCount) {
            val chip = lensButtonRow.getChildAt(i) as? TextView ?: continue
            val selected = i == selectedLensIndex
            chip.setBackgroundResource(
                if (selected) R.drawable.bg_capture_chip_selected else R.drawable.bg_capture_chip
            )
            chip.setTextColor(if (selected) 0xFF111111.toInt() else 0xFFFFFFFF.toInt())
        }
    }

    /**
     * Uses the preview's display, then the window's default display, then ROTATION_0 when neither
     * is attached.
     */
    private fun currentDisplayRotation(): Int =
        previewView.display?.rotation
            ?: windowManager.defaultDisplay?.rotation
            ?: Surface.ROTATION_0

    private fun updateCaptureRotation() {
        val rotation = currentDisplayRotation()
        imageCapture?.targetRotation = rotation
    }

    /**
     * Each call builds a fresh preview and capture for the current rotation. unbindAll runs first
     * so only the chosen lens stays bound. A binding failure shows a short toast but keeps the
     * screen open.
     */
    private fun bindSelectedLens() {
        val provider = cameraProvider ?: return
        val lens = lenses.getOrNull(selectedLensIndex) ?: return

        try {
            val rotation = currentDisplayRotation()
            val preview = Preview.Builder().setTargetRotation(rotation).build().also {
                it.setSurfaceProvider(previewView.surfaceProvider)
            }
            val capture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setTargetRotation(rotation)
                .build()
            imageCapture = capture

            provider.unbindAll()
            boundCamera = provider.bindToLifecycle(
                this,
                lens.selector,
                preview,
                capture
            )
            // Each bind observes the new camera's zoom state for the activity's lifecycle, so the
            // label also follows zoom changes from the camera itself.
            boundCamera?.cameraInfo?.zoomState?.observe(this) { state ->
                state?.let { syncZoomUi(it.zoomRatio) }
            }
            highlightLensButtons()
        } catch (e: Exception) {
            Toast.makeText(
                this,
                getString(R.string.err_camera) + " (${e.message ?: ""})",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun syncZoomUi(zoom: Float) {
        txtZoomLabel.text = formatZoom(zoom)
    }

    /**
     * The German locale gives a decimal comma, so 1.5 is shown as "1,5".
     */
    private fun formatZoom(z: Float): String {
        val s = String.format(java.util.Locale.GERMANY, "%.1f", z)
        return getString(R.string.capture_zoom_fmt, s)
    }

    private fun photoFileName(): String = FolderHelper.newPhotoFileName()

    /**
     * A fresh cached fix wins. A missing or stale fix falls back to the session's last location,
     * or null when there is no session.
     */
    private fun locationForCapture(): Location? {
        val fix = lastGpsFix
        if (fix == null) return gpsSession?.lastLocation()
        return if (fix.isFresh()) fix.location else gpsSession?.lastLocation()
    }

    /**
     * Cancelling and resetting the animation first makes rapid taps restart from full size. The
     * shutter shrinks to 0.82 in 70 ms, then springs back in 140 ms with overshoot.
     */
    private fun animateShutterPress() {
        shutterInner.animate().cancel()
        shutterInner.scaleX = 1f
        shutterInner.scaleY = 1f
        shutterInner.animate()
            .scaleX(0.82f)
            .scaleY(0.82f)
            .setDuration(70)
            .withEndAction {
                shutterInner.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(140)
                    .setInterpolator(OvershootInterpolator(1.4f))
                    .start()
            }
            .start()
    }

    /**
     * The overlay is shown at 0.85 alpha, held for 50 ms through flashHandler, then faded out over
     * 120 ms and hidden.
     */
    private fun flashPreview() {
        captureFlash.animate().cancel()
        captureFlash.alpha = 0.85f
        captureFlash.visibility = View.VISIBLE
        flashHandler.postDelayed({
            captureFlash.animate()
                .alpha(0f)
                .setDuration(120)
                .withEndAction { captureFlash.visibility = View.GONE }
                .start()
        }, 50)
    }

    private fun takePhoto() {
        // The flag is set and the button disabled before the asynchronous call, so double taps
        // cannot start overlapping captures.
        if (capturing) return
        val capture = imageCapture ?: return
        val target = folderUri ?: return
        capturing = true
        btnShutter.isEnabled = false
        animateShutterPress()
        flashPreview()
        updateCaptureRotation()

        // A fresh but inaccurate fix warns about poor accuracy, and a missing or stale fix warns
        // that there is no position. A fresh accurate fix shows no toast. The shot is taken in
        // every case.
        val fix = lastGpsFix
        if (fix != null && fix.isFresh() && !fix.isAccurate()) {
            Toast.makeText(
                this,
                getString(R.string.capture_gps_poor, fix.accuracyM),
                Toast.LENGTH_SHORT
            ).show()
        } else if (fix == null || !fix.isFresh()) {
            Toast.makeText(this, R.string.capture_gps_none, Toast.LENGTH_SHORT).show()
        }

        // The temporary file is named by the current time in milliseconds; only one capture runs
        // at a time.
        val tmpDir = File(cacheDir, "camera").apply { mkdirs() }
        val tmp = File(tmpDir, "capture_${System.currentTimeMillis()}.jpg")
        // The location is chosen once and used both for the CameraX metadata and for the EXIF
        // write after saving.
        val gpsLocation = locationForCapture()

        val metadata = ImageCapture.Metadata().apply {
            location = gpsLocation
        }
        val outputOptions = ImageCapture.OutputFileOptions.Builder(tmp)
            .setMetadata(metadata)
            .build()

        // While the executor exists, the callbacks and the copy into the folder run on that
        // background thread, and view changes go through runOnUiThread.
        capture.takePicture(
            outputOptions,
            cameraExecutor ?: ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    PhotoLocationHelper.writeExifGps(tmp, gpsLocation)
                    // null bedeutet Erfolg, sonst Fehlertext
                    val result = try {
                        FolderHelper.savePhotoFromFile(
                            this@CaptureActivity,
                            target,
                            tmp,
                            photoFileName()
                        )
                    } catch (e: Exception) {
                        // Failure text is cut to 40 characters, with a generic word when the
                        // exception has no message.
                        e.message?.take(40) ?: "Fehler"
                    }
                    // The temporary file is deleted whether the copy succeeded or failed.
                    tmp.delete()
                    runOnUiThread {
                        capturing = false
                        btnShutter.isEnabled = true
                        // If the activity was destroyed during the shot, onDestroy skipped the
                        // shutdown, so it happens here.
                        if (isDestroyed) releaseCameraExecutor()
                        if (result == null) {
                            photoCount++
                            updateCountLabel()
                            Toast.makeText(this@CaptureActivity, R.string.photo_saved, Toast.LENGTH_SHORT)
                                .show()
                        } else {
                            Toast.makeText(
                                this@CaptureActivity,
                                getString(R.string.err_photo) + " ($result)",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }

                override fun onError(exception: ImageCaptureException) {
                    // The temporary file is discarded and the shutter re-enabled, the same as
                    // after a failed save.
                    tmp.delete()
                    runOnUiThread {
                        capturing = false
                        if (isDestroyed) releaseCameraExecutor()
                        btnShutter.isEnabled = true
                        Toast.makeText(
                            this@CaptureActivity,
                            getString(R.string.err_photo) + " (${exception.message})",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        )
    }

    /**
     * Counts only the successful saves made by this activity instance.
     */
    private fun updateCountLabel() {
        txtCount.text = getString(R.string.capture_count_short, photoCount)
    }

    companion object {
        const val EXTRA_FOLDER_URI = "folder_uri"
        const val EXTRA_FOLDER_NAME = "folder_name"

        /**
         * Writes the URI as a string under the same keys that onCreate reads, so callers should
         * start the screen through this helper.
         */
        fun intent(ctx: Context, folderUri: Uri, folderName: String): Intent =
            Intent(ctx, CaptureActivity::class.java)
                .putExtra(EXTRA_FOLDER_URI, folderUri.toString())
                .putExtra(EXTRA_FOLDER_NAME, folderName)
    }
}
