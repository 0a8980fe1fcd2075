/*
 * Main screen of the archive app: a folder explorer, a filtered search, and a flow that imports
 * files into a chosen folder. The explorer treats explorerStack as its navigation path, and
 * loadExplorerCurrent renders whichever folder is on top of it. The search reruns on a button
 * press, the keyboard search action, a debounced text change or a spinner change. The
 * searchFiltersReady flag mutes the spinner callbacks while the filter options are being rebuilt.
 * Importing files is a two-step handoff: the target folder is stored in pendingAddFilesFolderUri
 * before the picker launches, and the result callback consumes it.
 */
package de.valrenia.montageablage

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import com.google.android.material.button.MaterialButton

class MainActivity : AppCompatActivity() {

    private lateinit var txtExplorerPath: TextView
    private lateinit var txtExplorerEmpty: TextView
    private lateinit var edtMainSearch: EditText
    private lateinit var spinnerSearchProject: Spinner
    private lateinit var spinnerSearchAnschluss: Spinner
    private lateinit var listSearchHits: ListView
    private lateinit var listExplorer: GridView

    private lateinit var btnExplorerPhoto: MaterialButton
    private lateinit var btnExplorerAddFiles: MaterialButton
    /**
     * Holds the import target while the system picker is open; it stays null whenever no import is
     * waiting for a result.
     */
    private var pendingAddFilesFolderUri: Uri? = null
    private lateinit var explorerAdapter: ExplorerAdapter
    private lateinit var searchAdapter: SearchHitAdapter

    /**
     * The last element is the folder currently shown; loadExplorerCurrent does nothing while the
     * stack is empty.
     */
    private val explorerStack = ArrayDeque<DocumentFile>()
    private val explorerEntries = ArrayList<ExplorerRow>()
    private val searchHits = ArrayList<ArchiveHit>()
    /**
     * Index 0 is always null, meaning "all projects", and each index matches the same position in
     * the project spinner's adapter.
     */
    private val searchProjectOptions = ArrayList<String?>()
    private val searchAnschlussOptions = ArrayList<String?>()
    /**
     * Stays false while refreshSearchFilters swaps adapters and selections, so the spinner
     * listeners do not start searches during the rebuild.
     */
    private var searchFiltersReady = false
    private var showingRecents = false

    private fun loadExplorerCurrent() {
        showingRecents = false
        val folder = explorerStack.lastOrNull() ?: return
        // Blank or null folder names are dropped, so a path like ["Base", "", "Projekt A"] becomes
        // "Base / Projekt A".
        val segments = explorerStack.mapNotNull { it.name }.filter { it.isNotBlank() }
        // If no segment remains, the display name of the base tree is used, and failing that the
        // generic base label.
        txtExplorerPath.text = segments.takeIf { it.isNotEmpty() }?.joinToString(" / ")
            ?: FolderPrefs.getBaseUri(this)?.let { FolderHelper.displayNameForTree(this, it) }
            ?: getString(R.string.label_base)

        // A folder that cannot be listed is shown the same way as an empty folder rather than
        // failing.
        val children = try {
            folder.listFiles().toList()
        } catch (e: Exception) {
            emptyList()
        }
        val entries = children
            .mapNotNull { doc ->
                val name = doc.name
                // These metadata and note files live in object folders but are kept out of the
                // listing.
                if (name == null || name == "netdate-meta.json" || name == "notiz.txt" || name == "checkliste.json") {
                    return@mapNotNull null
                }
                var detail = if (doc.isDirectory) getString(R.string.browse_folder)
                    else formatSize(doc.length())
                // Folder badges are counted from the folder's sync status, for example 3 of 5
                // synced gives the partial label with 3 and 5, and 5 of 5 gives "in cloud". A
                // total of 0 adds no badge.
                if (doc.isDirectory && NextcloudDokuSync.isUiEnabled(this)) {
                    try {
                        val folderMeta = FolderHelper.readObjectMeta(this, doc)
                        val st = NextcloudDokuSync.statusForFolder(this, doc, folderMeta)
                        if (st.total > 0) {
                            val label = when {
                                st.synced >= st.total -> getString(R.string.cloud_status_in_cloud)
                                st.synced > 0 -> getString(R.string.cloud_status_partial, st.synced, st.total)
                                else -> getString(R.string.cloud_status_open)
                            }
                            detail += " · $label"
                        }
                    } catch (_: Exception) {}
                } else if (!doc.isDirectory && NextcloudDokuSync.isUiEnabled(this)) {
                    // Einzelbild-Badge aus dem Cloud-Index: zeigt den Sync-Status der Datei
                    if (NextcloudDokuSync.isJpegFile(doc)) {
                        try {
                            // The parent is the folder being listed, so its metadata supplies the
                            // project, Anschluss and object parts of the file key.
                            val parent = explorerStack.lastOrNull()
                            if (parent != null) {
                                val folderMeta = FolderHelper.readObjectMeta(this, parent)
                                    ?: FolderHelper.ObjectMeta(parent.name ?: "Objekt")
                                // A blank workName falls back to the folder name, and then to
                                // "Objekt", so a key can always be built.
                                val obj = folderMeta.workName.ifBlank { parent.name ?: "Objekt" }
                                val key = CloudSyncIndex.fileKey(folderMeta.project, folderMeta.anschluss, obj, name)
                                // The file length is passed along so the sync check can compare it
                                // against the indexed entry.
                                if (CloudSyncIndex.isSynced(this, key, doc.length())) {
                                    detail += " · ✓ Cloud"
                                }
                            }
                        } catch (_: Exception) {}
                    }
                }
                ExplorerRow(name, detail, doc.uri, doc.isDirectory, doc.type)
            }
            .sortedWith(
                compareByDescending<ExplorerRow> { it.isDirectory }
                    .thenByDescending { isImage(it) }
                    .thenBy { it.name.lowercase() }
            )

        // The backing list is refilled in place before the adapter is notified of the change.
        explorerEntries.clear()
        explorerEntries.addAll(entries)
        explorerAdapter.notifyDataSetChanged()
        val empty = entries.isEmpty()
        txtExplorerEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        listExplorer.visibility = if (empty) View.GONE else View.VISIBLE
        if (empty) txtExplorerEmpty.setText(R.string.browse_empty)

        // Enthält der Ordner Dateien, aber keine Bilder, nutzt die Liste eine Spalte in voller
        // Breite; sonst bleibt es beim 2-Spalten-Grid. Reine Ordnerlisten behalten den Grid-Look.
        val imageCount = entries.count { isImage(it) }
        // A folder holding one subfolder and three PDFs gets one full-width column, because it has
        // files but no images. A folder with only subfolders, or with at least one image, keeps
        // two columns.
        listExplorer.numColumns = if (entries.isNotEmpty() && entries.any { !it.isDirectory } && imageCount <= 0) 1 else 2

        btnExplorerPhoto.visibility = if (explorerStack.isEmpty()) View.GONE else View.VISIBLE
        // The add-files button is a lateinit property, so it is only touched once it has been
        // assigned.
        if (::btnExplorerAddFiles.isInitialized) {
            btnExplorerAddFiles.visibility = if (explorerStack.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    private fun setupSearch() {
        searchAdapter = SearchHitAdapter(searchHits)
        listSearchHits.adapter = searchAdapter

        // Explicit searches cancel any pending debounced run first, so the same query does not run
        // twice.
        val runSearch = {
            searchLiveHandler.removeCallbacks(searchLiveRunnable)
            runSearch(live = false)
        }
        findViewById<MaterialButton>(R.id.btnMainSearch).setOnClickListener {
            runSearch()
        }
        edtMainSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                runSearch()
                true
            } else {
                false
            }
        }
        edtMainSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Every edit cancels and reposts the runnable, so a live search runs only 280 ms after
            // the last keystroke.
            override fun afterTextChanged(s: Editable?) {
                searchLiveHandler.removeCallbacks(searchLiveRunnable)
                searchLiveHandler.postDelayed(searchLiveRunnable, 280)
            }
        })

        spinnerSearchProject.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Changing the project first rebuilds the Anschluss options without keeping the
                // old choice, then searches at once without the debounce delay.
                if (!searchFiltersReady) return
                if (parent?.id == R.id.spinnerSearchProject) {
                    rebuildAnschlussSpinner(preserveSelection = false)
                }
                searchLiveHandler.removeCallbacks(searchLiveRunnable)
                runSearch(live = true)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        spinnerSearchAnschluss.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (!searchFiltersReady) return
                searchLiveHandler.removeCallbacks(searchLiveRunnable)
                runSearch(live = true)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        listSearchHits.setOnItemClickListener { _, _, position, _ ->
            val hit = searchHits.getOrNull(position) ?: return@setOnItemClickListener
            showSearchHitMenu(hit)
        }

        // Runs last, once the listeners are set, so the first population of the filters goes
        // through the same ready guard.
        refreshSearchFilters()
    }

    /**
     * Bound to the main looper, so the debounced search runs on the UI thread.
     */
    private val searchLiveHandler = Handler(Looper.getMainLooper())

    private val searchLiveRunnable = Runnable {
        runSearch(live = true)
    }

    private fun showSearchHitMenu(hit: ArchiveHit) {
        // The order of these labels must match the which values 0, 1 and 2 handled below.
        val actions = arrayOf(
            getString(R.string.search_hit_photos),
            getString(R.string.job_menu_add_files),
            getString(R.string.search_hit_open)
        )
        AlertDialog.Builder(this)
            .setTitle(hit.addressLabel)
            .setItems(actions) { _, which ->
                FolderPrefs.addRecent(this, hit.addressLabel, hit.folderUri)
                setActivePhotoTarget(hit.addressLabel, hit.folderUri)
                when (which) {
                    0 -> launchCameraInto(hit.folderUri, hit.addressLabel)
                    1 -> startAddFilesToFolder(hit.folderUri)
                    2 -> openFolderUri(hit.folderUri, hit.addressLabel)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Registered as a property initializer, because the Activity Result API requires registration
     * before the activity is started.
     */
    private val addFilesLauncher = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        val folderUri = pendingAddFilesFolderUri
        // The pending target is cleared before the checks, so a cancelled picker does not leave a
        // stale folder behind.
        pendingAddFilesFolderUri = null
        if (folderUri == null || uris.isNullOrEmpty()) return@registerForActivityResult
        var ok = 0
        // Counts successful copies, so the toast reports 2 when 2 of 3 files were copied and shows
        // the failure text only when none were.
        for (uri in uris) {
            if (FileImportHelper.copyToFolder(this, uri, folderUri) != null) ok++
        }
        toast(
            if (ok > 0) getString(R.string.files_added_ok, ok)
            else getString(R.string.files_added_fail)
        )
        // Dateien direkt in die Explorer-Liste laden, wenn der aktuelle Ordner passt
        if (folderUri == explorerStack.lastOrNull()?.uri) {
            loadExplorerCurrent()
        }
    }

    private fun startAddFilesToFolder(folderUri: Uri) {
        // The target has to be stored before launch, because the result callback reads it from
        // this field.
        pendingAddFilesFolderUri = folderUri
        try {
            addFilesLauncher.launch(arrayOf("*/*"))
        } catch (_: Exception) {
            // If the picker cannot be launched, the target is reset and the user sees the failure
            // message.
            pendingAddFilesFolderUri = null
            toast(getString(R.string.files_added_fail))
        }
    }

    private fun selectedSearchProject(): String? =
        searchProjectOptions.getOrNull(spinnerSearchProject.selectedItemPosition)

    private fun selectedSearchAnschluss(): String? =
        searchAnschlussOptions.getOrNull(spinnerSearchAnschluss.selectedItemPosition)

    private fun refreshSearchFilters() {
        val base = FolderPrefs.getBaseUri(this)
        // The current choices are captured before the option lists are cleared, so they can be
        // restored afterwards.
        val previousProject = selectedSearchProject()
        val previousAnschluss = selectedSearchAnschluss()

        searchFiltersReady = false
        searchProjectOptions.clear()
        searchProjectOptions.add(null)
        val projectLabels = mutableListOf(getString(R.string.search_all_projects))
        if (base != null) {
            // Projects are only listed once a base folder has been chosen; otherwise only the "all
            // projects" entry remains.
            for (p in ArchiveSearch.listProjects(this, base, FolderPrefs.getArchiveFolderName(this))) {
                searchProjectOptions.add(p)
                projectLabels.add(p)
            }
        }
        spinnerSearchProject.adapter = ArrayAdapter(this, R.layout.spinner_item, projectLabels)
            .apply { setDropDownViewResource(R.layout.spinner_dropdown_item) }

        // Restores the earlier project ignoring case, so "Nord" matches a new entry "nord" at
        // index 1. A project that no longer exists falls back to index 0, "all".
        val restoreProjectIndex = previousProject?.let { prev ->
            searchProjectOptions.indexOfFirst { it.equals(prev, ignoreCase = true) }.takeIf { it >= 0 } ?: 0
        } ?: 0
        // Passing false sets the selection without animation.
        spinnerSearchProject.setSelection(restoreProjectIndex.coerceAtLeast(0), false)

        // The Anschluss spinner is rebuilt for the restored project and tries to keep the earlier
        // Anschluss.
        rebuildAnschlussSpinner(preserveSelection = true, preferred = previousAnschluss)
        // Searches from the spinners are turned back on only after both spinners have been
        // rebuilt.
        searchFiltersReady = true
    }

}
