/*
 * The activity switches between a hub start page (section 5) and a jobs area (sections 4 and 6 to
 * 11) by setting navArea and the bottom navigation and then showing a section. The hub status
 * texts are built from cached appointments, cached company events, today's jobs and the unread
 * inbox and vehicle reminder counts in FolderPrefs. The same counts decide where the hub's "today"
 * entry leads. Jobs tiles and inventory tiles lead to sections, to separate activities or to the
 * barcode scanner, whose result returns through inventoryScanLauncher. Entering the jobs area
 * needs a non-blank API token and otherwise starts the login flow.
 */
package de.valrenia.montageablage

import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {

    private var panelJnwtMenu: View? = null
    private var panelInventarHub: View? = null

    // --- Status ----------------------------------------------------------
    private var txtHubTodayStatus: TextView? = null
    private var txtHubTodayLine: TextView? = null
    private var txtHubSyncStatus: TextView? = null

    /**
     * Read as a fallback when loading the cached appointments or company events in
     * refreshHubTodaySummary throws.
     */
    private val appointmentAllCached = mutableListOf<NetDateAppointmentMapper.Appointment>()
    private val companyEventAllCached = mutableListOf<NetDateAbsenceMapper.CompanyEvent>()

    private var navArea = 0 // 0=Hub, 1=Jobs

    /**
     * Starts at 5, the hub section that showHubHome also sets, and navigateJnwtBack chooses the
     * back target from it.
     */
    private var currentSection = 5

    // --- Barcode-Scan (Inventar) -----------------------------------------
    private val inventoryScanLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result -> onInventoryScanResult(result) }

    /* ---------- Status: Sync, Heute ---------- */
    private fun bindHubSyncStatus() {
        // Returns without doing anything when the view is not bound.
        val view = txtHubSyncStatus ?: return
        val ts = FolderPrefs.getLastAppointmentSyncAt(this)
        val online = NetworkStatus.isOnline(this)
        // A timestamp of zero or less means no sync was ever recorded. Online shows "never" in a
        // muted colour, and offline shows the offline text with a dash in place of the age, in the
        // warning colour.
        if (ts <= 0L) {
            view.text = if (online) {
                getString(R.string.hub_sync_never)
            } else {
                getString(R.string.hub_sync_offline, "–")
            }
            view.setTextColor(
                ContextCompat.getColor(
                    this,
                    if (online) R.color.nd_muted else R.color.nd_warn,
                ),
            )
            return
        }
        // After a recorded sync the age label is shown in both states, and only the colour and
        // text differ between online and offline.
        val age = NetworkStatus.formatSyncLabel(ts)
        if (online) {
            view.text = getString(R.string.hub_sync_online, age)
            view.setTextColor(ContextCompat.getColor(this, R.color.nd_muted))
        } else {
            view.text = getString(R.string.hub_sync_offline, age)
            view.setTextColor(ContextCompat.getColor(this, R.color.nd_warn))
        }
    }

    /** Kurzüberblick: Termine heute / Jobfotos / E-Mails / KFZ / Firmenevents — ohne Navigation. */
    private fun refreshHubTodaySummary() {
        if (txtHubTodayLine == null) return
        val todayIso = NetDateAppointmentMapper.todayIso()
        // Trims the appointment date and keeps its first ten characters, so a value with a time
        // part still matches today's ISO date.
        val terminCount = try {
            NetDateAppointmentSync.loadCachedAppointments(this).count {
                it.terminDatum.trim().take(10) == todayIso
            }
        } catch (e: Exception) {
            appointmentAllCached.count { it.terminDatum.trim().take(10) == todayIso }
        }
        // Jobs are counted only when a folder base is set and office mode is off, and any failure
        // counts as zero.
        val jobCount = if (FolderPrefs.hasFolderBase(this) && !FolderPrefs.isOfficeMode(this)) {
            try {
                ObjectJobs.listTodayJobs(this).count { it.needsPhotos }
            } catch (e: Exception) {
                0
            }
        } else {
            0
        }
        val inboxCount = FolderPrefs.getInboxUnreadCount(this)
        val kfzCount = FolderPrefs.getKfzReminderCount(this)
        val eventCount = try {
            NetDateAppointmentSync.loadCachedCompanyEvents(this).count { it.isNotPast() }
        } catch (e: Exception) {
            companyEventAllCached.count { it.isNotPast() }
        }
        val allEmpty = terminCount == 0 && jobCount == 0 && inboxCount == 0 && kfzCount == 0 && eventCount == 0
        // For example, eventCount 2 with every other count 0 gives the company status, while any
        // non-zero appointment, job, inbox or vehicle count gives the busy status.
        txtHubTodayStatus?.text = when {
            allEmpty -> getString(R.string.hub_today_status_ok)
            eventCount > 0 && terminCount == 0 && jobCount == 0 && inboxCount == 0 && kfzCount == 0 ->
                getString(R.string.hub_today_status_company)
            else -> getString(R.string.hub_today_status_busy)
        }
        // For example, termin 0, job 0, event 1, inbox 3 and kfz 0 picks the company line with 1,
        // 3 and 0. The full line leaves out the event count.
        txtHubTodayLine?.text = when {
            allEmpty -> getString(R.string.hub_today_empty_hint)
            terminCount == 0 && jobCount == 0 && eventCount == 0 ->
                getString(R.string.hub_today_line_short, inboxCount, kfzCount)
            terminCount == 0 && jobCount == 0 ->
                getString(R.string.hub_today_line_company, eventCount, inboxCount, kfzCount)
            else -> getString(R.string.hub_today_line, terminCount, jobCount, inboxCount, kfzCount)
        }
        applyCompanyEventBadge()
    }

    /** Leitet je nach den heutigen Zählern in den passenden Bereich. */
    private fun openHubTodayTarget() {
        // Recomputes the counts itself, and a failed appointment read counts as zero here without
        // the in-memory fallback.
        val todayIso = NetDateAppointmentMapper.todayIso()
        val terminCount = try {
            NetDateAppointmentSync.loadCachedAppointments(this).count {
                it.terminDatum.trim().take(10) == todayIso
            }
        } catch (e: Exception) {
            0
        }
        val jobCount = if (FolderPrefs.hasFolderBase(this) && !FolderPrefs.isOfficeMode(this)) {
            try {
                ObjectJobs.listTodayJobs(this).count { it.needsPhotos }
            } catch (e: Exception) {
                0
            }
        } else {
            0
        }
        val inboxCount = FolderPrefs.getInboxUnreadCount(this)
        val kfzCount = FolderPrefs.getKfzReminderCount(this)
        // Priority goes to vehicle reminders (section 7 with filter 3), then any upcoming company
        // event, then unread inbox, then today's appointments, then jobs needing photos with
        // project access, then project access alone, and finally week planning. For example, kfz
        // 0, no events, inbox 2 and termin 5 opens the inbox.
        when {
            kfzCount > 0 -> {
                enterJnwtArea(7)
                setKfzFilter(3)
            }
            NetDateAppointmentSync.loadCachedCompanyEvents(this).any { it.isNotPast() } ->
                openTermineFromHub()
            inboxCount > 0 -> openInboxFromHub()
            terminCount > 0 -> openTermineFromHub()
            jobCount > 0 && hubHasProjektAccess() -> showHome()
            hubHasProjektAccess() -> enterProjektArea()
            else -> enterJnwtArea(4)
        }
    }

    /* ---------- Hub-Tour ---------- */
    private fun maybeShowHubTour() {
        // Shown only when signed in and not yet marked done. Only the OK button marks it done, so
        // closing the dialog any other way shows it again on the next call.
        if (FolderPrefs.getApiToken(this).isBlank()) return
        if (FolderPrefs.isHubTourDone(this)) return
        AlertDialog.Builder(this)
            .setTitle(R.string.hub_tour_title)
            .setMessage(R.string.hub_tour_msg)
            .setPositiveButton(android.R.string.ok) {
                _, _ -> FolderPrefs.setHubTourDone(this)
            }
            .show()
    }

    /* ---------- Startseite ---------- */

    private fun showHubHome() {
        // Resets the area and section before applyAreaChrome so the chrome matches the hub.
        navArea = 0
        currentSection = 5
        applyAreaChrome()
        showMainSection(5)
        refreshHubTiles()
        refreshInboxUnreadBadge()
        refreshKfzReminderBadge()
        refreshWpPublishedBadge()
    }

    /* ---------- JNWT (Jobs) ---------- */

    private fun enterJnwtArea(section: Int = 10) {
        if (FolderPrefs.getApiToken(this).isBlank()) {
            startLoginFlow()
            return
        }
        // navArea must be set before applyAreaChrome so the jobs chrome is applied.
        navArea = 1
        applyAreaChrome()
        val target = when {
            // A request for the inbox (6) turns into week planning (4) for week-planning-only
            // users.
            section == 6 && FolderPrefs.isWochenplanungOnly(this) -> 4
            section == 6 && FolderPrefs.getApiToken(this).isBlank() -> 4
            else -> section
        }
        // Sections 8, 9 and 11 belong to the inventory tab. The default 10 is the jobs menu with
        // no tab selected, and any unknown section highlights week planning.
        val navId = when (target) {
            4 -> R.id.nav_wochenplanung
            6 -> R.id.nav_inbox
            7 -> R.id.nav_kfz
            8,
            9,
            11,
            -> R.id.nav_inventar
            10 -> null
            else -> R.id.nav_wochenplanung
        }
        if (navId != null) selectBottomNavQuietly(navId) else clearBottomNavSelection()
        showMainSection(target)
    }

    private fun navigateJnwtBack() {
        // Sections 4, 6, 7 and 11 go back to the jobs menu 10, inventory sections 8 and 9 go back
        // to the inventory hub 11, and the menu and anything else go back to the hub.
        when (currentSection) {
            4,
            6,
            7,
            11,
            -> {
                clearBottomNavSelection()
                showMainSection(10)
            }
            8,
            9,
            -> showMainSection(11)
            10 -> showHubHome()
            else -> showHubHome()
        }
    }

    private fun setupJnwtMenu() {
        // Does nothing when the layout has no jobs menu panel.
        if (panelJnwtMenu == null) return
        findViewById<View>(R.id.jnwtTileWp).setOnClickListener {
            enterJnwtArea(4)
        }
        findViewById<View>(R.id.jnwtTileInbox).setOnClickListener {
            enterJnwtArea(6)
        }
        findViewById<View>(R.id.jnwtTileInventar).setOnClickListener {
            enterJnwtArea(11)
        }
        findViewById<View>(R.id.jnwtTileKfz).setOnClickListener {
            enterJnwtArea(7)
        }
    }

    private fun setupInventarHub() {
        if (panelInventarHub == null) return
        findViewById<View>(R.id.invHubTileAssign).setOnClickListener {
            // Assigning and stocktaking need manage rights, and without them only a toast is
            // shown.
            if (!FolderPrefs.inventoryCanManage(this)) {
                toast(getString(R.string.inventar_wizard_no_rights))
                return@setOnClickListener
            }
            startActivity(InventoryWizardActivity.intent(this))
        }
        findViewById<View>(R.id.invHubTileMine).setOnClickListener {
            // Managers open section 8 and everyone else opens section 9.
            if (FolderPrefs.inventoryCanManage(this)) {
                showMainSection(8)
            } else {
                showMainSection(9)
            }
            selectBottomNavQuietly(R.id.nav_inventar)
        }
        findViewById<View>(R.id.invHubTileBrowse).setOnClickListener {
            showMainSection(9)
            selectBottomNavQuietly(R.id.nav_inventar)
        }
        findViewById<View>(R.id.invHubTileScan).setOnClickListener {
            // Section 9 is shown before the scanner is launched, so it is on screen when the scan
            // result arrives.
            showMainSection(9)
            selectBottomNavQuietly(R.id.nav_inventar)
            inventoryScanLauncher.launch(InventoryBarcodeScanActivity.intent(this))
        }
        findViewById<View>(R.id.invHubTileInventur).setOnClickListener {
            if (!FolderPrefs.inventoryCanManage(this)) {
                toast(getString(R.string.inventar_wizard_no_rights))
                return@setOnClickListener
            }
            startActivity(InventoryInventurActivity.intent(this))
        }
        // Applies the current inventory rights after all tile listeners are attached.
        refreshInventarHubRights()
    }

    private companion object
}
