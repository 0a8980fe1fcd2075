/*
 * Applies the results of a background appointment sync, handles expired API sessions, loads
 * calendar data off the UI thread and builds the home quick-actions menu. When a sync finishes,
 * onNetDateSyncFinished clears the running flag and then branches. If the appointments panel is
 * visible, it refills the cached appointment, absence, holiday and company-event lists that the
 * filters read. On an auth error it calls handleSessionExpired, which clears the token and opens
 * the login on the main thread, with sessionExpiredLoginOpen blocking duplicates. refreshCalendar
 * runs its loads on a single-thread executor, and a generation counter lets only the newest result
 * write into the shared calendar lists.
 */
package de.valrenia.montageablage

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    private companion object {
        /**
         * Compared against appointmentsSubPanel: when a successful sync finishes while this
         * sub-panel is shown, past appointments are fetched again at once.
         */
        const val APPT_SUB_PAST = 5
    }

    private lateinit var panelAppointments: View
    private lateinit var panelHome: View

    private lateinit var txtApptStatus: TextView

    /** Terminliste: Grunddaten aus dem lokalen Cache. */
    private val appointmentAllCached = mutableListOf<NetDateAppointmentMapper.Appointment>()

    /**
     * Both past-appointment flags are set to false after every successful sync that refills the
     * caches, so past data is loaded again on next access.
     */
    private var appointmentPastLoaded = false

    private var sessionPastFetched = false

    private val absenceAllCached = mutableListOf<NetDateAbsenceMapper.Absence>()
    private val holidayAllCached = mutableListOf<NetDateAbsenceMapper.Holiday>()
    private val companyEventAllCached = mutableListOf<NetDateAbsenceMapper.CompanyEvent>()

    /**
     * Guard set by handleSessionExpired so several failing calls open only one login; it is
     * cleared in openSessionExpiredLogin when the activity is finishing or no URL is saved.
     */
    private var sessionExpiredLoginOpen = false

    /** Ergebnis eines NetDate-Terminabgleichs auf dem UI-Thread anwenden. */
    private fun onNetDateSyncFinished(
        outcome: NetDateAppointmentSync.SyncOutcome,
        showToast: Boolean,
        dayOnly: Boolean,
    ) {
        // These run before the isFinishing check, so the running flag and the pull-refresh
        // indicator are reset even when the activity is closing.
        netDateSyncRunning = false
        stopAppointmentPullRefresh()
        if (isFinishing) return
        if (outcome.success) {
            if (showToast) {
                // A single-day sync prefers the message from the outcome and falls back to the
                // generic text; a full sync reports how many appointments were cached.
                val message = if (dayOnly) {
                    outcome.message ?: getString(R.string.appt_day_synced)
                } else {
                    getString(R.string.appt_refresh_ok, outcome.appointmentsCached)
                }
                toast(message)
            }
            bindHubSyncStatus()
            refreshHubTodaySummary()
            if (panelHome.visibility == View.VISIBLE) {
                refreshHome()
            }
            // The caches are refilled only while the appointments panel is visible; otherwise only
            // the status line is updated.
            if (panelAppointments.visibility == View.VISIBLE) {
                appointmentAllCached.clear()
                // Sorted by terminDatum and then by uhrzeitStart, so appointments on the same date
                // are ordered by start time.
                appointmentAllCached.addAll(
                    NetDateAppointmentSync.loadCachedAppointments(this)
                        .sortedWith(
                            compareBy<NetDateAppointmentMapper.Appointment>(
                                { it.terminDatum },
                                { it.uhrzeitStart },
                            )
                        )
                )
                absenceAllCached.clear()
                absenceAllCached.addAll(NetDateAppointmentSync.loadCachedAbsences(this))
                holidayAllCached.clear()
                holidayAllCached.addAll(NetDateAppointmentSync.loadCachedHolidays(this))
                companyEventAllCached.clear()
                companyEventAllCached.addAll(NetDateAppointmentSync.loadCachedCompanyEvents(this))
                rebuildApptFilterSpinners()
                applyAppointmentsFilter()
                offerNewCompanyEventsNotice()
                // Vergangene Termine beim nächsten Öffnen neu laden
                appointmentPastLoaded = false
                sessionPastFetched = false
                if (appointmentsSubPanel == APPT_SUB_PAST) {
                    ensurePastAppointmentsLoaded(true)
                }
            } else {
                updateAppointmentStatusLine()
            }
        } else if (outcome.error != "not_configured") {
            if (isApiAuthError(outcome.error)) {
                handleSessionExpired()
            } else if (showToast) {
                toast(getString(R.string.appt_status_error, outcome.error ?: "?"))
            }
        }
        // Runs in every branch, failures included, so sync status and status line always reflect
        // the outcome.
        bindHubSyncStatus()
        updateAppointmentStatusLine()
    }

    private fun isApiAuthError(message: String?): Boolean {
        // Null becomes an empty string and yields false; matching is case-insensitive by
        // substring, and " (401)" needs the leading space, so "Fehler (401)" matches but
        // "Fehler(401)" does not.
        val m = message?.lowercase(Locale.GERMAN).orEmpty()
        return m.contains("nicht angemeldet") ||
            m.contains("ungültiges token") ||
            m.contains("anmeldung abgelaufen") ||
            m.contains("einrichtung abgelaufen") ||
            m.contains("sitzung abgelaufen") ||
            m.contains(" (401)")
    }

    private fun handleSessionExpired() {
        // Repeated auth errors, for example from several parallel requests, return here while a
        // login is already pending.
        if (sessionExpiredLoginOpen) return
        sessionExpiredLoginOpen = true
        // URL and user are read before the token is cleared so the login can be prefilled; only
        // the token is removed and the push polling is cancelled.
        val url = FolderPrefs.getApiBaseUrl(this)
        val user = FolderPrefs.getApiUsername(this)
        FolderPrefs.clearApiTokenOnly(this)
        PushPollWorker.cancel(this)
        // May be reached from a background thread; the dialog is opened directly on the main
        // thread and posted to it otherwise.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            openSessionExpiredLogin(url, user)
        } else {
            runOnUiThread { openSessionExpiredLogin(url, user) }
        }
    }

    private fun openSessionExpiredLogin(savedUrl: String, savedUser: String) {
        // The flag is reset so a later expiry can still open the login.
        if (isFinishing) {
            sessionExpiredLoginOpen = false
            return
        }
        bindHubHeader()
        bindHubSyncStatus()
        refreshHubTiles()
        if (::txtApptStatus.isInitialized) {
            txtApptStatus.text = getString(R.string.appt_session_expired)
        }
        // With a saved URL a cancellable login dialog is prefilled; without one the flag is
        // cleared at once and the full login flow starts with the saved user.
        if (savedUrl.isNotBlank()) {
            showApiLoginDialog(savedUrl, savedUser, allowCancel = true)
        } else {
            sessionExpiredLoginOpen = false
            startLoginFlow(savedUser)
        }
    }

    private var appointmentsSubPanel = 0

    private var netDateSyncRunning = false

    /**
     * Returns true only when the active network reports Wi-Fi transport; a missing service,
     * network or capabilities, or any exception, gives false.
     */
    private fun isOnWifi(): Boolean {
        return try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
            val net = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(net) ?: return false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        } catch (_: Exception) {
            false
        }
    }

    /** Kalender: Jobs des gewählten Tages. */
    private lateinit var listCalendarJobs: ListView
    private lateinit var txtCalendarDayStatus: TextView
    private val calendarJobs = mutableListOf<JobItem>()
    private val calendarCloudStatusByUri = mutableMapOf<String, NextcloudDokuSync.FolderCloudStatus>()
    private val daysWithJobs = mutableSetOf<String>()   // yymmdd-Tage mit Jobs
    private val daysPendingArchive = mutableSetOf<String>()
    private var selectedCalendarYymmdd: String = FolderHelper.todayYymmdd()
    private var calendarDisplayYear = Calendar.getInstance().get(Calendar.YEAR)
    private var calendarDisplayMonth = Calendar.getInstance().get(Calendar.MONTH) // 0-11

    private lateinit var calendarAdapter: HomeJobAdapter

    /**
     * A single thread runs calendar loads one after another in submission order.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    // Generationszähler: veraltete asynchrone Ergebnisse werden übersprungen.
    private var calendarRefreshGen: Int = 0

    /** Kalenderdaten im Hintergrund laden und danach Monatsraster und Tagesliste aktualisieren. */
    private fun refreshCalendar() {
        // Each call takes a new generation number; for two quick calls with gen 1 and 2, the
        // result of gen 1 finds calendarRefreshGen == 2 and is dropped.
        val gen = ++calendarRefreshGen
        // The day is captured now and used for the job list and its label, while the month shown
        // is later taken from the then-current selectedCalendarYymmdd.
        val day = selectedCalendarYymmdd
        ioExecutor.execute {
            // Each source fails on its own into an empty result, so one error does not block the
            // others.
            val days: Set<String> = try {
                ObjectJobs.listDaysWithJobs(this)
            } catch (_: Exception) {
                emptySet()
            }
            val pending: Set<String> = try {
                ObjectJobs.listPendingArchiveDays(this).map { it.yymmdd }.toSet()
            } catch (_: Exception) {
                emptySet()
            }
            val jobs: List<JobItem> = try {
                val baseUri: Uri? = FolderPrefs.getBaseUri(this)
                if (baseUri != null) {
                    sortJobsByAppointmentTime(ObjectJobs.listJobsForDay(this, baseUri, day, true), day)
                } else {
                    emptyList()
                }
            } catch (_: Exception) {
                emptyList()
            }
            val cloudEnabled = NextcloudDokuSync.isUiEnabled(this)
            // Keyed by the job URI string; a failure for one job yields FolderCloudStatus(0, 0)
            // for it instead of aborting the map.
            val cloudStatus: Map<String, NextcloudDokuSync.FolderCloudStatus> = if (cloudEnabled) {
                jobs.associate { item ->
                    val status = try {
                        NextcloudDokuSync.statusForJob(this, item)
                    } catch (_: Exception) {
                        NextcloudDokuSync.FolderCloudStatus(0, 0)
                    }
                    item.uri.toString() to status
                }
            } else {
                emptyMap()
            }
            runOnUiThread {
                // Results are discarded when the activity is finishing or a newer refresh has
                // started.
                if (isFinishing || gen != calendarRefreshGen) return@runOnUiThread
                daysWithJobs.clear()
                daysWithJobs.addAll(days)
                daysPendingArchive.clear()
                daysPendingArchive.addAll(pending)
                try {
                    // The month grid jumps to the month of the selected day; an unparsable value
                    // leaves the shown month unchanged.
                    val date = SimpleDateFormat("yyMMdd", Locale.GERMANY).parse(selectedCalendarYymmdd)
                    if (date != null) {
                        val cal = Calendar.getInstance()
                        cal.time = date
                        calendarDisplayYear = cal.get(Calendar.YEAR)
                        calendarDisplayMonth = cal.get(Calendar.MONTH)
                    }
                } catch (_: Exception) {
                }
                renderMonthGrid()
                calendarJobs.clear()
                calendarJobs.addAll(jobs)
                calendarCloudStatusByUri.clear()
                calendarCloudStatusByUri.putAll(cloudStatus)
                calendarAdapter.notifyDataSetChanged()
                val dayLabel = ObjectJobs.formatYymmddDe(day)
                if (calendarJobs.isEmpty()) {
                    txtCalendarDayStatus.text = getString(R.string.calendar_day_empty, dayLabel)
                    listCalendarJobs.visibility = View.GONE
                } else {
                    // Only jobs that still have a parent day folder count as open for photos; any
                    // such job marks the day as not archived.
                    val openPhotos = calendarJobs.count { it.needsPhotos && !it.parentDayFolder.isNullOrBlank() }
                    val notArchived = calendarJobs.any { !it.parentDayFolder.isNullOrBlank() }
                    // Sums the open count over all jobs of the day, and is 0 when cloud is off.
                    val openCloud = if (cloudEnabled) cloudStatus.values.sumOf { it.open } else 0
                    val sb = StringBuilder()
                    // Suffixes are appended in a fixed order: not-archived note, open photos, open
                    // cloud items.
                    sb.append(getString(R.string.calendar_day_count, dayLabel, calendarJobs.size))
                    if (notArchived) {
                        sb.append(" · noch nicht archiviert")
                    }
                    if (openPhotos > 0) {
                        sb.append(getString(R.string.home_progress_open, openPhotos))
                    }
                    if (cloudEnabled && openCloud > 0) {
                        sb.append(" · Cloud offen: $openCloud")
                    }
                    txtCalendarDayStatus.text = sb.toString()
                    listCalendarJobs.visibility = View.VISIBLE
                }
            }
        }
    }

    // ── Quick-Actions: Archiv / ZIP / PC ──

    private fun showHomeMoreMenu(anchor: View) {
        // Item ids map to actions in the listener below; with cloud enabled, cloud (id 5) is
        // placed third and archive and pairing move down one place.
        val popup = PopupMenu(this, anchor)
        popup.menu.add(0, 1, 0, getString(R.string.home_more_zip))
        popup.menu.add(0, 2, 1, getString(R.string.home_more_pc))
        if (NextcloudDokuSync.isUiEnabled(this)) {
            popup.menu.add(0, 5, 2, getString(R.string.home_more_cloud))
            popup.menu.add(0, 3, 3, getString(R.string.home_more_archive))
            popup.menu.add(0, 4, 4, getString(R.string.home_more_pair_pc))
        } else {
            popup.menu.add(0, 3, 2, getString(R.string.home_more_archive))
            popup.menu.add(0, 4, 3, getString(R.string.home_more_pair_pc))
        }
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> exportTodayZip()
                2 -> sendTodayToPc()
                3 -> confirmArchiveDays()
                4 -> showPcPairingChooser()
                5 -> confirmSendToCloud()
            }
            // Returning true marks every click as handled, including ids not matched above.
            true
        }
        popup.show()
    }
}
