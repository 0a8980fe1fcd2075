/*
 * Runs the cloud and PC sync jobs on a background thread while a modal dialog shows their
 * progress, and maintains the list of saved PCs in the settings screen. Each sync runner builds a
 * non-cancelable dialog and passes a progress callback to the worker. Frequent upload updates are
 * throttled and the rest are posted to the UI thread; when the job returns, the dialog gives way
 * to a result message and affected screens are refreshed. Because ioExecutor has a single thread,
 * sync jobs queue and never run at the same time. The saved-PC list is rebuilt from FolderPrefs
 * after every change, and choosing an entry writes it to prefs, reloads the fields and tests the
 * connection.
 */
package de.valrenia.montageablage

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import com.google.android.material.button.MaterialButton
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : AppCompatActivity() {

    companion object {
        /** Mindestabstand zwischen Fortschritts-Updates der Oberfläche beim Hochladen. */
        private const val PROGRESS_UI_MIN_INTERVAL_MS = 120L
    }

    /**
     * Checked with isInitialized before each use, so a PC sync can run even if this button was
     * never bound.
     */
    private lateinit var btnHomeFinishDay: MaterialButton
    /**
     * Null until the explorer is set up; a finished cloud sync reloads the explorer only when this
     * is non-null.
     */
    private var explorerAdapter: ExplorerAdapter? = null
    private lateinit var txtSettingsStatus: TextView

    /**
     * A finished cloud sync reloads the explorer only while this stack holds at least one folder.
     */
    private val explorerStack = ArrayDeque<DocumentFile>()

    /** Hintergrund-Thread für blockierende Arbeit. */
    private val ioExecutor = Executors.newSingleThreadExecutor()

    /**
     * Starts the cloud sync on ioExecutor behind a progress dialog, lets the user request
     * cancellation, and reports NextcloudDokuSync's Result in a new dialog.
     */
    private fun runCloudSyncWithProgress(config: NextcloudDokuSync.CloudConfig) {
        val view = layoutInflater.inflate(R.layout.dialog_cloud_sync_progress, null)
        val txtTitle = view.findViewById<TextView>(R.id.txtCloudSyncProgressTitle)
        val bar = view.findViewById<ProgressBar>(R.id.barCloudSyncProgress)
        val txtDetail = view.findViewById<TextView>(R.id.txtCloudSyncProgressDetail)
        txtTitle.setText(R.string.cloud_sync_progress_preparing)
        txtDetail.text = ""
        bar.isIndeterminate = true
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.cloud_sync_progress_title)
            .setView(view)
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.show()

        // Atomic because the UI thread sets it and the worker reads it through isCancelled.
        val cancelled = AtomicBoolean(false)
        // Eigener Listener, damit der Dialog beim Abbrechen offen bleibt, bis der Sync endet.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { v ->
            if (cancelled.getAndSet(true)) return@setOnClickListener
            txtDetail.setText(R.string.cloud_sync_cancelling)
            // The getAndSet guard and the disabled button make repeated taps no-ops; the sync
            // stops only once it polls isCancelled.
            v.isEnabled = false
        }

        // Time of the last forwarded update; starting at 0 lets the first update through.
        var lastProgressUiAt = 0L
        // Drops only UPLOADING updates with a known fraction below 0.999 that arrive within 120 ms
        // of the last forwarded one. Phase changes, negative (unknown) fractions and the
        // near-complete update always pass, so the bar ends on its final value. Example: updates
        // at 0, 50 and 130 ms show the first and third.
        val onProgress: (NextcloudDokuSync.Progress) -> Unit = { p ->
            val now = System.currentTimeMillis()
            val isThrottled = p.phase == NextcloudDokuSync.Phase.UPLOADING &&
                now - lastProgressUiAt < PROGRESS_UI_MIN_INTERVAL_MS &&
                p.fraction >= 0 &&
                p.fraction < 0.999
            if (!isThrottled) {
                lastProgressUiAt = now
                runOnUiThread {
                    // A late-posted update can run after the result handler dismissed the dialog;
                    // it is ignored then.
                    if (isFinishing || !dialog.isShowing) return@runOnUiThread
                    when (p.phase) {
                        NextcloudDokuSync.Phase.PREPARING -> {
                            bar.isIndeterminate = true
                            txtTitle.setText(R.string.cloud_sync_progress_preparing)
                            // After cancel is pressed, the detail line keeps the cancelling text
                            // instead of being overwritten.
                            if (!cancelled.get()) txtDetail.text = p.detail
                        }
                        NextcloudDokuSync.Phase.UPLOADING -> {
                            bar.isIndeterminate = false
                            // Scales to per mille for finer bar steps, e.g. 0.4567 gives 456 on
                            // the bar and 45 in the title through integer division; a negative
                            // fraction shows 0.
                            val pct = if (p.fraction < 0) 0 else (p.fraction * 1000).toInt().coerceIn(0, 1000)
                            bar.max = 1000
                            bar.progress = pct
                            txtTitle.text = getString(R.string.cloud_sync_progress_uploading, pct / 10)
                            if (!cancelled.get()) txtDetail.text = p.detail
                        }
                        NextcloudDokuSync.Phase.DONE -> {
                            bar.isIndeterminate = false
                            bar.max = 1000
                            bar.progress = 1000
                            // Unlike the other phases, the final detail is shown even after
                            // cancellation.
                            txtDetail.text = p.detail
                        }
                    }
                }
            }
        }

        ioExecutor.execute {
            // Any exception becomes a failed Result with its message or "Fehler", so the dialog is
            // always closed.
            val result = try {
                NextcloudDokuSync.syncAll(
                    this,
                    config,
                    isOnWifi = { isOnWifi() },
                    onProgress = onProgress,
                    isCancelled = { cancelled.get() }
                )
            } catch (e: Exception) {
                NextcloudDokuSync.Result(false, e.message ?: "Fehler")
            }
            runOnUiThread {
                // After dismissing the progress dialog it shows the result and refreshes home,
                // calendar and, when visible, the explorer, whether or not the sync succeeded.
                if (isFinishing) return@runOnUiThread
                if (dialog.isShowing) dialog.dismiss()
                AlertDialog.Builder(this)
                    .setTitle(R.string.cloud_sync_progress_title)
                    .setMessage(result.message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                refreshHome()
                refreshCalendar()
                if (explorerAdapter != null && explorerStack.isNotEmpty()) {
                    loadExplorerCurrent()
                }
            }
        }
    }

    /**
     * Runs work on ioExecutor behind a progress dialog with no cancel button, giving it the
     * throttled progress callback. titleRes sets the title and also decides the result handling:
     * R.string.pc_sync_progress_title_day marks a day-closing run.
     */
    private fun runPcSyncWithProgress(
        titleRes: Int,
        disableHomeButton: Boolean,
        phoneArchived: Boolean = false,
        work: ((PcAblageSync.Progress) -> Unit) -> PcAblageSync.Result
    ) {
        val view = layoutInflater.inflate(R.layout.dialog_pc_sync_progress, null)
        val txtTitle = view.findViewById<TextView>(R.id.txtPcSyncProgressTitle)
        val bar = view.findViewById<ProgressBar>(R.id.barPcSyncProgress)
        val txtDetail = view.findViewById<TextView>(R.id.txtPcSyncProgressDetail)
        txtTitle.setText(R.string.pc_sync_progress_preparing)
        txtDetail.text = ""
        bar.isIndeterminate = true
        val dialog = AlertDialog.Builder(this)
            .setTitle(titleRes)
            .setView(view)
            .setCancelable(false)
            .create()
        dialog.show()
        // Keeps the finish-day button disabled until the result arrives; it is re-enabled in the
        // result handler.
        if (disableHomeButton && ::btnHomeFinishDay.isInitialized) btnHomeFinishDay.isEnabled = false

        var lastProgressUiAt = 0L
        // Same throttling as the cloud sync; WAITING_RESPONSE, like PREPARING, shows an
        // indeterminate bar.
        val onProgress: (PcAblageSync.Progress) -> Unit = { p ->
            val now = System.currentTimeMillis()
            val isThrottled = p.phase == PcAblageSync.Phase.UPLOADING &&
                now - lastProgressUiAt < PROGRESS_UI_MIN_INTERVAL_MS &&
                p.fraction >= 0 &&
                p.fraction < 0.999
            if (!isThrottled) {
                lastProgressUiAt = now
                runOnUiThread {
                    if (isFinishing || !dialog.isShowing) return@runOnUiThread
                    when (p.phase) {
                        PcAblageSync.Phase.PREPARING -> {
                            bar.isIndeterminate = true
                            txtTitle.setText(R.string.pc_sync_progress_preparing)
                            txtDetail.text = p.detail
                        }
                        PcAblageSync.Phase.WAITING_RESPONSE -> {
                            bar.isIndeterminate = true
                            txtTitle.setText(R.string.pc_sync_progress_waiting)
                            txtDetail.text = p.detail
                        }
                        PcAblageSync.Phase.UPLOADING -> {
                            bar.isIndeterminate = false
                            val pct = if (p.fraction < 0) 0 else (p.fraction * 1000).toInt().coerceIn(0, 1000)
                            bar.max = 1000
                            bar.progress = pct
                            txtTitle.text = getString(R.string.pc_sync_progress_uploading, pct / 10)
                            txtDetail.text = p.detail
                        }
                    }
                }
            }
        }

        ioExecutor.execute {
            val result = try {
                work(onProgress)
            } catch (e: Exception) {
                // Exceptions become a failed Result, so the dialog closes and the button is
                // re-enabled.
                PcAblageSync.Result(false, e.message ?: "Fehler")
            }
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                if (dialog.isShowing) dialog.dismiss()
                if (disableHomeButton && ::btnHomeFinishDay.isInitialized) btnHomeFinishDay.isEnabled = true
                // Tagesabschluss, bei dem die Ablage auf dem Telefon archiviert wurde
                val archived = result.success &&
                    titleRes == R.string.pc_sync_progress_title_day &&
                    (phoneArchived || FolderPrefs.isPcSyncAutoArchiveAfterDay(this))
                // Failures and archived runs show the raw message. A day-closing run formats
                // pc_sync_ok with result.path, falling back to the message when path is null or
                // blank. Any other run formats pc_sync_archive_ok.
                val msg = when {
                    !result.success -> result.message
                    archived -> result.message
                    titleRes == R.string.pc_sync_progress_title_day ->
                        getString(R.string.pc_sync_ok, result.path?.takeUnless { it.isBlank() } ?: result.message)
                    else -> getString(R.string.pc_sync_archive_ok, result.message)
                }
                toast(msg)
                // The settings status gets the raw message for archived runs and the toast text
                // otherwise.
                txtSettingsStatus.text = if (archived) result.message else msg
                // Home and calendar are refreshed only when the phone-side files were archived.
                if (archived) {
                    refreshHome()
                    refreshCalendar()
                }
            }
        }
    }

    /**
     * Offers three fixed actions, then up to five saved PCs: index 0 scans a QR code, 1 and 2 both
     * open settings page 1, and 3 onward map to saved PCs.
     */
    private fun showPcPairingChooser() {
        val ctx = this
        val saved = FolderPrefs.getSavedPcs(ctx)
        val labels = mutableListOf<CharSequence>().apply {
            add(getString(R.string.btn_pc_sync_scan_qr))
            add(getString(R.string.label_pc_sync_nearby))
            add(getString(R.string.nav_ablage_settings))
            saved.take(5).forEach { add("${getString(R.string.pc_sync_use)}: ${it.label}") }
        }
        AlertDialog.Builder(ctx)
            .setTitle(R.string.pc_sync_pair_title)
            .setItems(labels.toTypedArray()) { _, which ->
                when {
                    which == 0 -> scanPcSyncQr()
                    which == 1 || which == 2 -> openAppSettings(1)
                    which >= 3 -> {
                        // Shifts past the three fixed items; getOrNull ignores an index with no
                        // matching PC.
                        val pc = saved.getOrNull(which - 3) ?: return@setItems
                        FolderPrefs.applySavedPc(ctx, pc)
                        refreshPcSyncFieldsFromPrefs()
                        // Uses the host when the alias is blank.
                        toast(getString(R.string.pc_sync_discover_picked, pc.alias.ifBlank { pc.host }))
                        testPcSyncConnection()
                    }
                }
            }
            .show()
    }

    /**
     * Safe calls skip fields that are not in the current layout, so this can run from any screen.
     */
    private fun refreshPcSyncFieldsFromPrefs() {
        findViewById<EditText>(R.id.edtPcSyncHost)?.setText(FolderPrefs.getPcSyncHost(this))
        findViewById<EditText>(R.id.edtPcSyncPort)?.setText(FolderPrefs.getPcSyncPort(this).toString())
        findViewById<EditText>(R.id.edtPcSyncPin)?.setText(FolderPrefs.getPcSyncPin(this))
        refreshPcSyncSelectedLabel()
        refreshPcSyncSavedList()
    }

    private fun refreshPcSyncSavedList() {
        // Returns when the container is absent; removeAllViews keeps a rebuild from duplicating
        // rows.
        val container = findViewById<LinearLayout>(R.id.boxPcSyncSaved) ?: return
        container.removeAllViews()
        val ctx = this
        val saved = FolderPrefs.getSavedPcs(ctx)
        // An empty list shows a single muted hint row instead.
        if (saved.isEmpty()) {
            container.addView(TextView(ctx).apply {
                text = getString(R.string.pc_sync_saved_empty)
                setTextColor(getColor(R.color.nd_muted))
                textSize = 13f
                setPadding(0, 8, 0, 8)
            })
            return
        }
        // The active host and port are read once and compared with each saved PC below.
        val activeHost = FolderPrefs.getPcSyncHost(ctx)
        val activePort = FolderPrefs.getPcSyncPort(ctx)
        for (pc in saved) {
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, 4, 0, 4)
            }
            // The matching entry gets a check mark and the accent colour.
            val active = pc.matches(activeHost, activePort)
            val name = TextView(ctx).apply {
                // Zero width with weight 1 makes the name fill the space left by the two buttons.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                text = pc.label + if (active) " ✓" else ""
                setTextColor(ContextCompat.getColor(ctx, if (active) R.color.nd_accent else R.color.nd_text))
                textSize = 14f
                setOnClickListener { selectSavedPc(pc) }
            }
            val use = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                text = getString(R.string.pc_sync_use)
                minHeight = 0
                minimumHeight = 0
                setPadding(24, 8, 24, 8)
                setOnClickListener { selectSavedPc(pc) }
            }
            val remove = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonStyle).apply {
                text = "×"
                minHeight = 0
                minimumHeight = 0
                setPadding(20, 8, 20, 8)
                setOnClickListener {
                    // Rebuilds the list right after removal so the row disappears.
                    FolderPrefs.removeSavedPc(ctx, pc.id)
                    refreshPcSyncSavedList()
                }
            }
            row.addView(name)
            row.addView(use)
            row.addView(remove)
            container.addView(row)
        }
    }

    /**
     * Same steps as picking a saved PC in the pairing chooser: apply, reload fields, confirm, then
     * test the connection.
     */
    private fun selectSavedPc(pc: FolderPrefs.SavedPc) {
        FolderPrefs.applySavedPc(this, pc)
        refreshPcSyncFieldsFromPrefs()
        toast(getString(R.string.pc_sync_discover_picked, pc.alias.ifBlank { pc.host }))
        testPcSyncConnection()
    }

}
