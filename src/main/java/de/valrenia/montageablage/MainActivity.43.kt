/*
 * Runs a folder explorer over the base document tree stored in FolderPrefs. explorerStack holds
 * the path of DocumentFile folders, and its last element is the folder on screen. explorerEntries
 * holds the rows the grid adapter shows. Taps on rows push a folder or open a file. openStammRoot,
 * openArchivRoot and openFolderUri replace the whole stack, and showRecents swaps in recent-folder
 * shortcuts. rescanAll rebuilds the indexes on a background thread and then restores whichever of
 * these views was active on the UI thread.
 */
package de.valrenia.montageablage

import android.net.Uri
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import com.google.android.material.button.MaterialButton
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    private lateinit var listExplorer: GridView

    private lateinit var txtExplorerEmpty: TextView
    private lateinit var txtExplorerPath: TextView
    /**
     * True while the grid lists recent shortcuts instead of folder contents; every navigation
     * entry point resets it before filling the stack, and rescanAll reads it to choose what to
     * redraw.
     */
    private var showingRecents = false
    private lateinit var btnExplorerPhoto: MaterialButton
    private lateinit var btnExplorerAddFiles: MaterialButton
    private lateinit var explorerAdapter: ExplorerAdapter

    /**
     * Empty while recents are shown; otherwise usually starts at the base tree root.
     */
    private val explorerStack = ArrayDeque<DocumentFile>()
    /**
     * Indexed by adapter position in the click listener, so it must change together with
     * notifyDataSetChanged.
     */
    private val explorerEntries = mutableListOf<ExplorerRow>()
    /**
     * A single thread runs queued rescans one after another, so two index rebuilds never overlap.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /** Tipp auf einen Explorer-Eintrag: Verlauf oeffnen, Datei anzeigen oder in den Ordner wechseln. */
    private val explorerItemClick = AdapterView.OnItemClickListener { _, _, position, _ ->
        val row = explorerEntries.getOrNull(position) ?: return@OnItemClickListener
        val rowUri = row.uri
        // Shortcut rows rebuild the stack from scratch through openFolderUri instead of pushing
        // onto the empty recents stack.
        if (row.isRecentShortcut && rowUri != null) {
            openFolderUri(rowUri, row.title)
            return@OnItemClickListener
        }
        if (rowUri == null) return@OnItemClickListener
        if (!row.isDirectory) {
            if (isImage(row)) {
                openExplorerGallery(row)
            } else {
                openExternal(rowUri, row.mime)
            }
            return@OnItemClickListener
        }
        // Erst unter den Kindern des aktuellen Ordners suchen, sonst direkt aufloesen.
        val dir = explorerStack.lastOrNull()?.listFiles()?.firstOrNull { it.uri == rowUri }
            ?: FolderHelper.resolveWritableDir(this, rowUri)
        // An unresolvable or non-directory target leaves the stack and the screen unchanged; a
        // valid folder is pushed, remembered as recent and made the photo target.
        if (dir != null && dir.isDirectory) {
            showingRecents = false
            explorerStack.addLast(dir)
            FolderPrefs.addRecent(this, row.title, dir.uri)
            setActivePhotoTarget(row.title, dir.uri)
            loadExplorerCurrent()
        }
    }

    /**
     * With switchToExplorer false (used by rescanAll), only the contents are reloaded and the
     * navigation is left as it is; with no base uri or an unreadable tree, nothing happens.
     */
    private fun openStammRoot(switchToExplorer: Boolean = true) {
        val uri = FolderPrefs.getBaseUri(this) ?: return
        val root = DocumentFile.fromTreeUri(this, uri) ?: return
        showingRecents = false
        explorerStack.clear()
        explorerStack.addLast(root)
        loadExplorerCurrent()
        if (switchToExplorer) {
            showExplorerNav(keepStack = true)
        }
    }

    /**
     * The stack becomes [base root, archive folder], so the base root sits directly under the
     * archive in the path.
     */
    private fun openArchivRoot() {
        val base = FolderPrefs.getBaseUri(this) ?: return
        val baseDoc = DocumentFile.fromTreeUri(this, base) ?: return
        val archiveName = FolderPrefs.getArchiveFolderName(this)
        val archiveDir = FolderHelper.ensureChildDirectory(baseDoc, archiveName) ?: return
        showingRecents = false
        explorerStack.clear()
        explorerStack.addLast(baseDoc)
        explorerStack.addLast(archiveDir.first)
        loadExplorerCurrent()
        showExplorerNav(keepStack = true)
    }

    /**
     * Rebuilds the full path from the base tree down to the target. For example, with base B and
     * target B/Kunde/Bau found under it, the stack becomes [B, Kunde, Bau]. If no path is found,
     * it becomes [root, target], or just [target] when the target is the root itself or no base is
     * set.
     */
    private fun openFolderUri(uri: Uri, title: String) {
        val doc = FolderHelper.resolveWritableDir(this, uri)
        if (doc == null || !doc.isDirectory) {
            toast(getString(R.string.err_browse))
            return
        }
        showingRecents = false
        explorerStack.clear()
        val baseUri = FolderPrefs.getBaseUri(this)
        val ancestors = baseUri?.let { FolderHelper.folderStackUnderTree(this, it, doc.uri) }
        if (ancestors != null && ancestors.isNotEmpty()) {
            for (folder in ancestors) {
                explorerStack.addLast(folder)
            }
        } else {
            if (baseUri != null) {
                DocumentFile.fromTreeUri(this, baseUri)?.let { root ->
                    if (!sameDocument(root.uri, doc.uri)) explorerStack.addLast(root)
                }
            }
            explorerStack.addLast(doc)
        }
        FolderPrefs.addRecent(this, title, doc.uri)
        setActivePhotoTarget(title, doc.uri)
        loadExplorerCurrent()
        showExplorerNav(keepStack = true)
    }

    // --------------------------------------------------------------------
    //  Rescan (Indizes, Kalender, Such-Liste, Explorer)
    // --------------------------------------------------------------------

    private fun rescanAll(showToast: Boolean = true) {
        // Caches are cleared on the calling thread before the rebuild is queued, so the background
        // rebuild reads fresh data.
        FolderHelper.invalidateDirCache()
        ArchiveIndex.invalidate(this)
        ioExecutor.execute {
            ArchiveIndex.rebuild(this)
            PhoneIndex.rebuildLocal(this)
            PhoneIndex.rebuild(this)
            runOnUiThread {
                // Views are not touched if the activity is closing by the time the rebuild
                // finishes.
                if (isFinishing) return@runOnUiThread
                refreshHome()
                refreshCalendar()
                refreshSearchFilters()
                refreshSettingsBase()
                refreshCallerIdStatus()
                if (showingRecents) {
                    showRecents()
                } else if (explorerStack.isNotEmpty()) {
                    val top = explorerStack.lastOrNull()
                    // A folder that was removed or whose access was revoked may throw here, and
                    // that counts as gone.
                    val shouldRebuildStack = top != null &&
                        try {
                            top.exists() && top.isDirectory
                        } catch (_: Exception) {
                            false
                        }
                    if (shouldRebuildStack) {
                        val base = FolderPrefs.getBaseUri(this)
                        val stack = base?.let { baseUri ->
                            FolderHelper.folderStackUnderTree(this, baseUri, top!!.uri)
                        }
                        // If no path can be rebuilt, the old stack is kept and only its top is
                        // reloaded.
                        if (!stack.isNullOrEmpty()) {
                            explorerStack.clear()
                            for (df in stack) {
                                explorerStack.addLast(df)
                            }
                        }
                        loadExplorerCurrent()
                    } else {
                        // The displayed folder no longer exists, so the view falls back to the
                        // base root without switching navigation.
                        openStammRoot(switchToExplorer = false)
                    }
                }
                if (showToast) {
                    toast(getString(R.string.status_rescanned))
                }
            }
        }
    }

    /**
     * The stack is cleared, so no current folder exists while recents are shown. Stored entries
     * with a blank name or uri are skipped, and the grid drops to one column. The photo and add
     * buttons are hidden because there is no target folder.
     */
    private fun showRecents() {
        showingRecents = true
        explorerStack.clear()
        txtExplorerPath.text = getString(R.string.chip_recents)
        explorerEntries.clear()
        val tap = getString(R.string.recent_tap_open)
        for (recent in FolderPrefs.getRecents(this)) {
            val name = recent.optString("name")
            val uri = recent.optString("uri")
            if (name.isNotBlank() && uri.isNotBlank()) {
                explorerEntries.add(
                    ExplorerRow(name, tap, Uri.parse(uri), true, null, true))
            }
        }
        explorerAdapter.notifyDataSetChanged()
        val isEmpty = explorerEntries.isEmpty()
        txtExplorerEmpty.visibility = if (isEmpty) View.VISIBLE else View.GONE
        listExplorer.visibility = if (isEmpty) View.GONE else View.VISIBLE
        listExplorer.numColumns = 1
        if (isEmpty) txtExplorerEmpty.setText(R.string.recents_empty)
        btnExplorerPhoto.visibility = View.GONE
        if (::btnExplorerAddFiles.isInitialized) btnExplorerAddFiles.visibility = View.GONE
        showExplorerNav(keepStack = true)
    }
}
