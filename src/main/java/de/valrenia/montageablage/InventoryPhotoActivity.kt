/*
 * Runs a photo screen for one equipment entry: the user either shoots with CameraX or picks a
 * gallery image, and the chosen image is compressed, shown for review and returned as a file path.
 * After onCreate wires the buttons and the camera permission is confirmed, startCamera binds
 * preview and capture to this activity. takePhoto writes a raw JPEG into the cache, and
 * processSourceUri hands it or a gallery Uri to InventoryPhotoCompressor on a background thread,
 * then switches the layout from the capture bar to the review bar. backToCamera discards the
 * pending file and confirmPhoto returns it, so pendingFile links the review step to both exits.
 */
package de.valrenia.montageablage

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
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
 * Built-in camera (CameraX) or gallery, with a review step before the photo is used.
 */
class InventoryPhotoActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_EQUIPMENT_ID = "equipment_id"
        const val EXTRA_EQUIPMENT_NAME = "equipment_name"
        const val EXTRA_PHOTO_FILE = "photo_file"

        /**
         * Callers start the screen with this intent and read EXTRA_PHOTO_FILE from the RESULT_OK
         * data that confirmPhoto sets.
         */
        fun intent(ctx: Context, equipmentId: Int, name: String): Intent =
            Intent(ctx, InventoryPhotoActivity::class.java).apply {
                putExtra(EXTRA_EQUIPMENT_ID, equipmentId)
                putExtra(EXTRA_EQUIPMENT_NAME, name)
            }
    }

    private lateinit var previewView: PreviewView
    private lateinit var reviewImage: ImageView
    private lateinit var flashView: View
    private lateinit var captureBar: View
    private lateinit var reviewBar: View
    private lateinit var progress: ProgressBar
    private lateinit var shutterInner: View

    private var imageCapture: ImageCapture? = null
    private var cameraExecutor: ExecutorService? = null
    private var useFront = false
    /** Compressed JPEG waiting to be confirmed after review. */
    private var pendingFile: File? = null
    private var capturing = false

    private val flashHandler = Handler(Looper.getMainLooper())

    /**
     * A refused camera permission closes the whole screen instead of leaving only the gallery path
     * open.
     */
    private val requestCamera = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) startCamera() else {
            toast(getString(R.string.err_camera_permission))
            finish()
        }
    }

    private val pickGallery = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) processSourceUri(uri)
    }

    /**
     * Only reached below API 33, where openGallery still checks READ_EXTERNAL_STORAGE before
     * launching the picker.
     */
    private val requestReadMedia = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) pickGallery.launch("image/*")
        else toast(getString(R.string.inventar_photo_gallery_denied))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inventory_photo)
        previewView = findViewById(R.id.invPhotoPreview)
        reviewImage = findViewById(R.id.invPhotoReview)
        flashView = findViewById(R.id.invPhotoFlash)
        captureBar = findViewById(R.id.invPhotoCaptureBar)
        reviewBar = findViewById(R.id.invPhotoReviewBar)
        progress = findViewById(R.id.invPhotoProgress)
        shutterInner = findViewById(R.id.invPhotoShutterInner)

        val name = intent.getStringExtra(EXTRA_EQUIPMENT_NAME).orEmpty()
        findViewById<TextView>(R.id.txtInvPhotoSubtitle).text =
            name.ifBlank { getString(R.string.nav_inventar) }

        findViewById<ImageButton>(R.id.btnInvPhotoClose).setOnClickListener { finish() }
        findViewById<View>(R.id.btnInvPhotoShutter).setOnClickListener { takePhoto() }
        findViewById<ImageButton>(R.id.btnInvPhotoGallery).setOnClickListener { openGallery() }
        findViewById<ImageButton>(R.id.btnInvPhotoFlip).setOnClickListener {
            useFront = !useFront
            startCamera()
        }
        findViewById<View>(R.id.btnInvPhotoRetake).setOnClickListener { backToCamera() }
        findViewById<View>(R.id.btnInvPhotoUse).setOnClickListener { confirmPhoto() }

        // Receives the takePicture callbacks off the main thread and is shut down in onDestroy.
        cameraExecutor = Executors.newSingleThreadExecutor()
        ensureCameraPermission()
    }

    override fun onDestroy() {
        flashHandler.removeCallbacksAndMessages(null)
        cameraExecutor?.shutdown()
        super.onDestroy()
    }

    private fun ensureCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startCamera()
        } else {
            requestCamera.launch(Manifest.permission.CAMERA)
        }
    }

    private fun openGallery() {
        // On API 33 and later no permission is requested: the condition below is already true, so
        // GetContent opens at once. For example, SDK 34 goes straight to the picker, while SDK 30
        // without the grant goes through requestReadMedia first.
        val perm = if (Build.VERSION.SDK_INT >= 33) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        if (Build.VERSION.SDK_INT >= 33 ||
            ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED
        ) {
            pickGallery.launch("image/*")
        } else {
            requestReadMedia.launch(perm)
        }
    }

    /**
     * Called after the permission check and again on each camera flip. The provider future
     * completes on the main executor, so the view and lifecycle calls below run on the UI thread.
     */
    private fun startCamera() {
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            try {
                val cameraProvider = providerFuture.get()
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                // Replaced on every bind, so takePhoto always uses the capture use case of the
                // currently selected lens.
                imageCapture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build()
                val selector = if (useFront) {
                    CameraSelector.DEFAULT_FRONT_CAMERA
                } else {
                    CameraSelector.DEFAULT_BACK_CAMERA
                }
                // Unbinding first lets a flip swap lenses; otherwise the new use cases would be
                // bound on top of the old ones.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(this, selector, preview, imageCapture)
            } catch (e: Exception) {
                // A bind failure only shows a toast; imageCapture may still be set, but shutter
                // taps will then report errors through onError.
                toast(e.message ?: getString(R.string.inventar_photo_camera_fail))
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun takePhoto() {
        // Blocks a second capture until one of the callbacks below clears the flag. A tap before
        // the camera is bound is ignored because imageCapture is still null.
        if (capturing) return
        val capture = imageCapture ?: return
        capturing = true
        shutterInner.animate()
            .scaleX(0.86f).scaleY(0.86f).setDuration(80)
            .withEndAction {
                shutterInner.animate().scaleX(1f).scaleY(1f)
                    .setInterpolator(OvershootInterpolator())
                    .setDuration(160)
                    .start()
            }
            .start()
        // Brief white overlay that fades out over 180 ms as visual shutter feedback.
        flashView.visibility = View.VISIBLE
        flashView.alpha = 0.85f
        flashView.animate().alpha(0f).setDuration(180).withEndAction {
            flashView.visibility = View.GONE
        }.start()

        // The inv_cam_ prefix and the cache location are what processSourceUri checks before
        // deleting the raw capture.
        val out = File(cacheDir, "inv_cam_${System.currentTimeMillis()}.jpg")
        val opts = ImageCapture.OutputFileOptions.Builder(out).build()
        capture.takePicture(
            opts,
            cameraExecutor ?: ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    // Callbacks arrive on cameraExecutor, so state and view changes are moved to
                    // the UI thread.
                    runOnUiThread {
                        capturing = false
                        processSourceUri(Uri.fromFile(out))
                    }
                }
                override fun onError(exception: ImageCaptureException) {
                    runOnUiThread {
                        capturing = false
                        toast(exception.message ?: getString(R.string.inventar_photo_camera_fail))
                    }
                }
            },
        )
    }

    /**
     * Shared by the camera and gallery paths. Compression runs on a plain thread so the UI stays
     * responsive while the progress bar is shown.
     */
    private fun processSourceUri(uri: Uri) {
        progress.visibility = View.VISIBLE
        // The deletion check matches only our own raw captures, so gallery content Uris and the
        // compressed output are never removed.
        Thread {
            val compressed = InventoryPhotoCompressor.compressToFile(this, uri)
            // A raw camera capture in the cache is only needed as input for the compressed copy.
            if (uri.scheme == "file") uri.path?.let { File(it) }
                ?.takeIf { it.parentFile == cacheDir && it.name.startsWith("inv_cam_") && it != compressed }
                ?.delete()
            runOnUiThread {
                progress.visibility = View.GONE
                // On failure the camera view stays visible and the user can try again.
                if (compressed == null) {
                    toast(getString(R.string.inventar_photo_compress_fail))
                    return@runOnUiThread
                }
                // From here the screen is in review mode until backToCamera or confirmPhoto runs.
                pendingFile = compressed
                reviewImage.setImageURI(Uri.fromFile(compressed))
                reviewImage.visibility = View.VISIBLE
                previewView.visibility = View.GONE
                captureBar.visibility = View.GONE
                reviewBar.visibility = View.VISIBLE
            }
        }.start()
    }

    /**
     * Retaking deletes the compressed file so abandoned reviews do not pile up in storage.
     */
    private fun backToCamera() {
        pendingFile?.delete()
        pendingFile = null
        reviewImage.setImageDrawable(null)
        reviewImage.visibility = View.GONE
        previewView.visibility = View.VISIBLE
        captureBar.visibility = View.VISIBLE
        reviewBar.visibility = View.GONE
    }

    private fun confirmPhoto() {
        val f = pendingFile
        // Covers a confirm tap with no pending photo or a file removed since review.
        if (f == null || !f.exists()) {
            toast(getString(R.string.inventar_photo_compress_fail))
            return
        }
        // The file is not deleted here; the caller receives its absolute path and takes over the
        // file.
        setResult(RESULT_OK, Intent().putExtra(EXTRA_PHOTO_FILE, f.absolutePath))
        finish()
    }

    /**
     * Short toast used for every error and denial message on this screen.
     */
    private fun toast(msg: String) =
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
