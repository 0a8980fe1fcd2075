/*
 * Lists one storage folder in a grid and opens what is tapped. The folder URI, title and subtitle
 * arrive as extras built by intent(). Each onResume reloads the listing on a background thread;
 * the result is copied into entries on the UI thread, and the adapter reads entries. A tap is
 * routed by type: folders open another instance of this activity with a longer path line, images
 * open the photo viewer with every image of the folder, and other files go to a chooser.
 */
package de.valrenia.montageablage

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Zeigt den Inhalt eines Ablage-Ordners (SAF): Unterordner öffnen eine weitere Ansicht,
 * Fotos den [PhotoViewerActivity], andere Dateien eine passende App.
 */
class FolderBrowseActivity : AppCompatActivity() {

    /**
     * Snapshot of one document taken on the background thread, so drawing a row never queries the
     * document provider.
     */
    private class Entry(
        val name: String,
        val uri: Uri,
        val isDirectory: Boolean,
        val mime: String,
        val size: Long,
        val lastModified: Long,
    ) {
        /**
         * Image detection rests only on the MIME type; directories always have an empty mime.
         */
        val isImage: Boolean get() = !isDirectory && mime.startsWith("image/")
    }

    private lateinit var grid: GridView
    private lateinit var txtEmpty: TextView
    /**
     * Read by the adapter and changed only on the UI thread inside load's callback.
     */
    private val entries = ArrayList<Entry>()
    private val adapter = EntryAdapter()
    /**
     * One thread, so reloads from repeated onResume calls run in order and the newest result is
     * applied last.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    private var folderUri: Uri? = null
    private var browseTitle: String = ""
    private var browseSubtitle: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_folder_browse)
        UiInsets.apply(this, findViewById(R.id.folderBrowseRoot))

        folderUri = intent.getStringExtra(EXTRA_URI)?.let { Uri.parse(it) }
        browseTitle = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        browseSubtitle = intent.getStringExtra(EXTRA_SUBTITLE).orEmpty()

        findViewById<TextView>(R.id.txtBrowseTitle).text = browseTitle.ifBlank { getString(R.string.browse_title) }
        findViewById<TextView>(R.id.txtBrowsePath).apply {
            text = browseSubtitle
            visibility = if (browseSubtitle.isBlank()) View.GONE else View.VISIBLE
        }
        findViewById<View>(R.id.btnBrowseBack).setOnClickListener { finish() }
        txtEmpty = findViewById(R.id.txtBrowseEmpty)
        grid = findViewById(R.id.gridBrowse)
        grid.adapter = adapter
        grid.setOnItemClickListener { _, _, position, _ ->
            entries.getOrNull(position)?.let { open(it) }
        }

        // load also returns early when the URI is missing, so no listing is attempted.
        if (folderUri == null) {
            Toast.makeText(this, R.string.err_browse, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Neu einlesen, damit Fotos aus der Kamera oder importierte Dateien erscheinen.
        load()
    }

    override fun onDestroy() {
        ioExecutor.shutdown()
        super.onDestroy()
    }

    private fun load() {
        val uri = folderUri ?: return
        val app = applicationContext
        ioExecutor.execute {
            // Tries FolderHelper.resolveWritableDir first and falls back to the tree URI if that
            // is a directory; an exception leaves dir null, which ends as the error text.
            val dir = try {
                FolderHelper.resolveWritableDir(app, uri)
                    ?: DocumentFile.fromTreeUri(app, uri)?.takeIf { it.isDirectory }
            } catch (_: Exception) {
                null
            }
            // Hides the app's meta file, then sorts folders first (false sorts before true, so
            // !isDirectory puts folders ahead), then by lowercased name.
            val list = try {
                dir?.listFiles()
                    ?.filter { doc -> doc.name.orEmpty() !in HIDDEN_FILES }
                    ?.map { doc ->
                        Entry(
                            name = doc.name.orEmpty(),
                            uri = doc.uri,
                            isDirectory = doc.isDirectory,
                            mime = if (doc.isDirectory) "" else NextcloudDokuSync.mimeForFile(doc),
                            size = if (doc.isDirectory) 0L else doc.length(),
                            lastModified = doc.lastModified(),
                        )
                    }
                    ?.sortedWith(
                        compareBy<Entry>({ !it.isDirectory }, { it.name.lowercase(Locale.GERMANY) })
                    )
            } catch (_: Exception) {
                null
            }
            runOnUiThread {
                // The activity may have finished while the worker ran; its views must not be
                // updated then.
                if (isFinishing || isDestroyed) return@runOnUiThread
                entries.clear()
                // A null list means unreadable and shows the error text, an empty list shows the
                // empty text; either text is visible only when entries is empty.
                if (list == null) {
                    txtEmpty.setText(R.string.err_browse)
                } else {
                    entries.addAll(list)
                    txtEmpty.setText(R.string.browse_empty)
                }
                txtEmpty.visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun open(entry: Entry) {
        when {
            entry.isDirectory -> {
                // Example: subtitle "Projekt A" and title "Anschluss 1" give the child the path
                // "Projekt A / Anschluss 1", and the tapped folder name becomes its title.
                val path = listOf(browseSubtitle, browseTitle).filter { it.isNotBlank() }.joinToString(" / ")
                startActivity(intent(this, entry.uri, entry.name, path))
            }
            entry.isImage -> {
                val images = entries.filter { it.isImage }
                // The index is taken within the image-only list so the viewer starts on the tapped
                // photo; coerceAtLeast turns a not-found -1 into 0.
                val start = images.indexOf(entry).coerceAtLeast(0)
                PhotoViewerActivity.open(this, images.map { it.uri }, images.map { it.name }, start)
            }
            else -> {
                try {
                    val view = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(entry.uri, entry.mime.ifBlank { "*/*" })
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    startActivity(Intent.createChooser(view, entry.name))
                } catch (_: Exception) {
                    // Any failure to start the chooser shows a short error instead of crashing.
                    Toast.makeText(this, R.string.err_browse_open, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private inner class EntryAdapter : BaseAdapter() {
        /**
         * Only used from getView on the UI thread, so one SimpleDateFormat instance is enough.
         */
        private val dateFmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)

        override fun getCount(): Int = entries.size
        override fun getItem(position: Int): Any = entries[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when the grid offers one and inflates a new one otherwise.
            val v = convertView ?: LayoutInflater.from(parent.context)
                .inflate(R.layout.item_browse_entry, parent, false)
            val e = entries[position]
            v.findViewById<TextView>(R.id.txtEntryIcon).text = when {
                e.isDirectory -> "📁"
                e.isImage -> "🖼"
                else -> "📄"
            }
            v.findViewById<TextView>(R.id.txtEntryName).text = e.name
            v.findViewById<TextView>(R.id.txtEntryMeta).text = when {
                e.isDirectory -> getString(R.string.browse_folder)
                // A lastModified of 0 means the time is unknown, so only the size is shown.
                e.lastModified > 0L -> "${formatSize(e.size)} · ${dateFmt.format(Date(e.lastModified))}"
                else -> formatSize(e.size)
            }
            return v
        }
    }

    /**
     * Integer division truncates: 1,536 bytes show as "1 KB" and 1,572,864 as "1 MB".
     */
    private fun formatSize(bytes: Long): String = when {
        bytes < 1024L -> "$bytes B"
        bytes < 1048576L -> "${bytes / 1024L} KB"
        else -> "${bytes / 1048576L} MB"
    }

    companion object {
        const val EXTRA_URI = "folder_uri"
        const val EXTRA_TITLE = "title"
        const val EXTRA_SUBTITLE = "subtitle"

        /** App-eigene Dateien, die im Ordner nicht angezeigt werden. */
        private val HIDDEN_FILES = setOf(FolderHelper.META_FILE)

        /** Öffnet [folderUri] mit Überschrift [title] und Pfad-/Unterzeile [subtitle] (leer = keine). */
        fun intent(ctx: Context, folderUri: Uri, title: String, subtitle: String): Intent =
            Intent(ctx, FolderBrowseActivity::class.java).apply {
                // The URI travels as a string and is parsed back with Uri.parse in onCreate.
                putExtra(EXTRA_URI, folderUri.toString())
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_SUBTITLE, subtitle)
            }
    }
}
