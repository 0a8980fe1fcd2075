/*
 * Runs an activity that pairs the app with a PC-Sync peer and browses storage folders in a grid.
 * Network work (nearby scans, pings) runs on a single background thread, and each result is posted
 * back with runOnUiThread, where it is dropped if the activity is finishing. PC-Sync settings go
 * from the edit fields into FolderPrefs through savePcSyncSettingsFromUi, and every pairing path
 * (saving, a nearby peer, a QR payload) then refreshes the saved list and labels from those prefs.
 * The explorer keeps a stack of DocumentFile folders whose top is the folder on screen, and the up
 * button and the back callback pop it.
 */
package de.valrenia.montageablage

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import com.google.android.material.button.MaterialButton
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.collections.ArrayDeque

class MainActivity : AppCompatActivity() {

    /**
     * Used to schedule the repeating nearby scan, and removeCallbacks on it cancels a pending run.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Having only one thread means scans and pings never overlap and run in the order they were
     * submitted.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private lateinit var panelExplorer: View
    /**
     * The back callback sends value 1 to navigateJnwtBack, and it treats value 0 together with
     * currentSection 5 as the point where back goes to the system.
     */
    private var navArea = 0
    private var currentSection = 5

    // --- Explorer ---
    private val explorerStack = ArrayDeque<DocumentFile>()
    /**
     * The adapter and the grid item click both use this same list, so a grid position is always an
     * index into it.
     */
    private val explorerEntries = mutableListOf<ExplorerRow>()
    private lateinit var listExplorer: GridView
    private lateinit var explorerAdapter: ExplorerAdapter
    /**
     * While true, up and back do not pop the folder stack, and up jumps to the Stamm root instead.
     */
    private var showingRecents = false
    private lateinit var btnExplorerPhoto: MaterialButton
    private lateinit var btnExplorerAddFiles: MaterialButton

    /**
     * Because this is lateinit, applyPcSyncPayload checks isInitialized before writing, while
     * testPcSyncConnection writes to it directly.
     */
    private lateinit var txtSettingsStatus: TextView

    /** Incremented per nearby scan so that results of outdated scans are dropped. */
    private var nearbyScanGeneration = 0

    /** Barcode scan for PC-Sync pairing. */
    private var expectingPcSyncQr = false
    /**
     * Registered when the field is initialised, because registerForActivityResult must be called
     * before the activity reaches STARTED.
     */
    private val qrScanLauncher: ActivityResultLauncher<ScanOptions> =
        registerForActivityResult(ScanContract()) { result: ScanIntentResult ->
            onQrScanResult(result)
        }

    // --- PC-Sync ---

    private fun saveCurrentPcToList() {
        savePcSyncSettingsFromUi()
        // Falls back to the trimmed host field text when no alias is stored.
        val fallbackAlias = FolderPrefs.getPcSyncAlias(this).ifBlank {
            findViewById<EditText>(R.id.edtPcSyncHost)?.text?.toString()?.trim() ?: ""
        }
        val host = FolderPrefs.getPcSyncHost(this)
        // A blank host stops here with a hint, and nothing is added to the saved list.
        if (host.isBlank()) {
            toast(getString(R.string.pc_sync_need_config))
            return
        }
        val alias = FolderPrefs.getPcSyncAlias(this).ifBlank { fallbackAlias }
        FolderPrefs.upsertSavedPc(
            this,
            alias,
            host,
            FolderPrefs.getPcSyncPort(this),
            FolderPrefs.getPcSyncPin(this),
        )
        refreshPcSyncSavedList()
        // The confirmation names the alias, or the host when the alias is blank.
        toast(getString(R.string.pc_sync_saved_ok, alias.ifBlank { host }))
    }

    private fun startPcSyncNearbyPolling() {
        // Cancelling first keeps repeated starts from queueing several pending runs.
        stopPcSyncNearbyPolling()
        refreshPcSyncNearby(silent = false)
        mainHandler.postDelayed(nearbyScanRunnable, 4500L)
    }

    private fun stopPcSyncNearbyPolling() {
        mainHandler.removeCallbacks(nearbyScanRunnable)
    }

    private fun refreshPcSyncNearby(silent: Boolean) {
        val status = findViewById<TextView>(R.id.txtPcSyncNearbyStatus) ?: return
        // Example: scan A takes generation 3 and scan B then takes 4; when A finishes, 3 no longer
        // equals 4, so only B's peers are rendered.
        val generation = ++nearbyScanGeneration
        if (!silent) {
            status.setText(R.string.pc_sync_nearby_idle)
        }
        // The blocking discovery runs off the main thread, and any exception becomes an empty
        // list, so the UI shows the "none" state rather than failing.
        ioExecutor.execute {
            val peers = try {
                PcSyncDiscovery.scan(2200L)
            } catch (e: Exception) {
                emptyList()
            }
            runOnUiThread {
                // Skips rendering when the activity is closing or a newer scan has started since
                // this one.
                if (!isFinishing && generation == nearbyScanGeneration) {
                    renderPcSyncNearby(peers)
                }
            }
        }
    }

    private fun renderPcSyncNearby(peers: List<PcSyncDiscovery.Peer>) {
        val box = findViewById<LinearLayout>(R.id.boxPcSyncNearby) ?: return
        val status = findViewById<TextView>(R.id.txtPcSyncNearbyStatus)
        // Old peer buttons are cleared first so that repeated scans do not pile up duplicates.
        box.removeAllViews()
        if (peers.isEmpty()) {
            status?.setText(R.string.pc_sync_nearby_none)
            return
        }
        status?.text = getString(R.string.pc_sync_nearby_count, peers.size)
        for (peer in peers) {
            val button = MaterialButton(
                this,
                null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle,
            ).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = 6 }
                text = peer.label
                isAllCaps = false
                // Each button's lambda captures its own peer.
                setOnClickListener { pairWithNearbyPeer(peer) }
            }
            box.addView(button)
        }
    }

    private fun pairWithNearbyPeer(peer: PcSyncDiscovery.Peer) {
        FolderPrefs.setPcSyncHost(this, peer.host)
        FolderPrefs.setPcSyncPort(this, peer.port)
        FolderPrefs.setPcSyncAlias(this, peer.name)
        findViewById<EditText>(R.id.edtPcSyncHost)?.setText(peer.host)
        findViewById<EditText>(R.id.edtPcSyncPort)?.setText(peer.port.toString())
        // Reuse the PIN of a previously saved entry for the same PC
        val saved = FolderPrefs.getSavedPcs(this).firstOrNull { it.matches(peer.host, peer.port) }
        // The current PIN is kept unless a saved entry for this host and port has a non-blank one.
        if (saved != null && saved.pin.isNotBlank()) {
            FolderPrefs.setPcSyncPin(this, saved.pin)
            findViewById<EditText>(R.id.edtPcSyncPin)?.setText(saved.pin)
        }
        refreshPcSyncSelectedLabel()
        FolderPrefs.rememberCurrentPc(this)
        refreshPcSyncSavedList()
        toast(getString(R.string.pc_sync_pair_testing))
        // The fields were filled above on purpose, because the test first copies the fields back
        // into prefs and would otherwise overwrite the peer's host and port.
        testPcSyncConnection()
    }

    private fun testPcSyncConnection() {
        // Stores the fields first, so the settings match what is on screen when the ping runs.
        savePcSyncSettingsFromUi()
        toast(getString(R.string.pc_sync_testing))
        ioExecutor.execute {
            val result = PcAblageSync.ping(this)
            runOnUiThread {
                if (!isFinishing) {
                    toast(result.message)
                    txtSettingsStatus.text = result.message
                    // Only a successful ping records the PC and refreshes the saved list.
                    if (result.success) {
                        FolderPrefs.rememberCurrentPc(this)
                        refreshPcSyncSavedList()
                    }
                }
            }
        }
    }

    private fun savePcSyncSettingsFromUi() {
        val host = findViewById<EditText>(R.id.edtPcSyncHost).text?.toString() ?: ""
        val pin = findViewById<EditText>(R.id.edtPcSyncPin).text?.toString() ?: ""
        // Example: " 8080 " gives 8080, while a blank or non-numeric port gives 18765. Host and
        // PIN are stored untrimmed.
        val port = (findViewById<EditText>(R.id.edtPcSyncPort).text?.toString()?.trim() ?: "")
            .toIntOrNull() ?: 18765
        FolderPrefs.setPcSyncHost(this, host)
        FolderPrefs.setPcSyncPin(this, pin)
        FolderPrefs.setPcSyncPort(this, port)
    }

    private fun refreshPcSyncSelectedLabel() {
        val alias = FolderPrefs.getPcSyncAlias(this)
        val host = FolderPrefs.getPcSyncHost(this)
        val port = FolderPrefs.getPcSyncPort(this)
        // With an alias and a host, both are shown. With only a host, the host fills both slots.
        // With no host, the "none" text is shown and no port appears.
        findViewById<TextView>(R.id.txtPcSyncSelected).text = when {
            alias.isNotBlank() && host.isNotBlank() ->
                getString(R.string.pc_sync_selected_fmt, alias, host, port)
            host.isNotBlank() ->
                getString(R.string.pc_sync_selected_fmt, host, host, port)
            else -> getString(R.string.pc_sync_selected_none)
        }
    }

    private fun discoverPcSyncPeers() {
        toast(getString(R.string.pc_sync_discovering))
        // A single visible scan that does not start the repeating poll.
        refreshPcSyncNearby(silent = false)
    }

    private fun scanPcSyncQr() {
        // Set before launching, so the flag is already in place when the scan result callback
        // runs.
        expectingPcSyncQr = true
        val options = ScanOptions().apply {
            setDesiredBarcodeFormats("QR_CODE")
            setPrompt(getString(R.string.pc_sync_qr_prompt))
            setBeepEnabled(false)
            setOrientationLocked(true)
        }
        qrScanLauncher.launch(options)
    }

    private fun applyPcSyncPayload(payload: PcSyncQr.Payload) {
        FolderPrefs.setPcSyncHost(this, payload.host)
        FolderPrefs.setPcSyncPort(this, payload.port)
        FolderPrefs.setPcSyncPin(this, payload.pin)
        // A blank alias in the payload keeps whatever alias was stored before.
        if (payload.alias.isNotBlank()) {
            FolderPrefs.setPcSyncAlias(this, payload.alias)
        }
        // The PC is remembered right away, before any ping confirms it.
        FolderPrefs.rememberCurrentPc(this)
        findViewById<EditText>(R.id.edtPcSyncHost)?.setText(payload.host)
        findViewById<EditText>(R.id.edtPcSyncPort)?.setText(payload.port.toString())
        findViewById<EditText>(R.id.edtPcSyncPin)?.setText(payload.pin)
        refreshPcSyncSelectedLabel()
        refreshPcSyncSavedList()
        val label = payload.alias.ifBlank { payload.host }
        toast(getString(R.string.pc_sync_qr_ok, label))
        if (::txtSettingsStatus.isInitialized) {
            txtSettingsStatus.text = getString(R.string.pc_sync_qr_ok, label)
        }
        // Any failure to open settings is ignored, so the connection test below still runs.
        try {
            openAppSettings(1)
        } catch (e: Exception) {
        }
        // The test copies the fields back to prefs, and at this point they hold the payload
        // values.
        testPcSyncConnection()
    }

    // --- Explorer ---

    private fun setupExplorer() {
        // The adapter wraps explorerEntries itself, not a copy.
        explorerAdapter = ExplorerAdapter(explorerEntries)
        listExplorer.adapter = explorerAdapter
        findViewById<MaterialButton>(R.id.chipStamm).setOnClickListener { openStammRoot() }
        findViewById<MaterialButton>(R.id.chipArchiv).setOnClickListener { openArchivRoot() }
        findViewById<MaterialButton>(R.id.chipSearch).setOnClickListener { showSearchNav() }
        findViewById<MaterialButton>(R.id.chipRecents).setOnClickListener { showRecents() }
        findViewById<MaterialButton>(R.id.chipRescan).setOnClickListener { rescanAll() }
        // Checks run in this order: the recents view returns to the Stamm root, a stack deeper
        // than one pops a level, and anything else reopens the Stamm root.
        findViewById<MaterialButton>(R.id.btnExplorerUp).setOnClickListener {
            if (showingRecents) {
                openStammRoot()
                return@setOnClickListener
            }
            if (explorerStack.size > 1) {
                explorerStack.removeLast()
                loadExplorerCurrent()
                return@setOnClickListener
            }
            openStammRoot()
        }
        btnExplorerPhoto.setOnClickListener {
            // Does nothing when no folder is open.
            val folder = explorerStack.lastOrNull() ?: return@setOnClickListener
            // A DocumentFile can have a null name, so a generic folder label stands in.
            val name = folder.name ?: getString(R.string.browse_folder)
            setActivePhotoTarget(name, folder.uri)
            launchCameraInto(folder.uri, name)
        }
        btnExplorerAddFiles.setOnClickListener {
            val folder = explorerStack.lastOrNull() ?: return@setOnClickListener
            startAddFilesToFolder(folder.uri)
        }
        listExplorer.setOnItemClickListener { _, _, position, _ ->
            val row = explorerEntries.getOrNull(position) ?: return@setOnItemClickListener
            // A folder is pushed onto the stack and loaded. A file is handed to a viewer with read
            // permission, and if no app can open it, nothing happens.
            if (row.isDir) {
                explorerStack.addLast(row.doc)
                loadExplorerCurrent()
            } else {
                try {
                    startActivity(
                        Intent(Intent.ACTION_VIEW)
                            .setDataAndType(row.doc.uri, row.doc.type)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    )
                } catch (e: ActivityNotFoundException) {
                }
            }
        }
        // Tied to this activity's lifecycle and enabled from the start, so it handles back before
        // the default behaviour.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Inside the explorer, back first walks up the folder stack
                if (panelExplorer.visibility == View.VISIBLE && !showingRecents && explorerStack.size > 1) {
                    explorerStack.removeLast()
                    loadExplorerCurrent()
                    return
                }
                // In navArea 1, back is passed to navigateJnwtBack.
                if (navArea == 1) {
                    navigateJnwtBack()
                    return
                }
                if (navArea == 0 && currentSection == 5) {
                    // On the home screen, let the system handle back
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    return
                }
                // Any other state returns to the hub home screen.
                showHubHome()
            }
        })
    }
}
