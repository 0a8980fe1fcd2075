/*
 * Shows one or more image URIs full screen, with previous/next buttons and swipe gestures that
 * wrap around at both ends. onCreate reads the URI, name and start-index extras, pads the names to
 * match the URIs, and closes with a toast when no URIs arrive. showAt updates the title and
 * counter, then decodes the bitmap on a single background thread; a generation counter drops
 * results that arrive after another image was requested. The companion's open builds the launching
 * intent and attaches ClipData so read permission reaches the viewer, and onDestroy shuts the
 * decode thread down.
 */
package de.valrenia.montageablage

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import java.util.concurrent.Executors

/**
 * Vollbild-Ansicht für Bilder.
 *
 * Zeigt entweder ein einzelnes Bild ([EXTRA_URIS] mit genau einem Eintrag) oder eine
 * wischbare Karussell-Galerie über alle übergebenen Bilder.
 */
class PhotoViewerActivity : AppCompatActivity() {

    /**
     * Parallel to names by position; both lists are filled once in onCreate and never change
     * afterwards.
     */
    private val uris = ArrayList<Uri>()
    private val names = ArrayList<String>()
    /**
     * Always kept inside 0 until uris.size once showAt has run.
     */
    private var index = 0
    /** Generationszähler, damit nur das Decode-Ergebnis des aktuellen Bildes gezeigt wird. */
    private var loadGen = 0

    private lateinit var imgPhoto: ZoomImageView
    private lateinit var txtTitle: TextView
    private lateinit var txtIndex: TextView
    private lateinit var btnPrev: MaterialButton
    private lateinit var btnNext: MaterialButton
    /**
     * One thread, so decodes run one at a time in request order, and a stale decode still finishes
     * before the next one starts.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_viewer)
        UiInsets.apply(this, findViewById(R.id.photoViewerRoot))

        imgPhoto = findViewById(R.id.imgPhoto)
        txtTitle = findViewById(R.id.txtPhotoTitle)
        txtIndex = findViewById(R.id.txtPhotoIndex)
        btnPrev = findViewById(R.id.btnPhotoPrev)
        btnNext = findViewById(R.id.btnPhotoNext)

        val uriStrings = intent.getStringArrayListExtra(EXTRA_URIS).orEmpty()
        val nameList = intent.getStringArrayListExtra(EXTRA_NAMES).orEmpty()
        // Negative start indexes become 0 here; indexes past the end are reset further down, after
        // the list size is known.
        index = intent.getIntExtra(EXTRA_INDEX, 0).coerceAtLeast(0)

        uriStrings.forEach { uris.add(Uri.parse(it)) }
        names.addAll(nameList)
        // Padding keeps names index-aligned with uris so that lookups by index never fall short; a
        // blank entry makes showAt fall back to the URI's last path segment.
        while (names.size < uris.size) names.add("")

        if (uris.isEmpty()) {
            Toast.makeText(this, R.string.err_browse_open, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // An out-of-range start index falls back to the first image instead of wrapping.
        if (index >= uris.size) index = 0

        findViewById<MaterialButton>(R.id.btnPhotoClose).setOnClickListener { finish() }
        findViewById<MaterialButton>(R.id.btnPhotoExternal).setOnClickListener { openExternal() }
        btnPrev.setOnClickListener { showAt(index - 1) }
        btnNext.setOnClickListener { showAt(index + 1) }
        // Wischgesten: links → nächstes, rechts → vorheriges Bild.
        imgPhoto.onSwipeLeft = { showAt(index + 1) }
        imgPhoto.onSwipeRight = { showAt(index - 1) }
        showAt(index)
    }

    private fun showAt(i: Int) {
        if (uris.isEmpty()) return
        // Kotlin's % keeps the sign of the dividend, so the size is added before taking the modulo
        // again; with 3 images, i = -1 gives (-1 + 3) % 3 = 2 and i = 3 gives 0.
        index = ((i % uris.size) + uris.size) % uris.size
        val uri = uris[index]
        val name = names.getOrNull(index).orEmpty()
        txtTitle.text = name.ifBlank { uri.lastPathSegment ?: "" }
        txtIndex.text = getString(R.string.gallery_index, index + 1, uris.size)
        val multi = uris.size > 1
        btnPrev.isEnabled = multi
        btnNext.isEnabled = multi
        // Each call claims a new generation; a slower earlier decode then fails the gen check
        // below and is discarded.
        val gen = ++loadGen
        // Clears the previous image so it is not shown under the new title while the decode runs.
        imgPhoto.setImageDrawable(null)
        val app = applicationContext
        ioExecutor.execute {
            val bmp = ImageLoader.decode(app, uri, MAX_DIM_PX, MAX_DIM_PX)
            runOnUiThread {
                // Drops the result if the activity is closing or the user has already moved to
                // another image.
                if (isFinishing || gen != loadGen) return@runOnUiThread
                if (bmp != null) {
                    imgPhoto.setImageBitmap(bmp)
                    // Posted so the fit is computed on a later UI pass, after the new bitmap has
                    // been set on the view.
                    imgPhoto.post { imgPhoto.resetToFit() }
                } else {
                    Toast.makeText(this, R.string.err_browse_open, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun openExternal() {
        // getOrNull returns early when there is no current image.
        val uri = uris.getOrNull(index) ?: return
        val name = names.getOrNull(index).orEmpty()
        try {
            val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "image/*")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The chooser title is the stored name, which can be blank.
            startActivity(Intent.createChooser(viewIntent, name))
        } catch (_: Exception) {
            Toast.makeText(this, R.string.err_browse_open, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        // Running decodes still finish; their UI callbacks then stop at the isFinishing check.
        ioExecutor.shutdown()
        super.onDestroy()
    }

    companion object {
        private const val MAX_DIM_PX = 2048
        const val EXTRA_URIS = "uris"
        const val EXTRA_NAMES = "names"
        const val EXTRA_INDEX = "index"

        /**
         * Öffnet den Viewer mit allen [uris] und zeigt zuerst das Bild bei [startIndex].
         * Mehrere Bilder ergeben die Karussell-Ansicht. Die Leseberechtigung wird per
         * ClipData für das erste und bis zu 50 weitere Bilder mitgegeben.
         */
        fun open(ctx: Context, uris: List<Uri>, names: List<String>, startIndex: Int) {
            if (uris.isEmpty()) return
            // The start index is clamped here, so the activity only sees a valid index from this
            // path.
            val i = startIndex.coerceIn(0, uris.lastIndex)
            val intent = Intent(ctx, PhotoViewerActivity::class.java).apply {
                putStringArrayListExtra(EXTRA_URIS, ArrayList(uris.map { it.toString() }))
                putStringArrayListExtra(EXTRA_NAMES, ArrayList(names))
                putExtra(EXTRA_INDEX, i)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            try {
                // Any failure while building the ClipData is swallowed and the intent is sent
                // without it.
                val clip = android.content.ClipData.newUri(
                    ctx.contentResolver, "photos", uris[0]
                )
                // Together with uris[0], at most 51 URIs get a permission grant; for example, 80
                // images give 1 + 50 ClipData items.
                uris.drop(1).take(50).forEach {
                    clip.addItem(android.content.ClipData.Item(it))
                }
                intent.clipData = clip
            } catch (_: Exception) {
                // ClipData ist nur für die Berechtigungsübertragung — ohne läuft es ebenfalls
            }
            ctx.startActivity(intent)
        }
    }
}
