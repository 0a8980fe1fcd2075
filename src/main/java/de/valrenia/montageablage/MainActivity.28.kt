/*
 * The activity offers a per-job action menu and routes it to the note, extra-data and day-archive
 * dialogs. It also switches the empty-state panels between a login prompt, a sync button and the
 * list, and shows a loaded calendar day only if it still matches the latest request. Calendar
 * results pass through applyCalendarDay, which replaces calendarJobs and calendarCloudStatusByUri
 * together and then notifies the adapter. The empty-panel helpers check whether their lateinit
 * views are bound, so they do nothing until binding has happened.
 */
package de.valrenia.montageablage

import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

class MainActivity : AppCompatActivity() {

    /**
     * Jobs of the calendar day on screen, sorted by appointment time; only applyCalendarDay clears
     * and refills it, and the adapter is notified right after.
     */
    private val calendarJobs = mutableListOf<JobItem>()
    private lateinit var listCalendarJobs: ListView
    /**
     * Guards showProjektTour against starting a second tour while one is open; finishProjektTour
     * resets it.
     */
    private var projektTourVisible = false
    private var projektTourStep = 0

    /**
     * keepExplorerStackOnNav is true only while enterProjektArea and showAblageSubPanel run and is
     * always false when this returns. Only without keepStack is the root reopened and
     * explorerPrepared set.
     */
    private fun showExplorerNav(keepStack: Boolean) {
        keepExplorerStackOnNav = keepStack
        enterProjektArea(0)
        showAblageSubPanel(3)
        if (!keepStack) {
            openStammRoot(false)
            explorerPrepared = true
        }
        keepExplorerStackOnNav = false
    }

    /**
     * Labels and actions are added in pairs through add, so the index from setItems picks the
     * matching action. For a job with a day folder but no extra data there are five entries, with
     * archive at index 4.
     */
    private fun showHomeJobMenu(job: JobItem) {
        val hasFolder = !job.parentDayFolder.isNullOrBlank()
        // Checked once when the menu is built; showZusatzdatenDialog looks the data up again in
        // case it is gone by the time the entry is tapped.
        val hasZd = TodayZusatzdatenStore.findForJob(this, job) != null
        val labels = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()
        fun add(label: String, action: () -> Unit) {
            labels.add(label)
            actions.add(action)
        }
        add(getString(R.string.job_menu_photos)) { openJobCamera(job) }
        add(getString(R.string.job_menu_add_files)) { startAddFilesToFolder(job.uri) }
        add(getString(R.string.job_menu_folder)) { openFolderUri(job.uri, job.title) }
        add(getString(R.string.job_menu_note)) { showNoteDialog(job) }
        if (hasZd) {
            add(getString(R.string.job_menu_zusatzdaten)) { showZusatzdatenDialog(job) }
        }
        if (hasFolder) {
            add(getString(R.string.job_menu_archive_day)) { confirmArchiveJobDay(job) }
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.job_menu_title, job.title))
            .setItems(labels.toTypedArray()) { _, which -> actions[which]() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showZusatzdatenDialog(job: JobItem) {
        // A null result shows a toast instead of an empty dialog.
        val z = TodayZusatzdatenStore.findForJob(this, job) ?: run {
            toast(getString(R.string.zusatzdaten_empty))
            return
        }
        val lines = TodayZusatzdatenStore.formatDisplayLines(z)
        ZusatzdatenDialog.show(this, getString(R.string.zusatzdaten_title, job.title), lines)
    }

    /**
     * A null or blank day folder (after trimming) only shows a toast, and a missing base URI
     * returns without any message. Both dialog paths archive the same single-folder group; they
     * differ only in the message.
     */
    private fun confirmArchiveJobDay(job: JobItem) {
        val folderName = job.parentDayFolder?.trim().orEmpty().ifEmpty {
            toast(getString(R.string.job_archive_day_no_folder))
            return
        }
        val base = FolderPrefs.getBaseUri(this) ?: return
        val arch = FolderPrefs.getArchiveFolderName(this)
        // Without a stored day, the first six characters of the folder name are used as the day.
        val dayYymmdd = job.dayYymmdd ?: folderName.take(6)
        val group = FolderHelper.DayFolderGroup(
            dayYymmdd,
            listOf(folderName)
        )
        // With a known day every job of that day is checked, otherwise only this job. For example,
        // 2 of 5 jobs needing photos puts 2 and 5 into the warning.
        val dayJobs = job.dayYymmdd?.let { ObjectJobs.listJobsForDay(this, base, it, false) }
            ?: listOf(job)
        val emptyCount = dayJobs.count { it.needsPhotos }
        if (emptyCount > 0) {
            AlertDialog.Builder(this)
                .setTitle(R.string.job_menu_archive_day)
                .setMessage(getString(R.string.archive_warn_empty, emptyCount, dayJobs.size))
                .setPositiveButton(R.string.archive_pick_confirm) { _, _ ->
                    performArchive(base, arch, listOf(group))
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            // Stops here so the plain confirmation dialog is not shown as well.
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.job_menu_archive_day)
            .setMessage(getString(R.string.job_archive_day_confirm, folderName))
            .setPositiveButton(R.string.archive_pick_confirm) { _, _ ->
                performArchive(base, arch, listOf(group))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The field is prefilled with the stored note. OK writes the text and turns a null text into
     * an empty string, while cancel writes nothing.
     */
    private fun showNoteDialog(job: JobItem) {
        val existing = ObjectExtras.readNote(this, job.uri)
        val input = EditText(this).apply {
            setText(existing)
            hint = getString(R.string.note_hint)
            setPadding(32, 24, 32, 24)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.note_title)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                ObjectExtras.writeNote(this, job.uri, input.text?.toString().orEmpty())
                toast(getString(R.string.note_saved))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // ─── Leerzustände (Startseite & Termine) ─────────────────────────────────

    private lateinit var listHome: ListView

    private lateinit var listAppointments: ListView

    private lateinit var boxHomeEmpty: View

    private lateinit var boxApptEmpty: View

    private lateinit var txtHomeEmpty: TextView

    private lateinit var txtApptEmpty: TextView

    private lateinit var btnHomeEmptyAction: MaterialButton

    private lateinit var btnApptEmptyAction: MaterialButton

    /**
     * Login is judged only by a non-blank API token.
     */
    private fun isNetDateLoggedIn(): Boolean = FolderPrefs.getApiToken(this).isNotBlank()

    /**
     * Handles three states: a non-empty list hides the box and the button, an empty list while
     * logged out always shows the login prompt and ignores emptyMessageRes, and an empty list
     * while logged in shows the given message plus a sync button only when loggedInOffersSync is
     * set.
     */
    private fun applyEmptyPanel(
        box: View,
        listView: View,
        txt: TextView,
        btn: MaterialButton,
        empty: Boolean,
        emptyMessageRes: Int,
        loggedInOffersSync: Boolean
    ) {
        box.visibility = if (empty) View.VISIBLE else View.GONE
        listView.visibility = if (empty) View.GONE else View.VISIBLE
        if (!empty) {
            btn.visibility = View.GONE
            // The listener is removed as well, so a hidden button keeps no old action.
            btn.setOnClickListener(null)
            return
        }
        if (!isNetDateLoggedIn()) {
            txt.setText(R.string.empty_need_login)
            btn.visibility = View.VISIBLE
            btn.setText(R.string.empty_action_login)
            btn.setOnClickListener {
                startLoginFlow()
            }
            return
        }
        txt.setText(emptyMessageRes)
        if (loggedInOffersSync) {
            btn.visibility = View.VISIBLE
            btn.setText(R.string.empty_action_sync)
            btn.setOnClickListener {
                // In sub panel 5 both past-load flags are cleared before the forced reload; any
                // other panel runs the general sync.
                if (appointmentsSubPanel == 5) {
                    appointmentPastLoaded = false
                    sessionPastFetched = false
                    ensurePastAppointmentsLoaded(force = true)
                } else {
                    runNetDateAppointmentSync(true)
                }
            }
        } else {
            btn.visibility = View.GONE
            btn.setOnClickListener(null)
        }
    }

    /**
     * The home list always offers sync when logged in.
     */
    private fun applyHomeEmpty(empty: Boolean) {
        // Views may not be bound yet
        if (!::boxHomeEmpty.isInitialized) return
        applyEmptyPanel(
            boxHomeEmpty,
            listHome,
            txtHomeEmpty,
            btnHomeEmptyAction,
            empty,
            R.string.home_empty,
            loggedInOffersSync = true
        )
    }

    private fun applyApptEmpty(empty: Boolean, emptyMessageRes: Int, loggedInOffersSync: Boolean) {
        // Views may not be bound yet
        if (!::boxApptEmpty.isInitialized) return
        applyEmptyPanel(
            boxApptEmpty,
            listAppointments,
            txtApptEmpty,
            btnApptEmptyAction,
            empty,
            emptyMessageRes,
            loggedInOffersSync
        )
    }

    /**
     * force skips only the onboarding check; an open tour still blocks a restart, and each start
     * begins at step 0.
     */
    private fun showProjektTour(force: Boolean = false) {
        if (projektTourVisible) return
        if (!force && FolderPrefs.isOnboardingDone(this)) return
        projektTourVisible = true
        projektTourStep = 0
        showProjektTourStep()
    }

    /**
     * Saving the onboarding flag makes later non-forced showProjektTour calls return early.
     */
    private fun finishProjektTour() {
        projektTourVisible = false
        FolderPrefs.setOnboardingDone(this)
    }

    // ─── Termin-Akte: Kalender-Tag ──────────────────────────
    private var selectedCalendarYymmdd: String = FolderHelper.todayYymmdd()

    /**
     * Generation of the latest calendar load; applyCalendarDay drops results that carry any other
     * value.
     */
    private var calendarRefreshGen = 0

    private var sessionPastFetched = false

    private lateinit var calendarAdapter: HomeJobAdapter

    private lateinit var txtCalendarDayStatus: TextView

    // Shows a loaded calendar day, unless a newer load or another day has been selected meanwhile
    private fun applyCalendarDay(
        gen: Int,
        yymmdd: String,
        jobs: List<JobItem>,
        cloudStatusByUri: Map<String, NextcloudDokuSync.FolderCloudStatus>,
        fromNextcloudApi: Boolean
    ) {
        // A result from load 3 that arrives after load 4 has started is dropped, and so is one for
        // a day that is no longer selected.
        if (isFinishing || gen != calendarRefreshGen || selectedCalendarYymmdd != yymmdd) return
        calendarJobs.clear()
        calendarJobs.addAll(sortJobsByAppointmentTime(jobs, yymmdd))
        calendarCloudStatusByUri.clear()
        calendarCloudStatusByUri.putAll(cloudStatusByUri)
        calendarAdapter.notifyDataSetChanged()

        val dayLabel = ObjectJobs.formatYymmddDe(yymmdd)
        if (calendarJobs.isEmpty()) {
            txtCalendarDayStatus.text = getString(R.string.calendar_day_empty, dayLabel)
            // An empty day shows only the status text and hides the list.
            listCalendarJobs.visibility = View.GONE
            return
        }
        // Jobs without a day folder are left out of the open count and add the not-archived note
        // instead.
        val open = calendarJobs.count { it.needsPhotos && !it.parentDayFolder.isNullOrBlank() }
        val folderMissing = calendarJobs.any { it.parentDayFolder.isNullOrBlank() }
        var cloudOpen = 0
        // Open cloud items are summed only for API results; statuses with 2 and 1 open give " ·
        // Cloud offen: 3".
        if (fromNextcloudApi) {
            for (status in cloudStatusByUri.values) {
                cloudOpen += status.open
            }
        }
        txtCalendarDayStatus.text = buildString {
            append(getString(R.string.calendar_day_count, dayLabel, calendarJobs.size))
            if (folderMissing) append(" · noch nicht archiviert")
            if (open > 0) {
                append(getString(R.string.home_progress_open, open))
            }
            if (fromNextcloudApi && cloudOpen > 0) {
                append(" · Cloud offen: ")
                append(cloudOpen)
            }
        }
        listCalendarJobs.visibility = View.VISIBLE
    }

    /**
     * Keyed by URI string and replaced as a whole each time a day is applied.
     */
    private val calendarCloudStatusByUri = mutableMapOf<String, NextcloudDokuSync.FolderCloudStatus>()

    private var appointmentPastLoaded = false
    /**
     * The value 5 makes the empty-panel sync button reload past appointments instead of running
     * the general sync.
     */
    private var appointmentsSubPanel = 0
    private var keepExplorerStackOnNav = false
    /**
     * Set only by showExplorerNav after the root is opened without keeping the stack.
     */
    private var explorerPrepared = false
}
