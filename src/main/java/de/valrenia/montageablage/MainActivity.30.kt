/*
 * Drives an activity that shows appointments with a month calendar, project and team filter
 * spinners, and sync triggers, and that also applies the results of a background home-job refresh.
 * setupAppointments binds the adapter to termineListItems and installs the click, scroll, refresh
 * and month-navigation listeners. It then resets the displayed month to today and hands over to
 * setupAppointmentFilters, whose spinner listeners do nothing while apptFilterSpinnersReady is
 * false. Home refresh results arrive through refreshHomeResult, which writes homeJobs and
 * homeCloudStatusByUri only when its generation number still equals homeRefreshGen.
 */
package de.valrenia.montageablage

import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import java.util.Calendar

class MainActivity : AppCompatActivity() {

    /**
     * Click handlers resolve list positions against this list, so its order must match the rows
     * the adapter shows.
     */
    private val termineListItems = mutableListOf<TermineListItem>()
    private lateinit var appointmentAdapter: AppointmentAdapter

    private lateinit var swipeAppointments: SwipeRefreshLayout
    private lateinit var listAppointments: ListView
    private lateinit var spinnerApptFilterProject: Spinner
    private lateinit var spinnerApptFilterTeam: Spinner
    private lateinit var btnApptRefresh: MaterialButton
    private lateinit var btnApptMonthPrev: MaterialButton
    private lateinit var btnApptMonthNext: MaterialButton
    /**
     * Holds a zero-based Calendar.MONTH value (0 to 11), which is why the month buttons wrap at 0
     * and 11.
     */
    private var apptCalDisplayYear = Calendar.getInstance().get(Calendar.YEAR)
    private var apptCalDisplayMonth = Calendar.getInstance().get(Calendar.MONTH)
    private var selectedApptCalIso: String = NetDateAppointmentMapper.todayIso()
    /**
     * While false, both filter spinner listeners return early, so selection events fired during a
     * rebuild do not write preferences.
     */
    private var apptFilterSpinnersReady = false


    private lateinit var txtHomeProgress: TextView
    private lateinit var txtHomeArchiveHint: TextView

    private lateinit var homeAdapter: HomeJobAdapter
    private val homeJobs = ArrayList<JobItem>()
    /**
     * Keyed by URI string and replaced in full on every applied home refresh; LinkedHashMap keeps
     * the insertion order of the incoming statuses.
     */
    private val homeCloudStatusByUri =
        java.util.LinkedHashMap<String, NextcloudDokuSync.FolderCloudStatus>()
    /**
     * A home result whose gen differs from this value is dropped, so an older refresh finishing
     * late cannot overwrite a newer one.
     */
    private var homeRefreshGen = 0



    /**
     * All lateinit views used here must be assigned before this runs; reading one that is not yet
     * assigned throws UninitializedPropertyAccessException.
     */
    private fun setupAppointments() {
        appointmentAdapter = AppointmentAdapter(termineListItems)
        listAppointments.adapter = appointmentAdapter

        // getOrNull returns null for a position outside the list, which reaches the no-op branch
        // instead of throwing.
        listAppointments.setOnItemClickListener { _, _, position, _ ->
            when (val item = termineListItems.getOrNull(position)) {
                is TermineListItem.Appt -> onAppointmentTileClick(item.appointment)
                is TermineListItem.Abs -> showAbsenceInfo(item.absence)
                is TermineListItem.Hol -> showHolidayInfo(item.holiday)
                is TermineListItem.CoEv -> showCompanyEventInfo(item.event)
                null -> Unit
            }
        }
        // Appointments open a menu on long press, while other kinds show the same info as a short
        // click; returning true consumes the event.
        listAppointments.setOnItemLongClickListener { _, _, position, _ ->
            when (val item = termineListItems.getOrNull(position)) {
                is TermineListItem.Appt -> showAppointmentMenu(item.appointment)
                is TermineListItem.Abs -> showAbsenceInfo(item.absence)
                is TermineListItem.Hol -> showHolidayInfo(item.holiday)
                is TermineListItem.CoEv -> showCompanyEventInfo(item.event)
                null -> Unit
            }
            true
        }

        // onScroll fires on every scroll change, so the calendar collapse state is recomputed
        // continuously while the list moves.
        listAppointments.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(
                view: AbsListView?,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                updateApptCalendarCollapseFromScroll()
            }

            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}
        })

        // Without a configured sync the button prompts for login and opens the account sheet
        // instead of syncing; folders are never written from here.
        btnApptRefresh.setOnClickListener {
            if (NetDateAppointmentSync.isConfigured(this)) {
                runNetDateAppointmentSync(
                    showToast = true,
                    writeAblageFolders = false,
                )
            } else {
                toast(getString(R.string.appt_need_login))
                showAccountSheet()
            }
        }

        swipeAppointments.setColorSchemeResources(R.color.nd_accent)
        // The pull gesture starts only when the list cannot scroll further up; when the list is
        // hidden, false is returned so the gesture is always allowed.
        swipeAppointments.setOnChildScrollUpCallback { _, _ ->
            if (listAppointments.visibility == View.VISIBLE) {
                listAppointments.canScrollVertically(-1)
            } else {
                false
            }
        }
        swipeAppointments.setOnRefreshListener {
            if (!NetDateAppointmentSync.isConfigured(this)) {
                // The refresh indicator is switched off here because no sync will run to end it.
                swipeAppointments.isRefreshing = false
                toast(getString(R.string.appt_need_login))
                showAccountSheet()
                return@setOnRefreshListener
            }
            runNetDateAppointmentSync(showToast = true, fromPullRefresh = true, writeAblageFolders = false)
        }

        setupApptWeekdayHeaders()
        // Month 0 wraps to month 11 of the previous year. For example, year Y month 0 becomes year
        // Y−1 month 11, and any other month just decreases by one.
        btnApptMonthPrev.setOnClickListener {
            if (apptCalDisplayMonth == 0) {
                apptCalDisplayMonth = 11
                apptCalDisplayYear--
            } else {
                apptCalDisplayMonth--
            }
            renderApptMonthGrid()
        }
        // Month 11 wraps to month 0 of the following year, mirroring the previous-month button.
        btnApptMonthNext.setOnClickListener {
            if (apptCalDisplayMonth == 11) {
                apptCalDisplayMonth = 0
                apptCalDisplayYear++
            } else {
                apptCalDisplayMonth++
            }
            renderApptMonthGrid()
        }

        // Recomputes the displayed month and the selected day at setup time, overriding the values
        // the fields took at construction.
        val now = Calendar.getInstance()
        apptCalDisplayYear = now.get(Calendar.YEAR)
        apptCalDisplayMonth = now.get(Calendar.MONTH)
        selectedApptCalIso = NetDateAppointmentMapper.todayIso()

        setupAppointmentFilters()

        updateAppointmentStatusLine()
    }

    private fun setupAppointmentFilters() {
        // The flag is cleared before the listeners are attached so that rebuilding the spinners
        // cannot trigger preference writes.
        apptFilterSpinnersReady = false
        spinnerApptFilterProject.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (!apptFilterSpinnersReady) return
                // Items that are not ApptFilterOption are ignored.
                val option = parent?.getItemAtPosition(position) as? ApptFilterOption ?: return
                // The new project id is saved first, then the team spinner is rebuilt without
                // restoring a saved choice and the team id is set to 0, so a team chosen under the
                // previous project is not kept.
                FolderPrefs.setFilterProjectId(this@MainActivity, option.id)
                rebuildApptTeamFilterSpinner(selectSaved = false)
                FolderPrefs.setFilterTeamId(this@MainActivity, 0)
                applyAppointmentsFilter()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spinnerApptFilterTeam.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (!apptFilterSpinnersReady) return
                val option = parent?.getItemAtPosition(position) as? ApptFilterOption ?: return
                FolderPrefs.setFilterTeamId(this@MainActivity, option.id)
                applyAppointmentsFilter()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        rebuildApptFilterSpinners()
    }

    private companion object {
        // Applies a finished home refresh unless the activity is finishing or a newer refresh has started.
        private fun refreshHomeResult(
            activity: MainActivity,
            gen: Int,
            jobs: List<JobItem>,
            cloudStatuses: Map<String, NextcloudDokuSync.FolderCloudStatus>,
            totalJobs: Int,
            openJobs: Int,
            syncedJobs: Int,
            jobTotals: NextcloudDokuSync.Totals?,
            anyArchiveToday: Boolean,
            maxArchiveDays: Int,
        ) {
            // Each guard returns without touching the UI, which leaves the previous home display
            // in place.
            if (activity.isFinishing) return
            if (gen != activity.homeRefreshGen) return
            if (!activity::homeAdapter.isInitialized) return
            val adapter = activity.homeAdapter
            // The field is a val, so the contents are replaced in place.
            activity.homeJobs.clear()
            activity.homeJobs.addAll(jobs)
            activity.homeCloudStatusByUri.clear()
            activity.homeCloudStatusByUri.putAll(cloudStatuses)
            adapter.notifyDataSetChanged()
            activity.applyHomeEmpty(activity.homeJobs.isEmpty())
            val lines = mutableListOf<String>()
            // Example: synced 3, total 5, open 2 produces home_progress for 3 of 5 followed by
            // home_progress_open for 2; with open 0 only the first part is used.
            if (totalJobs > 0) {
                val progress = if (openJobs > 0) {
                    activity.getString(R.string.home_progress, syncedJobs, totalJobs) +
                        activity.getString(R.string.home_progress_open, openJobs)
                } else {
                    activity.getString(R.string.home_progress, syncedJobs, totalJobs)
                }
                if (progress.isNotEmpty()) lines += progress
            }
            jobTotals?.let {
                // The cloud summary line is added only when synced plus open is positive; totals
                // of 0 and 0 add nothing.
                if (it.synced + it.open > 0) {
                    lines += activity.getString(
                        R.string.cloud_status_summary,
                        it.synced,
                        it.open,
                    )
                }
            }
            // An empty list of lines clears the text.
            activity.txtHomeProgress.text = lines.joinToString("\n")
            // The warn colour is used if either count has open items. For example, openJobs 0 with
            // jobTotals.open 1 still gives warn, and a null jobTotals counts as 0.
            activity.txtHomeProgress.setTextColor(
                ContextCompat.getColor(
                    activity,
                    if (openJobs > 0 || (jobTotals?.open ?: 0) > 0) R.color.nd_warn
                    else R.color.nd_accent,
                ),
            )
            // Archiving today together with days above 0 gives the mixed hint, each condition
            // alone gives its own hint, and with neither the hint is hidden.
            val archiveHint = when {
                anyArchiveToday && maxArchiveDays > 0 ->
                    activity.getString(R.string.home_archive_hint_mixed, maxArchiveDays)
                anyArchiveToday ->
                    activity.getString(R.string.home_archive_hint_today)
                maxArchiveDays > 0 ->
                    activity.getString(R.string.home_archive_hint_days, maxArchiveDays)
                else -> null
            }
            if (archiveHint != null) {
                activity.txtHomeArchiveHint.text = archiveHint
                activity.txtHomeArchiveHint.visibility = View.VISIBLE
                // The listener is replaced on every applied refresh, so only one stays attached.
                activity.txtHomeArchiveHint.setOnClickListener {
                    activity.confirmArchiveDays()
                }
            } else {
                activity.txtHomeArchiveHint.visibility = View.GONE
                // The listener is cleared so that the hidden hint holds no click action.
                activity.txtHomeArchiveHint.setOnClickListener(null)
            }
        }
    }
}
