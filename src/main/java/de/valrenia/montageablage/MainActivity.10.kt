/*
 * Switches the main screen between sections, each shown as one visible panel picked by an integer
 * code, and inside Settings between its sub-panels. The activity keeps its view references, the
 * current section, the navigation area and the last sub-panel of each section as shared state.
 * Entry into the Projekt area goes through enterProjektArea, which checks the stored token and app
 * prefs, picks a bottom-nav item and a section, and then calls showMainSection. showMainSection
 * hides all panels, shows one, sets the toolbar title and refreshes that section's data.
 * showSettingsSubPanel also starts PC-sync nearby polling for the Doku sub-panel and stops it for
 * every other sub-panel.
 */
package de.valrenia.montageablage

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout

class MainActivity : AppCompatActivity() {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var tabAblage: TabLayout
    private lateinit var tabAppointments: TabLayout
    private lateinit var tabCaller: TabLayout
    private lateinit var bottomNav: BottomNavigationView

    private lateinit var panelAppointments: View
    private lateinit var panelSettings: View

    private lateinit var panelHub: View

    private lateinit var panelInbox: View

    private lateinit var panelKfz: View

    private lateinit var panelTechnik: View
    private lateinit var panelWochenplanung: View

    private lateinit var panelJnwtMenu: View
    private lateinit var panelInventar: View
    private lateinit var panelInventarHub: View
    private lateinit var sectionSettingsHub: View
    private lateinit var sectionAblageSettings: View
    private lateinit var sectionSyncSettings: View
    private lateinit var sectionCaller: View
    private lateinit var sectionAppMeta: View

    /**
     * The last sub-panel of each section, kept so that showMainSection reopens a section where it
     * was left; showSettingsSubPanel writes settingsSubPanel.
     */
    private var appointmentsSubPanel = 0
    private var ablageSubPanel = 0
    private var callerSubPanel = 0
    private var settingsSubPanel = 0
    /**
     * Reset to false whenever settings are opened through showMainSection or openAppSettings.
     */
    private var settingsFromCallerTab = false

    // Sections: 0 Ablage, 1 appointments, 2 caller, 3 settings, 4 Wochenplanung, 5 hub,
    // 6 inbox, 7 Kfz, 8 Technik, 9 Inventar, 10 JNWT menu, 11 Inventar hub
    private var currentSection = 5
    // Areas: 1 JNWT, 2 Projekt
    private var navArea = 0

    /**
     * Returns at once until the hub panel is bound. With manage rights, all tiles and the office
     * texts show. Without them, assign and browse become INVISIBLE and still take up layout space,
     * while Inventur becomes GONE and takes none.
     */
    private fun refreshInventarHubRights() {
        if (!::panelInventarHub.isInitialized) return
        val canManage = FolderPrefs.inventoryCanManage(this)
        findViewById<View>(R.id.invHubTileAssign).visibility =
            if (canManage) View.VISIBLE else View.INVISIBLE
        findViewById<View>(R.id.invHubTileInventur).visibility =
            if (canManage) View.VISIBLE else View.GONE
        findViewById<View>(R.id.invHubTileBrowse).visibility =
            if (canManage) View.VISIBLE else View.INVISIBLE
        findViewById<TextView>(R.id.txtInventarHubHint).setText(
            if (canManage) R.string.inventar_hub_hint_office else R.string.inventar_hub_hint_field
        )
        findViewById<TextView>(R.id.txtInvHubBrowseTitle).setText(
            if (canManage) R.string.inventar_hub_browse_office else R.string.inventar_hub_browse_field
        )
        findViewById<TextView>(R.id.txtInvHubBrowseHint).setText(
            if (canManage) R.string.inventar_hub_browse_office_hint else R.string.inventar_hub_browse_field_hint
        )
        // The "mine" title is the same in both modes; only its hint depends on the rights.
        findViewById<TextView>(R.id.txtInvHubMineTitle).setText(R.string.inventar_hub_mine)
        findViewById<TextView>(R.id.txtInvHubMineHint).setText(
            if (canManage) R.string.inventar_hub_mine_hint else R.string.inventar_hub_mine_assigned_hint
        )
    }

    /**
     * A blank token starts the login flow and leaves navArea unchanged. A non-Projekt app or
     * Wochenplanung-only mode only shows a toast. Both checks run before any state changes.
     */
    private fun enterProjektArea(openSection: Int? = null) {
        if (FolderPrefs.getApiToken(this).isBlank()) {
            startLoginFlow()
            return
        }
        if (!FolderPrefs.isAppNetDateProjekt(this) || FolderPrefs.isWochenplanungOnly(this)) {
            toast(getString(R.string.hub_deeplink_locked))
            return
        }
        navArea = 2
        applyAreaChrome()
        val office = FolderPrefs.isOfficeMode(this)
        // With no explicit section, office users start in appointments (1) and others in Ablage
        // (0). Example: office, openSection null → requested 1 → nav_appointments, section 1.
        // Non-office with openSection 2 → nav_caller, section 2.
        val requested = openSection ?: if (office) 1 else 0
        var menuId = if (requested == 1 || (requested == 0 && office)) {
            R.id.nav_appointments
        } else if (requested == 2 && !office) {
            R.id.nav_caller
        } else {
            R.id.nav_ablage
        }
        // If the chosen item is missing from the menu or hidden, the appointments item is selected
        // instead; this fallback does not change showSection.
        val projektGreeting = bottomNav.menu.findItem(menuId)
        if (projektGreeting == null || !projektGreeting.isVisible) {
            menuId = R.id.nav_appointments
        }
        selectBottomNavQuietly(menuId)
        // In office mode Ablage and caller requests open the appointments section
        val showSection = if (office && (requested == 0 || requested == 2)) 1 else requested
        // Office example: openSection 0 → requested 0 → nav_appointments and showSection 1. Any
        // request not 0, 1 or 2 selects nav_ablage and is passed to showMainSection as it is.
        showMainSection(showSection)

        if (!FolderPrefs.isOnboardingDone(this)) {
            // The tour is posted to the decor view's queue so that it runs after the current
            // section switch. It is skipped if the activity is already finishing when the post
            // runs.
            window.decorView.post {
                if (!isFinishing) showProjektTour()
            }
        }
    }

    /**
     * Does nothing while the Projekt area is active, so repeated calls do not reset the current
     * section.
     */
    private fun ensureProjektArea(openSection: Int? = null) {
        if (navArea != 2) {
            enterProjektArea(openSection)
        }
    }

    /**
     * Without an explicit section, the JNWT area opens on section 4, Wochenplanung.
     */
    private fun ensureJnwtArea(openSection: Int? = null) {
        if (navArea != 1) {
            enterJnwtArea(openSection ?: 4)
        }
    }

    /**
     * Only sections 0 to 2 have a tab strip; every other section hides all three. currentSection
     * is stored before the toolbar menu and hub navigation are updated.
     */
    private fun showMainSection(section: Int) {
        currentSection = section
        tabAblage.visibility = if (section == 0) View.VISIBLE else View.GONE
        tabAppointments.visibility = if (section == 1) View.VISIBLE else View.GONE
        tabCaller.visibility = if (section == 2) View.VISIBLE else View.GONE
        updateToolbarMenu()
        updateHubToolbarNav()
        when (section) {
            // Ablage is handed to showAblageSubPanel, which restores the remembered Ablage
            // sub-panel; this branch does not call hideAllPanels itself.
            0 -> showAblageSubPanel(ablageSubPanel)
            1 -> {
                hideAllPanels()
                panelAppointments.visibility = View.VISIBLE
                toolbar.title = if (FolderPrefs.isWochenplanungOnly(this)) {
                    getString(R.string.nav_appt_my_vacation)
                } else {
                    getString(R.string.nav_appointments)
                }
                // In Wochenplanung-only mode, the appointments sub-panel is forced to 4 and the
                // tabs are rebuilt before selectAppointmentsTabByPanel selects it.
                if (FolderPrefs.isWochenplanungOnly(this)) {
                    val meetingsTab = 4
                    appointmentsSubPanel = meetingsTab
                    rebuildAppointmentTabs()
                }
                selectAppointmentsTabByPanel(appointmentsSubPanel)
                markActiveCompanyEventsSeen()
                refreshAppointments()
            }
            2 -> {
                hideAllPanels()
                // The help button is shown only by the Doku settings sub-panel, so the caller
                // section hides it explicitly.
                findViewById<View>(R.id.btnMoreHelp).visibility = View.GONE
                toolbar.title = getString(R.string.nav_caller)
                showCallerSubPanel(callerSubPanel)
                selectCallerTabByPanel(callerSubPanel)
            }
            3 -> {
                settingsFromCallerTab = false
                hideAllPanels()
                panelSettings.visibility = View.VISIBLE
                showSettingsSubPanel(settingsSubPanel)
            }
            5 -> {
                hideAllPanels()
                panelHub.visibility = View.VISIBLE
                toolbar.title = getString(R.string.hub_title)
                refreshHubTiles()
            }
            6 -> {
                hideAllPanels()
                panelInbox.visibility = View.VISIBLE
                toolbar.title = getString(R.string.nav_inbox)
                refreshInbox(false)
            }
            7 -> {
                hideAllPanels()
                panelKfz.visibility = View.VISIBLE
                toolbar.title = getString(R.string.nav_kfz)
                refreshKfz(false)
            }
            8 -> {
                hideAllPanels()
                panelTechnik.visibility = View.VISIBLE
                toolbar.title = getString(R.string.nav_technik)
                refreshTechnik(false)
            }
            9 -> {
                hideAllPanels()
                panelInventar.visibility = View.VISIBLE
                toolbar.title = getString(R.string.nav_inventar)
                refreshInventarPanel()
            }
            4 -> {
                hideAllPanels()
                panelWochenplanung.visibility = View.VISIBLE
                toolbar.title = getString(R.string.nav_wochenplanung)
                refreshWochenplanungBoard(false)
                markWpPublishedSeenAndClearBadge()
            }
            10 -> {
                hideAllPanels()
                panelJnwtMenu.visibility = View.VISIBLE
                toolbar.title = getString(R.string.jnwt_menu_title)
            }
            11 -> {
                hideAllPanels()
                panelInventarHub.visibility = View.VISIBLE
                toolbar.title = getString(R.string.nav_inventar)
                refreshInventarHubRights()
            }
        }
    }

    /**
     * Does the same as section 3 of showMainSection but opens a given sub-panel instead of the
     * remembered one. The tab strips are hidden directly and the toolbar updates run after the
     * panel is visible.
     */
    private fun openAppSettings(subPanel: Int = 0) {
        settingsFromCallerTab = false
        currentSection = 3
        tabAblage.visibility = View.GONE
        tabAppointments.visibility = View.GONE
        tabCaller.visibility = View.GONE
        hideAllPanels()
        panelSettings.visibility = View.VISIBLE
        showSettingsSubPanel(subPanel)
        updateToolbarMenu()
        updateHubToolbarNav()
    }

    // Settings sub panels: 0 hub, 1 Doku, 2 sync, 3 caller, 4 app
    private fun showSettingsSubPanel(subPanel: Int) {
        // The index is stored before the binding check, so a request made before the views exist
        // is still remembered in settingsSubPanel.
        settingsSubPanel = subPanel
        if (!::sectionSettingsHub.isInitialized) return
        sectionSettingsHub.visibility = if (subPanel == 0) View.VISIBLE else View.GONE
        sectionAblageSettings.visibility = if (subPanel == 1) View.VISIBLE else View.GONE
        sectionSyncSettings.visibility = if (subPanel == 2) View.VISIBLE else View.GONE
        sectionCaller.visibility = if (subPanel == 3) View.VISIBLE else View.GONE
        sectionAppMeta.visibility = if (subPanel == 4) View.VISIBLE else View.GONE
        // Uses a safe call, so a layout without this button is skipped.
        findViewById<View>(R.id.btnMoreHelp)?.visibility =
            if (subPanel == 1) View.VISIBLE else View.GONE

        when (subPanel) {
            0 -> {
                // Sub-panel 0 stops polling; only sub-panel 1 starts it, so polling never outlives
                // the Doku screen.
                stopPcSyncNearbyPolling()
                toolbar.title = getString(R.string.nav_settings)
            }
            1 -> {
                toolbar.title = getString(R.string.settings_hub_doku)
                refreshSettingsBase()
                refreshPcSyncSavedList()
                startPcSyncNearbyPolling()
            }
            2 -> {
                stopPcSyncNearbyPolling()
                toolbar.title = getString(R.string.settings_hub_sync)
                bindSyncSettingsUi()
            }
            3 -> {
                stopPcSyncNearbyPolling()
                toolbar.title = getString(R.string.settings_hub_caller)
                refreshCallerIdStatus()
            }
            4 -> {
                stopPcSyncNearbyPolling()
                toolbar.title = getString(R.string.settings_hub_app)
                bindAppSettingsUi()
            }
        }
        // Runs after every sub-panel change. When this is reached through section 3 of
        // showMainSection, updateHubToolbarNav therefore runs twice.
        updateHubToolbarNav()
    }

    /**
     * Wires one settings navigation row: a missing row, title or hint view is skipped without
     * error. A click opens sub-panel sub on the given activity.
     */
    private fun bindRow(activity: MainActivity, rowId: Int, titleRes: Int, hintRes: Int, sub: Int) {
        val row = activity.findViewById<View>(rowId) ?: return
        row.findViewById<TextView>(R.id.txtSettingsNavTitle)?.setText(titleRes)
        row.findViewById<TextView>(R.id.txtSettingsNavHint)?.setText(hintRes)
        row.setOnClickListener { activity.showSettingsSubPanel(sub) }
    }
}
