/*
 * Drives the main screen: it lets the user pick a base folder through the Storage Access
 * Framework, searches the archive below that folder with optional project and Anschluss filters,
 * and connects every settings control to FolderPrefs. Settings flow from FolderPrefs into
 * ArchiveSearch or the API clients. Results come back into the mutable lists behind the hit
 * adapter and the Anschluss spinner. The lateinit view fields must be bound before setupSettings,
 * runSearch or rebuildAnschlussSpinner run, or the first access throws. Login, logout, project
 * listing and sync run in lifecycleScope coroutines, so they are cancelled when the activity is
 * destroyed.
 */
package de.valrenia.montageablage

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var edtMainSearch: EditText
    private lateinit var spinnerSearchAnschluss: Spinner
    private lateinit var searchAdapter: SearchHitAdapter
    private lateinit var txtMainSearchStatus: TextView
    private lateinit var edtSettingsPrefix: EditText
    private lateinit var edtSettingsArchive: EditText
    private lateinit var btnMoreExplorer: MaterialButton
    private lateinit var btnMoreArchive: MaterialButton
    private lateinit var btnMoreExport: MaterialButton
    private lateinit var btnMoreHelp: MaterialButton
    private lateinit var switchCallerId: SwitchMaterial
    private lateinit var switchCallerIdIncludeLocal: SwitchMaterial
    private lateinit var btnCallerAdvanced: MaterialButton
    private lateinit var btnCallerIdProjects: MaterialButton
    private lateinit var btnCallerIdSyncServer: MaterialButton
    private lateinit var btnCallerIdRole: MaterialButton
    private lateinit var btnCallerIdRebuild: MaterialButton
    private lateinit var btnCallerIdTest: MaterialButton
    private lateinit var edtApiBaseUrl: EditText
    private lateinit var btnApiLogin: MaterialButton
    private lateinit var btnApiLogout: MaterialButton
    private lateinit var txtAppVersion: TextView
    private lateinit var btnChangelog: MaterialButton
    /**
     * Backing list for searchAdapter; runSearch clears and refills it in place rather than
     * assigning a new list, then calls notifyDataSetChanged.
     */
    private val searchHits = mutableListOf<ArchiveHit>()
    /**
     * Parallel to the spinner labels. Index 0 is null for the "all" entry, and each later index
     * holds the Anschluss name shown at the same spinner position, so a spinner position maps
     * straight to a filter value.
     */
    private val searchAnschlussOptions = mutableListOf<String?>()

    // Ordner-Auswahl fuer SAF (Storage Access Framework)
    private val pickTree = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri != null) {
            // A null uri means the picker was cancelled, and then nothing changes. The persistable
            // grant keeps read and write access to the chosen tree after the app restarts; without
            // it the URI saved next would lose its access once the process ends.
            contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            FolderPrefs.saveBase(this, uri)
            tourBasePicked = true
            tourStep = 2
            showProjektTour(false)
            rescanAll()
            toast(getString(R.string.msg_base_saved))
        }
    }

    /**
     * Refills the Anschluss spinner for the currently selected project and tries to keep a
     * selection: preferred wins over the current selection, and with neither, position 0 ("all")
     * is chosen. Example: with the options rebuilt as [null, "a", "b"] and the wanted name "B",
     * the case-insensitive match gives index 2.
     */
    private fun rebuildAnschlussSpinner(preserveSelection: Boolean, preferred: String? = null) {
        val baseUri = FolderPrefs.getBaseUri(this)
        val projekt = selectedSearchProject()
        // Captured before the option list is cleared, because the old selection is needed again
        // after the list has been rebuilt.
        val keepAnschluss = preferred ?: if (preserveSelection) selectedSearchAnschluss() else null
        searchAnschlussOptions.clear()
        searchAnschlussOptions.add(null)
        val labels = mutableListOf<String>(getString(R.string.search_all_anschluss))
        // Without a base folder only the "all" entry remains, so the spinner still has a valid
        // position 0.
        if (baseUri != null) {
            ArchiveSearch.listAnschlussgebiete(
                this,
                baseUri,
                FolderPrefs.getArchiveFolderName(this),
                projekt
            ).forEach { anschluss ->
                searchAnschlussOptions.add(anschluss)
                labels.add(anschluss)
            }
        }
        // A new adapter is set on every rebuild. labels and searchAnschlussOptions were filled in
        // the same order, so their positions line up.
        spinnerSearchAnschluss.adapter = ArrayAdapter(
            this,
            R.layout.spinner_item,
            labels
        ).apply { setDropDownViewResource(R.layout.spinner_dropdown_item) }
        // If no entry matches, indexOfFirst returns -1, takeIf turns that into null, and the
        // selection falls back to 0, the "all" entry.
        val index = keepAnschluss?.let { wanted ->
            searchAnschlussOptions.indexOfFirst { it.equals(wanted, ignoreCase = true) }.takeIf { it >= 0 }
        } ?: 0
        spinnerSearchAnschluss.setSelection(index.coerceAtLeast(0), false)
    }

    /**
     * Runs the archive search on the calling thread and shows the hits. live marks calls made
     * while typing: the "running" status is then skipped, and a query that is too short gets its
     * own message. Without a project or Anschluss filter, at least two non-blank characters are
     * required. With a filter, a blank query lists every hit inside that filter.
     */
    private fun runSearch(live: Boolean = false) {
        val baseUri = FolderPrefs.getBaseUri(this)
        if (baseUri == null) {
            txtMainSearchStatus.setText(R.string.err_no_base)
            return
        }
        val query = (edtMainSearch.text?.toString() ?: "").orEmpty()
        val projekt = selectedSearchProject()
        val anschluss = selectedSearchAnschluss()
        val hasFilter = !projekt.isNullOrBlank() || !anschluss.isNullOrBlank()
        // Example: the query " a " trims to one character, so with no filter the hit list is
        // emptied. If live is true and the raw query is not empty, the too-short message shows;
        // otherwise the general hint shows.
        if (!hasFilter && query.trim().length < 2) {
            searchHits.clear()
            searchAdapter.notifyDataSetChanged()
            txtMainSearchStatus.setText(
                if (live && query.isNotEmpty()) R.string.search_too_short else R.string.search_live_hint
            )
            return
        }
        if (!live) txtMainSearchStatus.setText(R.string.search_running)
        val hits = ArchiveSearch.searchArchive(
            this,
            baseUri,
            FolderPrefs.getArchiveFolderName(this),
            query,
            projekt,
            anschluss
        )
        // The list is replaced only after the search returns, so the old hits stay visible while a
        // search runs.
        searchHits.clear()
        searchHits.addAll(hits)
        searchAdapter.notifyDataSetChanged()
        // The order of cases matters. An empty result wins first. A blank query with a filter then
        // shows the browse text with a count, so a single browse hit reads as a count rather than
        // the one-hit text.
        txtMainSearchStatus.text = when {
            hits.isEmpty() -> getString(R.string.search_none)
            query.isBlank() && hasFilter -> getString(R.string.search_browse_filtered, hits.size)
            hits.size == 1 -> getString(R.string.search_one)
            else -> getString(R.string.search_count, hits.size)
        }
    }

    /**
     * Fills every settings field from FolderPrefs and attaches all listeners, reading the lateinit
     * views. Switches persist as soon as they change. Prefix, archive folder name and sync host,
     * port and pin are written only when the save button is pressed.
     */
    private fun setupSettings() {
        bindSettingsHubRows()
        txtAppVersion.text = getString(R.string.app_version_line, "2.1.11")
        btnChangelog.setOnClickListener { openChangelog() }
        edtSettingsPrefix.setText(FolderPrefs.getDayPrefix(this))
        edtSettingsArchive.setText(FolderPrefs.getArchiveFolderName(this))
        findViewById<EditText>(R.id.edtPcSyncHost).setText(FolderPrefs.getPcSyncHost(this))
        findViewById<EditText>(R.id.edtPcSyncPort).setText(FolderPrefs.getPcSyncPort(this).toString())
        findViewById<EditText>(R.id.edtPcSyncPin).setText(FolderPrefs.getPcSyncPin(this))
        refreshPcSyncSelectedLabel()
        refreshSettingsBase()
        bindSyncSettingsUi()
        bindAppSettingsUi()
        btnMoreExplorer.setOnClickListener { showExplorerNav(false) }
        btnMoreArchive.setOnClickListener { confirmArchiveDays() }
        btnMoreExport.setOnClickListener { exportTodayZip() }
        findViewById<MaterialButton>(R.id.btnMorePcSync).setOnClickListener { sendTodayToPc() }
        findViewById<MaterialButton>(R.id.btnMorePcSyncArchive).setOnClickListener { sendArchiveToPc(true) }
        findViewById<MaterialButton>(R.id.btnMoreRescan).setOnClickListener { rescanAll() }
        findViewById<MaterialButton>(R.id.btnMoreCleanup).setOnClickListener { runCleanupScan() }
        findViewById<MaterialButton>(R.id.btnMoreSearch).setOnClickListener { showSearchNav() }
        btnMoreHelp.setOnClickListener { showProjektTour(true) }
        // Passing null opens the picker without an initial folder; the result arrives in
        // pickTree's callback.
        findViewById<MaterialButton>(R.id.btnSettingsPickBase).setOnClickListener { pickTree.launch(null) }
        findViewById<MaterialButton>(R.id.btnPcSyncTest).setOnClickListener { testPcSyncConnection() }
        findViewById<MaterialButton>(R.id.btnPcSyncDiscover).setOnClickListener { discoverPcSyncPeers() }
        findViewById<MaterialButton>(R.id.btnPcSyncScanQr).setOnClickListener { promptScanPcSyncQr() }
        findViewById<MaterialButton>(R.id.btnPcSyncSaveCurrent).setOnClickListener {
            FolderPrefs.savePcSyncFromCurrentClient(this)
            refreshPcSyncSelectedLabel()
            toast(getString(R.string.pc_sync_selected_saved))
        }
        val switchAuto = findViewById<SwitchMaterial>(R.id.switchPcSyncAutoArchive)
        // The stored state is set before the listener is attached, so this initial assignment does
        // not fire the listener and write the value back; the caller-ID switches below follow the
        // same order.
        switchAuto.isChecked = FolderPrefs.isPcSyncAutoArchiveAfterDay(this)
        switchAuto.setOnCheckedChangeListener { _, isChecked ->
            FolderPrefs.setPcSyncAutoArchiveAfterDay(this, isChecked)
        }
        // onlyUnsynced true sends only entries not yet marked as sent, while the full variant
        // ignores those marks; the clear button below resets the marks.
        findViewById<MaterialButton>(R.id.btnPcSyncArchive).setOnClickListener { sendArchiveToPc(onlyUnsynced = true) }
        findViewById<MaterialButton>(R.id.btnPcSyncArchiveFull).setOnClickListener { sendArchiveToPc(onlyUnsynced = false) }
        findViewById<MaterialButton>(R.id.btnPcSyncClearMarks).setOnClickListener {
            FolderPrefs.clearPcSyncSentMarkers(this)
            toast(getString(R.string.pc_sync_marks_cleared))
        }
        // Host, port and pin are handed over as raw text, and savePcSyncClient receives them
        // unparsed. rescanAll runs last, after the new prefix and archive name are stored.
        findViewById<MaterialButton>(R.id.btnSettingsSave).setOnClickListener {
            FolderPrefs.saveDayPrefix(this, edtSettingsPrefix.text?.toString().orEmpty())
            FolderPrefs.saveArchiveFolderName(this, edtSettingsArchive.text?.toString().orEmpty())
            FolderPrefs.savePcSyncClient(
                this,
                findViewById<EditText>(R.id.edtPcSyncHost).text?.toString().orEmpty(),
                findViewById<EditText>(R.id.edtPcSyncPort).text?.toString().orEmpty(),
                findViewById<EditText>(R.id.edtPcSyncPin).text?.toString().orEmpty()
            )
            toast(getString(R.string.msg_settings_saved))
            rescanAll()
        }
        findViewById<MaterialButton>(R.id.btnSettingsArchiveToday).setOnClickListener {
            startArchive(
                ReceiverService.ACTION_ARCHIVE_TODAY,
                confirmTitle = getString(R.string.confirm_archive_today_title),
                confirmMessage = getString(R.string.confirm_archive_today_msg)
            )
        }
        switchCallerId.isChecked = FolderPrefs.isCallerIdEnabled(this)
        // Turning the feature on defers both the stored flag and the index refresh to
        // runWhenCallerIdReady, so the flag is saved only when that callback runs. Turning it off
        // takes effect at once.
        switchCallerId.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                runWhenCallerIdReady {
                    FolderPrefs.setCallerIdEnabled(this, true)
                    CallerIdEngine.refreshIndex(this)
                    refreshCallerIdStatus()
                    toast(getString(R.string.caller_id_enabled_toast))
                }
            } else {
                FolderPrefs.setCallerIdEnabled(this, false)
                refreshCallerIdStatus()
                toast(getString(R.string.caller_id_disabled_toast))
            }
        }
        btnCallerAdvanced.setOnClickListener { showCallerIdAdvanced() }
        switchCallerIdIncludeLocal.isChecked = FolderPrefs.isCallerIdIncludeLocal(this)
        switchCallerIdIncludeLocal.setOnCheckedChangeListener { _, isChecked ->
            FolderPrefs.setCallerIdIncludeLocal(this, isChecked)
        }
        edtApiBaseUrl.setText(FolderPrefs.getApiBaseUrl(this))
        // The URL is saved when the field loses focus. The login button saves it again first, so a
        // value typed without leaving the field is not lost.
        edtApiBaseUrl.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                FolderPrefs.saveApiBaseUrl(this, edtApiBaseUrl.text?.toString().orEmpty())
            }
        }
        btnApiLogin.setOnClickListener {
            FolderPrefs.saveApiBaseUrl(this, edtApiBaseUrl.text?.toString().orEmpty())
            promptLogin()
        }
        btnApiLogout.setOnClickListener {
            // A blank field falls back to the default API address from resources, the same
            // fallback the projects button uses.
            val baseUrl = edtApiBaseUrl.text?.toString().orEmpty().ifBlank { getString(R.string.caller_id_api_default) }
            val token = FolderPrefs.getAdminSessionToken(this)
            lifecycleScope.launch {
                // The server logout is attempted only with a stored admin token, and a failure is
                // only shown as a toast. The local session and the project cache are cleared in
                // every case.
                if (!token.isNullOrBlank()) {
                    when (val logoutResult = ProjectApiClient.logout(baseUrl, token)) {
                        is ApiResult.Failure -> toast(logoutResult.message)
                        is ApiResult.Success -> {}
                    }
                }
                FolderPrefs.clearAdminSession(this@MainActivity)
                ServerProjectLookup.clearCache()
                refreshCallerIdStatus()
            }
        }
        btnCallerIdProjects.setOnClickListener {
            val baseUrl = edtApiBaseUrl.text?.toString().orEmpty().ifBlank { getString(R.string.caller_id_api_default) }
            // Project listing uses the caller-ID token, not the admin session token used by
            // logout.
            val token = FolderPrefs.getCallerIdToken(this)
            if (token.isNullOrBlank()) {
                toast(getString(R.string.caller_id_need_login))
                return@setOnClickListener
            }
            lifecycleScope.launch {
                when (val result = ProjectApiClient.listProjects(baseUrl, token)) {
                    is ApiResult.Failure -> toast(result.message)
                    is ApiResult.Success -> {
                        // Each project goes on its own bulleted line. An empty list gives a blank
                        // string, which the dialog replaces with the empty-list message.
                        val names = result.value.projects.joinToString("\n") { "• ${it.name}" }
                        AlertDialog.Builder(this@MainActivity)
                            .setTitle(R.string.caller_id_projects_row)
                            .setMessage(names.ifBlank { getString(R.string.caller_id_projects_empty) })
                            .setPositiveButton(R.string.btn_close, null)
                            .show()
                    }
                }
            }
        }
        // With a caller-ID token the local projects are pushed. Success needs both a true result
        // and no lastError; otherwise lastError or a generic failure text is shown. Without a
        // token the mode prompt opens instead.
        btnCallerIdSyncServer.setOnClickListener {
            if (!FolderPrefs.getCallerIdToken(this).isNullOrBlank()) {
                lifecycleScope.launch {
                    toast(getString(R.string.caller_id_sync_sending))
                    val sent = ServerProjectLookup.pushLocalProjects(this@MainActivity)
                    refreshCallerIdStatus()
                    val msg = ServerProjectLookup.lastError
                    if (sent && msg.isNullOrBlank()) {
                        toast(getString(R.string.caller_id_sync_done_toast))
                    } else {
                        toast(msg ?: getString(R.string.caller_id_sync_failed))
                    }
                }
            } else {
                promptCallerIdMode(fromCallerIdButton = true)
            }
        }
        btnCallerIdRole.setOnClickListener {
            when {
                // Phone mode goes straight to the mode prompt. Without an admin session a login
                // comes first, and the prompt opens only when it succeeds; the status is refreshed
                // either way.
                FolderPrefs.getCallerIdMode(this) == FolderPrefs.CALLER_ID_MODE_PHONE -> promptCallerIdMode(fromCallerIdButton = true)
                FolderPrefs.getAdminSessionToken(this).isNullOrBlank() -> {
                    promptAdminLoginDialog { ok ->
                        refreshCallerIdStatus()
                        if (ok) promptCallerIdMode(fromCallerIdButton = true)
                    }
                }
                else -> promptCallerIdMode(fromCallerIdButton = true)
            }
        }
        btnCallerIdRebuild.setOnClickListener {
            runWhenCallerIdReady {
                // The cache is cleared and the last sync time reset to 0 before the rebuild
                // starts, so no earlier sync time stays stored while the index is rebuilt in the
                // coroutine.
                CallerIdEngine.clearCache()
                FolderPrefs.setCallerIdLastSyncAt(this, 0L)
                toast(getString(R.string.caller_id_rebuild_toast))
                lifecycleScope.launch {
                    CallerIdEngine.buildIndex(this@MainActivity)
                    refreshCallerIdStatus()
                }
            }
        }
        btnCallerIdTest.setOnClickListener {
            runWhenCallerIdReady {
                refreshCallerIdStatus()
                // Collects a diagnostic text: session flags, index diagnostics, the last call
                // time, permission states and a sample lookup.
                val buildStamp = "auth:${FolderPrefs.isCallerIdAuthSession(this)}|" +
                    "phone:${FolderPrefs.isCallerIdPhoneSession(this)}"
                // Each entry reads like "READ_CALL_LOG: OK", using the part of the permission name
                // after its last dot.
                val permStatus = arrayOf(
                    Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.READ_CONTACTS
                ).joinToString { perm ->
                    val granted = ContextCompat.checkSelfPermission(this, perm) ==
                        PackageManager.PERMISSION_GRANTED
                    "${perm.substringAfterLast('.')}: ${if (granted) "OK" else "FEHLT"}"
                }
                val examples = CallerIdEngine.lookup(this, "017000000000")
                val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
                // A stored value of 0 or less means no call was recorded, and it shows as a dash.
                val lastRun = FolderPrefs.getCallerIdLastCallAt(this).takeIf { it > 0L }
                    ?.let { fmt.format(Date(it)) } ?: "—"
                val msg = buildString {
                    appendLine(buildStamp)
                    appendLine("Index: ${CallerIdEngine.diagnostics(this@MainActivity)}")
                    appendLine("Letztes Anrufs-Ereignis: $lastRun")
                    appendLine(permStatus)
                    appendLine()
                    appendLine(examples)
                }
                // The toast is cut to 400 characters, and the dialog below carries the full text.
                toast(
                    getString(R.string.caller_id_test_toast, examples).take(400)
                )
                AlertDialog.Builder(this)
                    .setTitle(R.string.caller_id_test_dialog_title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.btn_close, null)
                    .show()
            }
        }
        // Runs once after all bindings, so the caller-ID status matches the stored settings when
        // the screen first appears.
        refreshCallerIdStatus()
    }

}
