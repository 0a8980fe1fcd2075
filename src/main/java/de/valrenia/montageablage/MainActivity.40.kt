/*
 * Cleanup, day export, PC sync and cloud sync actions of the main screen. Work that touches files
 * or the network is handed to one background executor, and its result is posted back with
 * runOnUiThread, where an isFinishing check drops it if the activity is closing. Cleanup runs in
 * three steps: a report is shown as a dialog, the chosen action runs in applyCleanup, and then the
 * screen is rescanned. Both PC actions first check pairing and then pass a job to
 * runPcSyncWithProgress; the job gets a progress callback and returns a result. Cloud sync loads
 * its config and totals in the background, asks for confirmation, and then runs sendAll behind a
 * cancellable progress dialog.
 */
package de.valrenia.montageablage

import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : AppCompatActivity() {

    /**
     * Is lateinit, so reading it before it is assigned throws. The background callbacks below
     * write the last result message here.
     */
    private lateinit var txtSettingsStatus: TextView

    /**
     * A single thread runs its tasks one at a time in the order they were submitted, so a cleanup
     * and a cloud send queued here never run at the same time.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()

/**
 * Picks the dialog buttons from the two counts. The early return below handles the case where both
 * are zero, so the final else branch only runs when there are duplicates and no remnants.
 */
private fun showCleanupDialog(report: CleanupTools.Report) {
        val remnants = report.remnants.size
        val dupes = report.duplicates.size
        // When there is nothing to clean, the summary is filled with zeros and only an OK button
        // is offered.
        if (remnants == 0 && dupes == 0) {
            AlertDialog.Builder(this)
                .setTitle(R.string.cleanup_title)
                .setMessage(getString(R.string.cleanup_summary, report.indexEntries, 0, 0) + "\n\n" + getString(R.string.cleanup_none))
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }
        val message = buildString {
            append(getString(R.string.cleanup_summary, report.indexEntries, remnants, dupes))
            if (remnants > 0) {
                append("\n\nStamm-Reste:\n")
                // Lists at most 8 entries. For example, 11 remnants give 8 lines followed by "… +3
                // weitere".
                report.remnants.take(8).forEach { r ->
                    append("• ${r.objectName} (${r.dayFolder}) → ${r.archiveLabel}\n")
                }
                if (remnants > 8) append("… +${remnants - 8} weitere\n")
            }
            if (dupes > 0) {
                append("\nDoppelte Leaves:\n")
                report.duplicates.take(8).forEach { d ->
                    append("• ${d.title} ×${d.copies.size}\n")
                }
                if (dupes > 8) append("… +${dupes - 8} weitere\n")
            }
        }
        val b = AlertDialog.Builder(this)
            .setTitle(R.string.cleanup_title)
            .setMessage(message.trim())
            .setNegativeButton(android.R.string.cancel, null)
        // When both kinds exist, the neutral button deletes only the remnants and the positive
        // button does both.
        if (remnants > 0 && dupes > 0) {
            b.setNeutralButton(getString(R.string.cleanup_delete_remnants, remnants)) { _, _ ->
                applyCleanup(deleteRemnants = true, mergeDupes = false, report = report)
            }
            b.setPositiveButton(R.string.cleanup_both) { _, _ ->
                applyCleanup(deleteRemnants = true, mergeDupes = true, report = report)
            }
        } else if (remnants > 0) {
            b.setPositiveButton(getString(R.string.cleanup_delete_remnants, remnants)) { _, _ ->
                applyCleanup(deleteRemnants = true, mergeDupes = false, report = report)
            }
        } else {
            b.setPositiveButton(getString(R.string.cleanup_merge_dupes, dupes)) { _, _ ->
                applyCleanup(deleteRemnants = false, mergeDupes = true, report = report)
            }
        }
        b.show()
    }

    private fun applyCleanup(
        deleteRemnants: Boolean,
        mergeDupes: Boolean,
        report: CleanupTools.Report
    ) {
        toast(getString(R.string.cleanup_scanning))
        // Runs on the background thread. Any exception is swallowed, and the counts keep what
        // finished before it. If deleting throws, removed stays 0 and the merge is skipped.
        ioExecutor.execute {
            var removed = 0
            var merged = 0
            try {
                if (deleteRemnants) removed = CleanupTools.deleteStemRemnants(this@MainActivity, report.remnants)
                if (mergeDupes) merged = CleanupTools.mergeDuplicateLeaves(this@MainActivity, report.duplicates)
            } catch (_: Exception) {
            }
            // Back on the UI thread, the result message is shown as a toast and as the status
            // text, and a quiet rescan then refreshes the lists.
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                // For example, removed = 3 and merged = 0 selects the remnants-only message with
                // 3. If both are 0, the "none" text is shown.
                val msg = when {
                    removed > 0 && merged > 0 -> getString(R.string.cleanup_done_mixed, removed, merged)
                    removed > 0 -> getString(R.string.cleanup_done_remnants, removed)
                    merged > 0 -> getString(R.string.cleanup_done_dupes, merged)
                    else -> getString(R.string.cleanup_none)
                }
                toast(msg)
                txtSettingsStatus.text = msg
                rescanAll(showToast = false)
            }
        }
    }

    /** ZIP des heutigen YYMMDD über das System-Teilen-Sheet. */
    private fun exportTodayZip() {
        val yymmdd = FolderHelper.todayYymmdd()
        // Builds the ZIP on the calling thread. A null result means no archive, which is reported
        // as a failure.
        val zip = ObjectExtras.exportDayZip(this, yymmdd)
        if (zip == null) {
            toast(getString(R.string.export_fail))
            return
        }
        try {
            // The authority has to match the FileProvider declared for this package. getUriForFile
            // throws for a file outside its configured paths, and the catch below turns that into
            // the failure toast.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", zip)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "application/zip"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Gives the receiving app temporary read access to the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            toast(getString(R.string.export_ok))
            startActivity(Intent.createChooser(send, getString(R.string.export_share)))
        } catch (_: Exception) {
            toast(getString(R.string.export_fail))
        }
    }

    /**
     * PC-Sync: Blätter von heute an den PC senden.
     * Optional danach heute auf dem Handy archivieren und das Archiv an den PC senden.
     */
    private fun sendTodayToPc() {
        // If the PC is not paired yet, the pairing chooser opens instead of a sync.
        if (!PcAblageSync.isConfigured(this)) {
            showPcPairingChooser()
            return
        }
        val yymmdd = FolderHelper.todayYymmdd()
        val ctx = this
        // The auto-archive setting is read once, before the job starts, so changing it during the
        // sync has no effect on this run.
        val autoArchive = FolderPrefs.isPcSyncAutoArchiveAfterDay(ctx)
        runPcSyncWithProgress(
            de.valrenia.montageablage.R.string.pc_sync_progress_title_day,
            true
        ) { onProgress ->
            val res = PcAblageSync.sendDay(ctx, yymmdd, onProgress)
            // Phone archiving and the archive upload only happen after the day itself was sent
            // successfully.
            if (res.success && autoArchive) {
                // These progress steps carry a fraction of -1.0 and only change the label text.
                onProgress(
                    PcAblageSync.Progress(
                        PcAblageSync.Phase.PREPARING,
                        -1.0,
                        getString(de.valrenia.montageablage.R.string.pc_sync_progress_archiving_phone)
                    )
                )
                val archivePhone = archiveDayQuietly(yymmdd)
                onProgress(
                    PcAblageSync.Progress(
                        PcAblageSync.Phase.PREPARING,
                        -1.0,
                        getString(de.valrenia.montageablage.R.string.pc_sync_progress_archiving_pc)
                    )
                )
                val archivePc = PcAblageSync.sendArchive(ctx, onlyUnsynced = true, onProgress)
                // Uses the remote path if it is not blank, otherwise the day result's message.
                val pathLabel = res.path?.takeIf { it.isNotBlank() } ?: res.message
                if (archivePc.success) {
                    // Joins the non-blank parts with " · ", for example "3 archived · 2 sent". If
                    // both parts are blank, the archive message is used alone.
                    val details = listOfNotNull(
                        archivePhone.takeIf { it.isNotBlank() },
                        archivePc.message.takeIf { it.isNotBlank() }
                    ).joinToString(" · ")
                    res.copy(
                        success = true,
                        message = getString(
                            de.valrenia.montageablage.R.string.pc_sync_ok_auto_archive,
                            details.ifBlank { archivePc.message }
                        ),
                        path = pathLabel
                    )
                } else {
                    // success stays true because the day transfer itself worked. Only the message
                    // reports that sending the archive failed.
                    res.copy(
                        success = true,
                        message = getString(
                            de.valrenia.montageablage.R.string.pc_sync_ok_auto_archive_pc_fail,
                            archivePc.message
                        ),
                        path = pathLabel
                    )
                }
            } else {
                res
            }
        }
    }

    /** Archiviert nur diesen Kalendertag auf dem Handy (ohne UI-Dialog). */
    private fun archiveDayQuietly(yymmdd: String): String {
        val ctx = this
        // Without a base folder there is nothing to archive, and the "none" text is returned.
        val base = FolderPrefs.getBaseUri(ctx)
            ?: return getString(de.valrenia.montageablage.R.string.pc_sync_archive_phone_none)
        val archive = FolderPrefs.getArchiveFolderName(ctx)
        // Clears the directory cache first, so the listing reflects the current folders.
        FolderHelper.invalidateDirCache()
        val days = FolderHelper.listDayFolderGroups(ctx, base, archive)
            .filter { it.yymmdd == yymmdd }
        if (days.isEmpty()) {
            return getString(de.valrenia.montageablage.R.string.pc_sync_archive_phone_none)
        }
        var moved = 0
        var skippedDup = 0
        var failed = 0
        for (g in days) {
            for (name in g.folderNames) {
                val res = FolderHelper.archiveStemEntrySorted(ctx, base, name, archive)
                // Each entry counts at least once, even if its movedCount is 0. Any status not
                // listed here counts as a failure.
                when (res.status) {
                    FolderHelper.ArchiveStatus.MOVED,
                    FolderHelper.ArchiveStatus.EMPTY_DAY,
                    FolderHelper.ArchiveStatus.MOVED_STEM_REMNANT -> moved += maxOf(1, res.movedCount)
                    FolderHelper.ArchiveStatus.ALREADY_IN_ARCHIVE -> skippedDup += maxOf(1, res.movedCount)
                    else -> failed++
                }
            }
        }
        // The moves changed the folders, so the directory cache and the archive index are dropped.
        // The index is then rebuilt, and a rebuild error is ignored.
        FolderHelper.invalidateDirCache()
        ArchiveIndex.invalidate(ctx)
        try {
            ArchiveIndex.rebuild(ctx)
        } catch (_: Exception) {
        }
        // Entries that were already in the archive count as done. For example, moved 2, skipped 1
        // and failed 1 give ok = 3 and the success text. Failures are only reported when nothing
        // succeeded.
        val ok = moved + skippedDup
        return when {
            ok > 0 -> getString(de.valrenia.montageablage.R.string.pc_sync_archive_phone_ok, ok)
            failed > 0 -> getString(de.valrenia.montageablage.R.string.status_archive_failed_n, failed)
            else -> getString(de.valrenia.montageablage.R.string.pc_sync_archive_phone_none)
        }
    }

    /** PC-Sync: Archiv an den PC senden. */
    private fun sendArchiveToPc(onlyUnsynced: Boolean) {
        // Uses the same pairing check as the day send. The job returns the archive result
        // unchanged.
        if (!PcAblageSync.isConfigured(this)) {
            showPcPairingChooser()
            return
        }
        val ctx = this
        runPcSyncWithProgress(
            de.valrenia.montageablage.R.string.pc_sync_progress_title_archive,
            false
        ) { onProgress ->
            PcAblageSync.sendArchive(ctx, onlyUnsynced, onProgress)
        }
    }

    // ── Cloud-Sync ───────────────────────────────────────────────────

    /** Bestätigungs-Dialog mit Anzahl der zu pushenden Blätter und WLAN-Toggle. */
    private fun confirmSendToCloud() {
        ioExecutor.execute {
            // Loading the config and the totals happens off the UI thread. An error falls back to
            // a disabled config or to zero totals.
            val cfg = try { NextcloudDokuSync.refreshCachedConfig(this) }
                      catch (_: Exception) { NextcloudDokuSync.CloudConfig(enabled = false) }
            val totals = if (cfg.enabled) {
                try { NextcloudDokuSync.computeTotals(this) }
                catch (_: Exception) { NextcloudDokuSync.Totals(0, 0) }
            } else NextcloudDokuSync.Totals(0, 0)
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                // A disabled config only shows a toast, so the totals of 0 that were computed for
                // it are never displayed.
                if (!cfg.enabled) {
                    toast(getString(de.valrenia.montageablage.R.string.cloud_sync_not_enabled))
                    return@runOnUiThread
                }
                val ctx = this
                val wifiOnly = FolderPrefs.isDokuCloudWifiOnly(ctx)
                // The dialog content is built in code: the count of open sheets, with a checkbox
                // below it for Wi-Fi only.
                val box = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(48, 16, 48, 0)
                }
                val body = android.widget.TextView(ctx).apply {
                    text = getString(
                        de.valrenia.montageablage.R.string.cloud_sync_confirm_body,
                        totals.open
                    )
                    setTextColor(
                        androidx.core.content.ContextCompat.getColor(
                            ctx, de.valrenia.montageablage.R.color.nd_text
                        )
                    )
                    textSize = 15f
                    setLineSpacing(0f, 1.2f)
                }
                box.addView(body)
                val wifiBox = android.widget.CheckBox(ctx).apply {
                    text = getString(
                        de.valrenia.montageablage.R.string.cloud_sync_confirm_wifi_only
                    )
                    isChecked = wifiOnly
                    setPadding(0, 24, 0, 0)
                }
                box.addView(wifiBox)
                AlertDialog.Builder(ctx)
                    .setTitle(de.valrenia.montageablage.R.string.cloud_sync_confirm_title)
                    .setView(box)
                    .setPositiveButton(
                        de.valrenia.montageablage.R.string.cloud_sync_confirm_ok
                    ) { _, _ ->
                        FolderPrefs.setDokuCloudWifiOnly(ctx, wifiBox.isChecked)
                        // The checkbox choice is saved before this check, so it is kept even when
                        // the send is blocked for lack of Wi-Fi.
                        if (wifiBox.isChecked && !isOnWifi()) {
                            AlertDialog.Builder(ctx)
                                .setTitle(
                                    de.valrenia.montageablage.R.string.cloud_sync_confirm_title
                                )
                                .setMessage(
                                    de.valrenia.montageablage.R.string.cloud_sync_wifi_required
                                )
                                .setPositiveButton(android.R.string.ok, null)
                                .show()
                            return@setPositiveButton
                        }
                        runCloudSyncWithProgress(cfg)
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        }
    }

    private fun runCloudSyncWithProgress(cfg: NextcloudDokuSync.CloudConfig) {
        // Reuses the PC sync progress layout, filling in its title, bar and detail views.
        val dlgView = layoutInflater
            .inflate(de.valrenia.montageablage.R.layout.dialog_pc_sync_progress, null)
        val title = dlgView.findViewById<android.widget.TextView>(
            de.valrenia.montageablage.R.id.txtPcSyncProgressTitle
        )
        val bar = dlgView.findViewById<android.widget.ProgressBar>(
            de.valrenia.montageablage.R.id.barPcSyncProgress
        )
        val detail = dlgView.findViewById<android.widget.TextView>(
            de.valrenia.montageablage.R.id.txtPcSyncProgressDetail
        )
        title.setText(de.valrenia.montageablage.R.string.cloud_sync_progress_preparing)
        detail.text = ""
        bar.isIndeterminate = true
        // The flag is shared between the UI and the worker. sendAll reads it through the lambda
        // passed below.
        val cancelled = AtomicBoolean(false)
        val dlg = AlertDialog.Builder(this)
            .setTitle(de.valrenia.montageablage.R.string.cloud_sync_progress_title)
            .setView(dlgView)
            .setNegativeButton(android.R.string.cancel, null)
            .setCancelable(false)
            .create()
        dlg.show()
        // The button only exists after show(). Replacing its listener means a click no longer
        // closes the dialog: it sets the flag and disables itself, and the dialog stays open until
        // the worker finishes.
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener {
            cancelled.set(true)
            detail.text = getString(de.valrenia.montageablage.R.string.cloud_sync_cancel)
            it.isEnabled = false
        }
        // Holds the time of the last posted update and is used to throttle progress posts.
        var lastUiTime = 0L
        val onProgress: (NextcloudDokuSync.Progress) -> Unit = { p ->
            val now = System.currentTimeMillis()
            val isPhase =
                p.phase !== NextcloudDokuSync.Phase.TRANSFER ||
                    p.fraction < 0 || p.fraction >= 0.995
            if (isPhase || now - lastUiTime >= 300) {
                lastUiTime = now
                runOnUiThread {
                    if (!isFinishing && dlg.isShowing) {
                        title.text = when (p.phase) {
                            NextcloudDokuSync.Phase.TRANSFER ->
                                getString(de.valrenia.montageablage.R.string.cloud_sync_progress_title_transfer)
                            NextcloudDokuSync.Phase.VERIFY ->
                                getString(de.valrenia.montageablage.R.string.cloud_sync_progress_title_verify)
                            else ->
                                getString(de.valrenia.montageablage.R.string.cloud_sync_progress_preparing)
                        }
                        // A negative fraction switches the bar to indeterminate. Otherwise, with a
                        // max of 100, a fraction of 0.42 sets progress to 42.
                        if (p.fraction < 0) {
                            bar.isIndeterminate = true
                        } else {
                            bar.isIndeterminate = false
                            bar.progress = (p.fraction * bar.max).toInt()
                        }
                        detail.text = p.detail ?: ""
                    }
                }
            }
        }
        ioExecutor.execute {
            // Any exception becomes a failed result that carries the exception message, or a fixed
            // text when the message is null.
            val result = try {
                NextcloudDokuSync.sendAll(this, cfg, onProgress, { cancelled.get() })
            } catch (e: Exception) {
                NextcloudDokuSync.SyncResult(
                    success = false, message = e.message ?: "Sync fehlgeschlagen"
                )
            }
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                // Closes the progress dialog before the result dialog opens, then stores the
                // message as the status text.
                if (dlg.isShowing) dlg.dismiss()
                showCloudSendResultDialog(result)
                txtSettingsStatus.text = result.message
            }
        }
    }

}
