/*
 * Caches appointments and absences for the appointment view and builds two filter spinners,
 * project and team, from the appointment cache. The chosen ids are stored in FolderPrefs, and
 * every filter check reads them back from there. Absences are matched against the appointment
 * cache to tie team absences to the selected team or project. Tapping a tile opens either an
 * action menu or the additional-data view. Creating a documentation folder runs on a single
 * background thread, and the UI is updated on the main thread only if the activity is still alive.
 */
package de.valrenia.montageablage

import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    /**
     * Sub-panel selector for the appointment tiles; onAppointmentTileClick shows the
     * past-appointment action menu only when it is 5.
     */
    private var appointmentsSubPanel = 0

    /**
     * Unfiltered lists; filtering happens on read through filteredAppointmentCache and
     * filteredAbsenceCache. Both filter spinners and the absence matching derive their data from
     * the appointment list.
     */
    private val appointmentAllCached = mutableListOf<NetDateAppointmentMapper.Appointment>()
    private val absenceAllCached = mutableListOf<NetDateAbsenceMapper.Absence>()

    /**
     * A single worker thread, so folder creations queue up and run one at a time in submission
     * order, off the UI thread.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private lateinit var spinnerApptFilterProject: Spinner
    private lateinit var spinnerApptFilterTeam: Spinner
    /**
     * False while the spinner adapters and selections are being replaced, and set true only after
     * both spinners are rebuilt.
     */
    private var apptFilterSpinnersReady = false

    private lateinit var rowApptWeekdays: LinearLayout
    private lateinit var txtApptStatus: TextView
    private fun rebuildApptFilterSpinners() {
        // Returns without doing anything if the views have not been bound yet, so this can be
        // called before the spinners exist.
        if (!::spinnerApptFilterProject.isInitialized) return
        val spProject = spinnerApptFilterProject
        apptFilterSpinnersReady = false
        val projectMap = linkedMapOf<Int, String>()
        for (a in appointmentAllCached) {
            // Appointments with no positive project id get no option. The linked map keeps one
            // entry per id, and a later appointment's title overwrites an earlier one.
            if (a.projectId <= 0) continue
            val title = a.projectName.ifBlank { "Projekt ${a.projectId}" }
            projectMap[a.projectId] = title
        }
        // Position 0 is always the "all projects" option with id 0, which the filters read as "no
        // restriction"; real projects follow in ascending id order.
        val projectItems = buildList<ApptFilterOption> {
            add(ApptFilterOption(0, getString(R.string.appt_filter_all_projects)))
            projectMap.entries.sortedBy { it.key }.forEach { (id, title) ->
                add(ApptFilterOption(id, title))
            }
        }
        // Projektfilter: ohne Label, nur Panel-Feld.
        val projectAdapter = object : ArrayAdapter<ApptFilterOption>(this, R.layout.spinner_appt_filter_panel_item, projectItems) {
            // The collapsed field shows no text at all; only the dropdown rows show the option
            // titles.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                super.getView(position, convertView, parent).apply {
                    (this as? TextView)?.text = ""
                }
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = super.getDropDownView(position, convertView, parent)
                (v as? TextView)?.text = getItem(position)?.title.orEmpty()
                return v
            }
        }
        spProject.adapter = projectAdapter
        val savedProj = FolderPrefs.getFilterProjectId(this)
        val pIdx = projectItems.indexOfFirst { it.id == savedProj }.coerceAtLeast(0)
        // A saved project that no longer occurs in the cache is reset to 0. Example: saved id 12
        // with no appointment in project 12 sets the pref to 0, and the next line then finds index
        // 0.
        if (savedProj > 0 && projectItems.none { it.id == savedProj }) {
            FolderPrefs.setFilterProjectId(this, 0)
        }
        // Re-reads the pref after the possible reset, and uses false for the animate argument to
        // setSelection.
        spProject.setSelection(projectItems.indexOfFirst { it.id == FolderPrefs.getFilterProjectId(this) }.coerceAtLeast(0), false)
        rebuildApptTeamFilterSpinner(selectSaved = true)
        apptFilterSpinnersReady = true
    }

    /**
     * Team options come only from appointments in the active project, or from all appointments
     * when the project id is 0. With selectSaved false, the stored team is cleared and "all teams"
     * is selected.
     */
    private fun rebuildApptTeamFilterSpinner(selectSaved: Boolean) {
        val activeProjectId = FolderPrefs.getFilterProjectId(this)
        val teamMap = linkedMapOf<Int, String>()
        for (a in appointmentAllCached) {
            if (activeProjectId > 0 && a.projectId != activeProjectId) continue
            // A null team id counts as 0 and is skipped, like non-positive ids.
            val teamId = a.teamId ?: 0
            if (teamId <= 0) continue
            val title = a.teamName.ifBlank { "Team $teamId" }
            teamMap[teamId] = title
        }
        val teamItems = buildList<ApptFilterOption> {
            add(ApptFilterOption(0, getString(R.string.appt_filter_all_teams)))
            teamMap.entries.sortedBy { it.key }.forEach { (id, title) ->
                add(ApptFilterOption(id, title))
            }
        }
        // Teamfilter: ohne Label, nur Panel-Feld.
        val teamAdapter = object : ArrayAdapter<ApptFilterOption>(this, R.layout.spinner_appt_filter_panel_item, teamItems) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                super.getView(position, convertView, parent).apply {
                    (this as? TextView)?.text = ""
                }
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = super.getDropDownView(position, convertView, parent)
                (v as? TextView)?.text = getItem(position)?.title.orEmpty()
                return v
            }
        }
        spinnerApptFilterTeam.adapter = teamAdapter
        if (!selectSaved) {
            FolderPrefs.setFilterTeamId(this, 0)
            spinnerApptFilterTeam.setSelection(0, false)
        } else {
            val savedTeam = FolderPrefs.getFilterTeamId(this)
            val tIdx = teamItems.indexOfFirst { it.id == savedTeam }.coerceAtLeast(0)
            // A saved team that is absent from the (possibly project-narrowed) list is cleared
            // back to 0. Example: switching to a project without that team falls back to "all
            // teams".
            if (savedTeam > 0 && teamItems.none { it.id == savedTeam }) {
                FolderPrefs.setFilterTeamId(this, 0)
                spinnerApptFilterTeam.setSelection(0, false)
            } else {
                spinnerApptFilterTeam.setSelection(tIdx, false)
            }
        }
    }

    /**
     * A stored id of 0 disables that filter. Because a null teamId counts as 0, an active team
     * filter hides appointments that have no team.
     */
    private fun matchesAppointmentFilter(a: NetDateAppointmentMapper.Appointment): Boolean {
        val projectId = FolderPrefs.getFilterProjectId(this)
        val teamId = FolderPrefs.getFilterTeamId(this)
        if (projectId > 0 && a.projectId != projectId) return false
        if (teamId > 0 && (a.teamId ?: 0) != teamId) return false
        return true
    }

    /**
     * Own absences always pass once a team or project is selected, and with neither selected every
     * absence passes. Team absences need a team or project match, and any other absence passes
     * only in office mode.
     */
    private fun matchesAbsenceFilter(abs: NetDateAbsenceMapper.Absence): Boolean {
        val officeMode = FolderPrefs.isOfficeMode(this)

        val projectId = FolderPrefs.getFilterProjectId(this)
        val teamId = FolderPrefs.getFilterTeamId(this)

        // Team gewählt => eigene + passende Team-Abwesenheiten zeigen
        if (teamId > 0) {
            if (abs.isOwn) return true
            if (abs.isTeamAbsence) {
                // 1) teamId passt direkt
                if (abs.teamId == teamId) return true

                // 2) Fallback: falls teamId nicht passt, über Termine-Cache per Teamname auf Team mappen
                if (abs.teamName.isNotBlank()) {
                    // The name fallback compares the trimmed appointment team name, ignoring case,
                    // with the absence's team name as given, and only among appointments of the
                    // selected team.
                    return appointmentAllCached.any { a ->
                        (a.teamId ?: 0) == teamId &&
                            a.teamName.trim().equals(abs.teamName, ignoreCase = true)
                    }
                }
                return false
            }
            // Sonstige Abwesenheiten abhängig vom Büro-Modus
            return officeMode
        }

        // Kein Team und kein Projekt gewählt => alle zeigen
        if (projectId <= 0) return true

        // Kein Team, aber Projekt gewählt => Abwesenheiten nur für Teams, die im Projekt Termine haben
        if (abs.isOwn) return true
        // Team ids and names are collected from appointments of the selected project only. An
        // empty result, such as a project with no cached appointments, rejects every team absence.
        if (abs.isTeamAbsence) {
            // Teams im gewählten Projekt aus Termine-Cache ableiten
            val projectTeamIds = appointmentAllCached
                .asSequence()
                .filter { it.projectId == projectId }
                .mapNotNull { it.teamId }
                .toSet()

            val projectTeamNames = appointmentAllCached
                .asSequence()
                .filter { it.projectId == projectId }
                .map { it.teamName.trim() }
                .filter { it.isNotEmpty() }
                .toSet()

            if (abs.teamId != null && projectTeamIds.contains(abs.teamId)) return true
            // This name check is exact and case-sensitive against the trimmed appointment team
            // names, unlike the case-insensitive fallback used for a selected team.
            if (abs.teamName.isNotBlank() && projectTeamNames.contains(abs.teamName)) return true

            return false
        }

        // Sonstige Abwesenheiten abhängig vom Büro-Modus
        return officeMode
    }

    private fun filteredAppointmentCache(): List<NetDateAppointmentMapper.Appointment> =
        appointmentAllCached.filter { matchesAppointmentFilter(it) }

    private fun filteredAbsenceCache(): List<NetDateAbsenceMapper.Absence> =
        absenceAllCached.filter { matchesAbsenceFilter(it) }

    /**
     * Rebuilds the header row as seven views of equal weight, so each takes one seventh of the
     * width, in Monday-to-Sunday order.
     */
    private fun setupApptWeekdayHeaders() {
        val row = rowApptWeekdays
        row.removeAllViews()
        listOf("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So").forEach { label ->
            val tv = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                text = label
                gravity = Gravity.CENTER
                setTextColor(ContextCompat.getColor(this@MainActivity, R.color.nd_muted))
                textSize = 10f
            }
            row.addView(tv)
        }
    }

    /**
     * Only the first 10 characters of the trimmed date take part, so a value with a time part
     * after the date still counts as today.
     */
    private fun isTodayAppointment(appt: NetDateAppointmentMapper.Appointment): Boolean =
        appt.terminDatum.trim().take(10) == NetDateAppointmentMapper.todayIso()

    private fun onAppointmentTileClick(appt: NetDateAppointmentMapper.Appointment) {
        if (appointmentsSubPanel == 5) {
            showPastAppointmentActions(appt)
        } else {
            openZusatzdatenForAppointmentTile(appt)
        }
    }

    /**
     * The labels and actions lists are filled in step, so the index the dialog returns selects the
     * matching action. In office mode without map navigation, no entry is added and a toast is
     * shown instead of the dialog.
     */
    private fun showPastAppointmentActions(appt: NetDateAppointmentMapper.Appointment) {
        val labels = ArrayList<String>()
        val actions = ArrayList<() -> Unit>()
        fun add(label: String, action: () -> Unit) {
            labels.add(label)
            actions.add(action)
        }
        if (!FolderPrefs.isOfficeMode(this)) {
            add(getString(R.string.appt_menu_create_folder)) {
                createDokuFolderForAppointment(appt)
            }
        }
        if (appt.hasMapNavigation()) {
            add(getString(R.string.appt_menu_navigate)) {
                openAppointmentNavigation(appt)
            }
        }
        if (labels.isEmpty()) {
            toast(getString(R.string.appt_folder_office))
            return
        }
        AlertDialog.Builder(this)
            .setTitle(appt.displayTitle.ifBlank { getString(R.string.appt_menu_title) })
            .setItems(labels.toTypedArray()) { _, which -> actions[which]() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Legt den Doku-Ordner für einen Termin im Hintergrund an. */
    private fun createDokuFolderForAppointment(appt: NetDateAppointmentMapper.Appointment) {
        // The method checks office mode and storage itself, so it refuses even when it is reached
        // from somewhere other than the menu.
        if (FolderPrefs.isOfficeMode(this)) {
            toast(getString(R.string.appt_folder_office))
            return
        }
        if (!NetDateAppointmentSync.hasFolderForAblage(this)) {
            toast(getString(R.string.appt_folder_need_storage))
            return
        }
        val dateIso = appt.terminDatum.trim().take(10)
        // A date shorter than 10 characters cannot form a full ISO day, so the method stops with
        // the failure toast before any background work starts.
        if (dateIso.length < 10) {
            toast(getString(R.string.appt_folder_fail))
            return
        }
        // The loading text stays until refreshApptStatusHint runs on the UI thread after the
        // background task finishes.
        txtApptStatus.text = getString(R.string.appt_status_loading)
        ioExecutor.execute {
            val created = try {
                NetDateAppointmentSync.createDokuFolderStructure(this, appt, dateIso)
            } catch (e: Exception) {
                Log.e("MainActivity", "createDokuFolderStructure", e)
                // An exception is logged and then treated like an empty result, so both cases end
                // in the same failure toast.
                null
            }
            runOnUiThread {
                // The activity may be finishing or destroyed by the time the background work
                // completes; the UI is then left untouched.
                if (isFinishing || isDestroyed) return@runOnUiThread
                refreshApptStatusHint()
                if (created.isNullOrEmpty()) {
                    toast(getString(R.string.appt_folder_fail))
                } else {
                    // Every created folder is registered as a photo base folder before the chip,
                    // the tree hint and the browser are refreshed, so those refreshes see the new
                    // folders.
                    for (folder in created) {
                        FolderPrefs.addPhotoBaseFolder(this, folder)
                    }
                    refreshActiveFolderChip()
                    updateFolderTreeHint()
                    NetDateAppointmentSync.markAppointmentFiledLocally(this, appt, dateIso)
                    toast(createdFolderToastMessage(created))
                    // A visible tree-only browser is moved back to its default start directory and
                    // relisted; otherwise only the start directory is synced from the mode.
                    if (folderBrowserVisible && folderBrowserPanelIsTreeOnly()) {
                        folderBrowserTargetDirectory = folderBrowserDefaultStartDirectory()
                        refreshFolderBrowserPanelListing()
                    } else {
                        syncFolderBrowserStartDirectoryFromMode()
                    }
                    // The files part tree is rebuilt only while currentSubPanel is 3.
                    if (currentSubPanel == 3) {
                        rebuildAppointmentFilesPartTree()
                    }
                }
            }
        }
    }

}
