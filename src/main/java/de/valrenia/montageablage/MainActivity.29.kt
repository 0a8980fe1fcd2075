/*
 * Main screen logic: a three-step intro tour shown as chained dialogs, choosing the active photo
 * folder and starting capture, opening the folder explorer, and rebuilding the home screen in the
 * background. The tour moves by updating projektTourStep and building a fresh dialog for each
 * step. The home refresh runs on a single worker thread. It loads today's jobs, orders them by
 * matching cached appointment start times, and gathers completion, archive and cloud status. It
 * then hands all results, tagged with a generation number, to the UI thread.
 */
package de.valrenia.montageablage

import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import java.util.Locale
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    /**
     * A single thread, so background refreshes queued here run one after another and never
     * overlap.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    /**
     * Raised on every refreshHome call; the value is passed along with that call's results to
     * refreshHomeUi.
     */
    private var homeRefreshGen = 0
    /**
     * Folders opened in the explorer; the last element is the current folder and is also a
     * fallback name for the camera target.
     */
    private val explorerStack = ArrayDeque<DocumentFile>()
    /**
     * Set after the first root opening, so later calls reload the current folder instead of going
     * back to the root.
     */
    private var explorerPrepared = false

    /** Funktionsrundgang: aktueller Schritt (0-basiert). */
    private var projektTourStep = 0

    private fun showProjektTourStep() {
        val titles = intArrayOf(R.string.tour_1_title, R.string.tour_2_title, R.string.tour_3_title)
        val bodies = intArrayOf(R.string.tour_1_body, R.string.tour_2_body, R.string.tour_3_body)
        val lastIndex = titles.lastIndex
        // The clamp keeps an out-of-range step usable; a stored 5 shows index 2, the last step.
        val step = projektTourStep.coerceIn(0, lastIndex)
        val view = layoutInflater.inflate(R.layout.dialog_projekt_tour, null)
        view.findViewById<TextView>(R.id.txtTourStep).text = getString(R.string.tour_step, step + 1, 3)
        view.findViewById<TextView>(R.id.txtTourTitle).setText(titles[step])
        view.findViewById<TextView>(R.id.txtTourBody).setText(bodies[step])
        // Every step is a separate dialog, and cancelling it ends the tour the same way as
        // skipping.
        val builder = AlertDialog.Builder(this)
            .setView(view)
            .setCancelable(true)
            .setOnCancelListener { finishProjektTour() }
        builder.setNegativeButton(R.string.tour_skip) { _, _ -> finishProjektTour() }
        if (step > 0) {
            // Back appears only from the second step on; it stores the previous index and rebuilds
            // the dialog.
            builder.setNeutralButton(R.string.tour_back) { _, _ ->
                projektTourStep = step - 1
                showProjektTourStep()
            }
        }
        // Im ersten Schritt führt der Hauptknopf ohne Anmeldung direkt zum Login.
        val positive = when {
            // The login check comes before the last-step check, so an unauthenticated first step
            // always offers login.
            step == 0 && !isNetDateLoggedIn() -> R.string.tour_login
            step >= lastIndex -> R.string.tour_done
            else -> R.string.tour_next
        }
        builder.setPositiveButton(positive) { _, _ ->
            if (step == 0 && !isNetDateLoggedIn()) {
                finishProjektTour()
                startLoginFlow()
            } else if (step >= lastIndex) {
                finishProjektTour()
            } else {
                projektTourStep = step + 1
                showProjektTourStep()
            }
        }
        builder.show()
    }

    private fun showOnboardingDialog() {
        showProjektTour(true)
    }

    private fun setActivePhotoTarget(name: String, uri: Uri, toastMsg: Boolean = false) {
        // Saves the folder as the active photo target and also records it in the recent list; the
        // toast is optional.
        FolderPrefs.setActivePhotoTarget(this, name, uri)
        FolderPrefs.addRecent(this, name, uri)
        if (toastMsg) {
            toast(getString(R.string.photo_target_set, name))
        }
    }

    private fun launchCameraInto(folderUri: Uri, folderName: String = "") {
        // Ordnername: übergeben, sonst aktives Fotoziel, sonst aktueller Explorer-Ordner.
        val name = folderName.ifBlank {
            FolderPrefs.getActivePhotoName(this).ifBlank {
                explorerStack.lastOrNull()?.name ?: getString(R.string.browse_folder)
            }
        }
        startActivity(CaptureActivity.intent(this, folderUri, name))
    }

    private fun ensureExplorerStamm() {
        // Both conditions are needed; an empty stack after preparation still falls through to
        // opening the root.
        if (explorerPrepared && explorerStack.isNotEmpty()) {
            loadExplorerCurrent()
            return
        }
        openStammRoot(false)
        explorerPrepared = true
    }

    private fun sortJobsByAppointmentTime(jobs: List<JobItem>, dayYymmdd: String? = null): List<JobItem> {
        if (jobs.isEmpty()) {
            return jobs
        }
        // The day is the argument if it has six characters after trimming, else the first job's
        // day, else today.
        val day = dayYymmdd?.trim()?.takeIf { it.length == 6 }
            ?: jobs.firstOrNull()?.dayYymmdd?.trim()?.takeIf { it.length == 6 }
            ?: FolderHelper.todayYymmdd()
        val isoDay = yymmddToIsoDate(day)
        // Any failure reading the cache is treated as no appointments, which leads to a plain
        // title sort.
        val dayAppointments = try {
            NetDateAppointmentSync.loadCachedAppointments(this).filter { appointment ->
                val date = appointment.terminDatum.trim().take(10)
                // An appointment counts for the day if its date prefix equals the ISO day or
                // converts back to the same yymmdd.
                date == isoDay || NetDateAppointmentMapper.isoToYymmdd(date) == day
            }
        } catch (_: Exception) {
            emptyList()
        }

        // Job and appointment values pass through the same normalisation, so their keys can be
        // compared directly.
        fun norm(s: String): String = FolderHelper.sanitizeFolderName(s).lowercase(Locale.GERMANY)

        // Teil nach dem ersten '-' (z. B. Gebiet-Straße -> Straße).
        fun streetPart(s: String): String {
            var n = norm(s)
            val dash = n.indexOf('-')
            // The check is dash > 0, so a value that starts with a dash keeps its full text.
            if (dash > 0) {
                n = n.substring(dash + 1).trim()
            }
            return n
        }

        fun jobKeys(job: JobItem): Set<String> {
            // Each source adds its whole normalised value and, separately, the part after the
            // first dash.
            val set = LinkedHashSet<String>()
            fun add(s: String?) {
                val n = norm(s ?: "")
                if (n.isNotEmpty()) {
                    set.add(n)
                    val street = streetPart(n)
                    if (street.isNotEmpty()) {
                        set.add(street)
                    }
                }
            }
            add(job.meta?.workName)
            add(job.meta?.streetLabel)
            add(job.title)
            // A failing document name lookup only leaves that key out.
            try {
                add(DocumentFile.fromSingleUri(this, job.uri)?.name)
            } catch (_: Exception) {
            }
            return set
        }

        fun apptKeys(appointment: NetDateAppointmentMapper.Appointment): Set<String> {
            val set = LinkedHashSet<String>()
            fun add(s: String?) {
                val n = norm(s ?: "")
                if (n.isNotEmpty()) {
                    set.add(n)
                    val street = streetPart(n)
                    if (street.isNotEmpty()) {
                        set.add(street)
                    }
                }
            }
            add(NetDateAppointmentMapper.folderWorkNameForCache(appointment.raw))
            add(appointment.displayTitle)
            add(appointment.address.split(',').firstOrNull())
            // The combined area-title form lets a job named in that pattern match this
            // appointment.
            add(appointment.anschlussgebiet + "-" + appointment.displayTitle)
            return set
        }

        // Startzeit des passenden Termins als "HH:MM"; ohne Treffer ans Ende sortieren.
        fun timeKey(job: JobItem): String {
            val keys = jobKeys(job)
            // The first appointment that shares any key wins; the key sets are rebuilt each time
            // the comparator calls timeKey.
            val appt = dayAppointments.firstOrNull { appointment -> apptKeys(appointment).any { it in keys } }
            val raw = appt?.uhrzeitStart?.trim()?.take(5) ?: ""
            // "7:30" is padded to "07:30" so text order equals time order; jobs without a match
            // get "99:99" and sort last, with ties broken by title.
            return if (raw.matches(Regex("^\\d{1,2}:\\d{2}$"))) raw.padStart(5, '0') else "99:99"
        }

        if (dayAppointments.isEmpty()) {
            // Without appointments for the day, the order is by title alone.
            return jobs.sortedBy { it.title }
        }
        return jobs.sortedWith(compareBy<JobItem> { timeKey(it) }.thenBy { it.title })
    }

    private fun yymmddToIsoDate(yymmdd: String): String {
        if (yymmdd.length != 6) {
            return NetDateAppointmentMapper.todayIso()
        }
        return try {
            val yy = yymmdd.substring(0, 2).toInt()
            // Zweistellige Jahre ab 70 gelten als 19xx.
            val century = if (yy >= 70) 1900 else 2000
            String.format("%04d-%s-%s", century + yy, yymmdd.substring(2, 4), yymmdd.substring(4, 6))
        } catch (_: Exception) {
            NetDateAppointmentMapper.todayIso()
        }
    }

    /** Lädt die heutigen Jobs nach Termin-Uhrzeit sortiert samt Cloud-Status im Hintergrund und aktualisiert dann die Startseite. */
    private fun refreshHome() {
        // The generation is taken before the work is queued, so each call carries its own number.
        val gen = ++homeRefreshGen
        ioExecutor.execute {
            try {
                // The cloud config is refreshed only when an API token is stored; errors are
                // ignored so the rest of the refresh still runs.
                if (FolderPrefs.getApiToken(this).isNotBlank()) {
                    NextcloudDokuSync.refreshCachedConfig(this)
                }
            } catch (_: Exception) {
            }
            fun loadJobs(): List<JobItem> {
                return sortJobsByAppointmentTime(
                    ObjectJobs.listHomeJobs(this),
                    FolderHelper.todayYymmdd(),
                )
            }
            val dayJobs = try {
                loadJobs()
            } catch (_: Exception) {
                emptyList()
            }
            val (doneCount, totalScore) = ObjectJobs.completionForJobs(dayJobs)
            // Derived by subtraction; for example, a score of 5 with 2 done gives 3.
            val totalCount = totalScore - doneCount
            val archiveDays = try {
                ObjectJobs.listPendingArchiveDays(this)
            } catch (_: Exception) {
                emptyList()
            }
            val cloudUiOn = NextcloudDokuSync.isUiEnabled(this)
            // Totals stay null when the cloud UI is off, and a failed computation shows zeros
            // instead.
            val totals = if (cloudUiOn) {
                try {
                    NextcloudDokuSync.computeTotals(this)
                } catch (_: Exception) {
                    NextcloudDokuSync.Totals(0, 0)
                }
            } else {
                null
            }
            val folderStatuses = if (cloudUiOn) {
                // Statuses are keyed by the job URI string; a job whose lookup fails gets an
                // all-zero status.
                dayJobs.associate { job ->
                    job.uri.toString() to try {
                        NextcloudDokuSync.statusForJob(this, job)
                    } catch (_: Exception) {
                        NextcloudDokuSync.FolderCloudStatus(0, 0)
                    }
                }
            } else {
                emptyMap<String, NextcloudDokuSync.FolderCloudStatus>()
            }
            val todayYm = FolderHelper.todayYymmdd()
            // Splits the pending archive days into today and the number of other days.
            val todayHasData = archiveDays.any { it.yymmdd == todayYm }
            val pastDayCount = archiveDays.count { it.yymmdd != todayYm }
            // The collected results are applied on the main thread, because views can only be
            // changed there.
            runOnUiThread {
                refreshHomeUi(
                    this,
                    gen,
                    dayJobs,
                    folderStatuses,
                    totalScore,
                    totalCount,
                    doneCount,
                    totals,
                    todayHasData,
                    pastDayCount,
                )
            }
        }
    }
}
