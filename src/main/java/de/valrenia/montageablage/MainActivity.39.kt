/*
 * Runs the end-of-day and archive flows: it gathers today's jobs and day-folder groups, asks the
 * user to confirm in dialogs, and moves day folders into the archive folder on a background
 * thread. confirmFinishDay leads to executeFinishDay, which either sends the day to the PC and
 * then archives on the phone and on the PC, or archives locally through performArchive.
 * confirmArchiveDays lets the user pick several days and also ends in performArchive. All archive
 * and cleanup work shares ioExecutor, and every result comes back on the UI thread to update the
 * status, show a toast and refresh the views.
 */
package de.valrenia.montageablage

import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    /**
     * A single thread means archive and cleanup tasks wait in a queue and never run at the same
     * time as each other.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    /**
     * Set to true after each archive run, once the archive root has been opened.
     */
    private var explorerPrepared = false
    private lateinit var btnHomeFinishDay: MaterialButton
    private lateinit var txtSettingsStatus: TextView

    /**
     * A failure while reading jobs or day groups counts as an empty list, so the dialog still
     * appears if the other source has entries. The method stops with a toast only when both lists
     * are empty or no base folder is set.
     */
    private fun confirmFinishDay() {
        val base = FolderPrefs.getBaseUri(this) ?: run {
            toast(getString(R.string.finish_day_need_folder))
            return
        }
        val today = FolderHelper.todayYymmdd()
        val todayJobs = try {
            ObjectJobs.listTodayJobs(this)
        } catch (e: Exception) {
            emptyList()
        }
        val stemPlan = try {
            FolderHelper.listDayFolderGroups(this, base, FolderPrefs.getArchiveFolderName(this))
                .filter { it.yymmdd == today }
        } catch (e: Exception) {
            emptyList()
        }
        if (todayJobs.isEmpty() && stemPlan.isEmpty()) {
            toast(getString(R.string.finish_day_none))
            return
        }
        // Jobs that still need photos count as incomplete. For example, 5 jobs with 2 needing
        // photos give ready 3 and incomplete 2, and the warning text is added to the body.
        val incomplete = todayJobs.count { it.needsPhotos }
        val ready = todayJobs.size - incomplete
        val body = if (incomplete > 0) {
            getString(R.string.finish_day_body, todayJobs.size, ready, incomplete) +
                "\n\n" + getString(R.string.finish_day_warn)
        } else {
            // The larger of the job count and today's folder-group count is shown, so a day with
            // folders but no job records still reports a non-zero number.
            getString(R.string.finish_day_body_ok, maxOf(todayJobs.size, stemPlan.size))
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
        }
        layout.addView(TextView(this).apply {
            text = body
            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.nd_text))
            textSize = 15f
            setLineSpacing(0f, 1.2f)
        })
        // The box is checked even when hidden, so the confirm handler needs it to be both visible
        // and checked before it sends anything to the PC.
        val chkSendPc = CheckBox(this).apply {
            text = getString(R.string.finish_day_send_pc)
            isChecked = true
            visibility = if (PcAblageSync.isConfigured(this@MainActivity)) View.VISIBLE else View.GONE
            setPadding(0, 24, 0, 0)
        }
        layout.addView(chkSendPc)
        AlertDialog.Builder(this)
            .setTitle(R.string.finish_day_title)
            .setView(layout)
            .setPositiveButton(R.string.finish_day_confirm) { _, _ ->
                executeFinishDay(sendToPc = chkSendPc.visibility == View.VISIBLE && chkSendPc.isChecked)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * There are two paths. With PC sending turned on and configured, the whole chain runs inside
     * the PC progress dialog. Otherwise today's groups are archived locally.
     */
    private fun executeFinishDay(sendToPc: Boolean) {
        val today = FolderHelper.todayYymmdd()
        if (sendToPc && PcAblageSync.isConfigured(this)) {
            runPcSyncWithProgress(R.string.pc_sync_progress_title_day, disableHomeButton = true, phoneArchived = true) { progress ->
                val pcResult = PcAblageSync.sendDay(this, today, progress)
                // If the day transfer fails, its result is returned unchanged, so neither the
                // phone archive nor the PC archive step runs.
                if (!pcResult.success) return@runPcSyncWithProgress pcResult
                progress(PcAblageSync.Progress(
                    PcAblageSync.Phase.PREPARING, -1.0,
                    getString(R.string.pc_sync_progress_archiving_phone)))
                val archiveLine = archiveDayQuietly(today)
                progress(PcAblageSync.Progress(
                    PcAblageSync.Phase.PREPARING, -1.0,
                    getString(R.string.pc_sync_progress_archiving_pc)))
                val pcArchiveResult = PcAblageSync.sendArchive(this, true, progress)
                // The transfer path is preferred, and the message is used when the path is null or
                // blank.
                val transfer = pcResult.path?.takeIf { it.isNotBlank() } ?: pcResult.message
                if (pcArchiveResult.success) {
                    // The non-blank phone archive line and PC archive message are joined with " ·
                    // ". If both are blank, the PC archive message is used as it stands.
                    val detail = listOfNotNull(
                        archiveLine.takeIf { it.isNotBlank() },
                        pcArchiveResult.message.takeIf { it.isNotBlank() }
                    ).joinToString(" · ")
                    // success is true in both branches because the day transfer already worked. A
                    // failed PC archive only changes the message.
                    pcResult.copy(
                        success = true,
                        message = getString(
                            R.string.pc_sync_ok_auto_archive,
                            detail.ifBlank { pcArchiveResult.message }
                        ),
                        path = transfer
                    )
                } else {
                    pcResult.copy(
                        success = true,
                        message = getString(R.string.pc_sync_ok_auto_archive_pc_fail, pcArchiveResult.message),
                        path = transfer
                    )
                }
            }
            return
        }
        // Without a base folder the method returns without any feedback.
        val base = FolderPrefs.getBaseUri(this) ?: return
        val archiveName = FolderPrefs.getArchiveFolderName(this)
        val plan = FolderHelper.listDayFolderGroups(this, base, archiveName)
            .filter { it.yymmdd == today }
        // With no folder groups for today, the progress dialog still runs archiveDayQuietly.
        // Otherwise today's groups go through performArchive.
        if (plan.isEmpty()) {
            runArchiveWithProgress {
                archiveDayQuietly(today)
            }
        } else {
            performArchive(base, archiveName, plan)
        }
    }

    /** Manuelle Auswahl mehrerer Ablage-Tage. */
    private fun confirmArchiveDays() {
        val base = FolderPrefs.getBaseUri(this) ?: return
        val archiveName = FolderPrefs.getArchiveFolderName(this)
        // An empty list reuses the "none today" status text, even though this dialog covers every
        // day.
        val candidates = FolderHelper.listDayFolderGroups(this, base, archiveName)
        if (candidates.isEmpty()) {
            txtSettingsStatus.setText(R.string.err_archive_none_today)
            return
        }
        val labels = candidates.map { g ->
            getString(R.string.archive_pick_item, g.dateLabelDe(), g.folderNames.size)
        }.toTypedArray()
        // The multi-choice listener writes into this array, and the confirm button reads it to
        // build the selection. Today is checked by default, or the first group if today is absent.
        val checked = BooleanArray(candidates.size) { false }
        val today = FolderHelper.todayYymmdd()
        // Preselect today, otherwise the first day
        val todayIndex = candidates.indexOfFirst { it.yymmdd == today }
        if (todayIndex >= 0) {
            checked[todayIndex] = true
        } else if (candidates.isNotEmpty()) {
            checked[0] = true
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.archive_pick_multi_title)
            .setMultiChoiceItems(labels, checked) { _, which, isChecked ->
                checked[which] = isChecked
            }
            .setPositiveButton(R.string.archive_pick_confirm) { _, _ ->
                val selected = candidates.filterIndexed { i, _ -> checked[i] }
                if (selected.isEmpty()) {
                    txtSettingsStatus.setText(R.string.err_archive_none_selected)
                    return@setPositiveButton
                }
                val includesToday = selected.any { it.yymmdd == today }
                // Today's jobs are checked only when today is among the selected days. Incomplete
                // jobs bring up a second confirmation, and the return keeps the archive from
                // starting before the user answers.
                if (includesToday) {
                    val todayJobs = ObjectJobs.listTodayJobs(this)
                    val incomplete = todayJobs.count { it.needsPhotos }
                    if (incomplete > 0) {
                        AlertDialog.Builder(this)
                            .setTitle(R.string.archive_pick_multi_title)
                            .setMessage(
                                getString(R.string.archive_warn_empty, incomplete, todayJobs.size)
                            )
                            .setPositiveButton(R.string.archive_pick_confirm) { _, _ ->
                                performArchive(base, archiveName, selected)
                            }
                            .setNegativeButton(android.R.string.cancel, null)
                            .show()
                        return@setPositiveButton
                    }
                }
                performArchive(base, archiveName, selected)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Shows a progress dialog that cannot be cancelled and disables the finish-day button, then
     * runs work on ioExecutor. If work throws, the exception message becomes the result, or the "1
     * failed" text when the message is blank.
     */
    private fun runArchiveWithProgress(work: () -> String) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_pc_sync_progress, null)
        val title = dialogView.findViewById<TextView>(R.id.txtPcSyncProgressTitle)
        val bar = dialogView.findViewById<ProgressBar>(R.id.barPcSyncProgress)
        val detail = dialogView.findViewById<TextView>(R.id.txtPcSyncProgressDetail)
        title.setText(R.string.archive_progress_title)
        detail.setText(R.string.archive_progress_detail)
        bar.isIndeterminate = true
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.archive_progress_dialog_title)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        dialog.show()
        if (::btnHomeFinishDay.isInitialized) btnHomeFinishDay.isEnabled = false
        ioExecutor.execute {
            val result = try {
                work()
            } catch (e: Exception) {
                e.message?.takeIf { it.isNotBlank() }
                    ?: getString(R.string.status_archive_failed_n, 1)
            }
            runOnUiThread {
                // A finishing activity skips all UI updates. The dismiss is wrapped in a try
                // because the dialog's window may already be gone.
                if (isFinishing) return@runOnUiThread
                try {
                    if (dialog.isShowing) dialog.dismiss()
                } catch (_: Exception) {
                }
                if (::btnHomeFinishDay.isInitialized) btnHomeFinishDay.isEnabled = true
                if (::txtSettingsStatus.isInitialized) txtSettingsStatus.text = result
                toast(result)
                refreshHome()
                refreshCalendar()
                // Every run, whether it succeeds or fails, ends by opening the archive root and
                // setting explorerPrepared.
                openArchivRoot()
                explorerPrepared = true
            }
        }
    }

    private fun performArchive(
        base: Uri,
        arch: String,
        selected: List<FolderHelper.DayFolderGroup>
    ) {
        // An empty selection returns at once and opens no progress dialog.
        if (selected.isEmpty()) return
        runArchiveWithProgress {
            // The directory cache is cleared before the loop so lookups do not reuse an older
            // listing. It is cleared again afterwards so later listings include the moved folders.
            FolderHelper.invalidateDirCache()
            var moved = 0
            var already = 0
            var failed = 0
            var remnants = 0
            for (group in selected) {
                for (stemHint in group.folderNames) {
                    val entry = FolderHelper.archiveStemEntrySorted(
                        this, base, stemHint, arch
                    )
                    // Every status counts at least 1, even when movedCount is 0. For example,
                    // MOVED_STEM_REMNANT with movedCount 3 and remnantCount 0 adds 3 to moved and
                    // 1 to remnants. Any other status adds one failure.
                    when (entry.status) {
                        FolderHelper.ArchiveStatus.MOVED,
                        FolderHelper.ArchiveStatus.EMPTY_DAY ->
                            moved += maxOf(1, entry.movedCount)
                        FolderHelper.ArchiveStatus.MOVED_STEM_REMNANT -> {
                            moved += maxOf(1, entry.movedCount)
                            remnants += maxOf(1, entry.remnantCount)
                        }
                        FolderHelper.ArchiveStatus.ALREADY_IN_ARCHIVE ->
                            already += maxOf(1, entry.movedCount)
                        else -> failed++
                    }
                }
            }
            FolderHelper.invalidateDirCache()
            ArchiveIndex.invalidate(this)
            // A failed index rebuild is ignored, so the summary is still returned and shown.
            try {
                ArchiveIndex.rebuild(this)
            } catch (_: Exception) {
            }
            buildString {
                // The headline total is moved plus already. For example, moved 4, already 2 and
                // failed 1 give a total of 6, followed by the "already 2" and "failed 1" parts.
                append(getString(R.string.status_archive_today, moved + already))
                if (already > 0) append(" ").append(getString(R.string.status_archive_already, already))
                if (remnants > 0) append(" ").append(getString(R.string.status_archive_remnant, remnants))
                if (failed > 0) append(" ").append(getString(R.string.status_archive_failed_n, failed))
            }
        }
    }

    private fun runCleanupScan() {
        toast(getString(R.string.cleanup_scanning))
        // The scan runs on ioExecutor, so it waits behind any archive run still in progress. If
        // the scan throws, an empty report with 0 is shown instead.
        ioExecutor.execute {
            val report = try {
                CleanupTools.scan(this)
            } catch (e: Exception) {
                CleanupTools.Report(emptyList(), emptyList(), 0)
            }
            runOnUiThread { showCleanupReport(report) }
        }
    }
}
