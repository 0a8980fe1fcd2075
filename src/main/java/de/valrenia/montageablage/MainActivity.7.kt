/*
 * Drives the activity's bottom navigation across three areas (hub, JNWT, Projekt) and the sections
 * within them. setupNav binds one item-selected listener once; it maps taps to showMainSection or
 * to hub helpers, and each branch checks navArea first. applyAreaChrome then inflates the menu for
 * the current area only when needed. It also sets the visibility of the app bar and bottom bar,
 * re-highlights the item that matches currentSection, and refreshes badges. Programmatic
 * highlights go through selectBottomNavQuietly, whose guard flag makes the listener skip them. The
 * hub's Termine and Inbox entries start the login flow when the API token is blank.
 */
package de.valrenia.montageablage

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout

class MainActivity : AppCompatActivity() {

    /* ═════════════════════ Properties ═════════════════════ */

    private lateinit var appBar: android.view.View
    private lateinit var tabAppointments: TabLayout
    private lateinit var bottomNav: BottomNavigationView

    /* ═════════════════════ Navigation State ═════════════════════ */

    // navArea: 0 = Hub, 1 = JNWT, 2 = Projekt
    private var navArea = 0

    // currentSection: 5 = Hub Home, 0 = files, 1 = appointments, 2 = call, 4 = weekly, 6 = inbox, 7 = Kfz, 8/9/11 = inventory
    private var currentSection = 5

    // appointmentsSubPanel: 4 = own vacation
    private var appointmentsSubPanel = 0

    /**
     * Set after the first bind, so later setupNav calls only reapply chrome and never attach a
     * second listener.
     */
    private var bottomNavListenerBound = false
    /**
     * True only while selectBottomNavQuietly changes the selection; the listener then returns true
     * at once, so a programmatic highlight never triggers another section switch.
     */
    private var bottomNavGuard = false

    /**
     * True only during the programmatic tab.select() calls in selectAppointmentsTabByPanel.
     */
    private var apptTabsRebuilding = false

    /**
     * Hub menu resource that was last inflated; 0 matches no resource id, so a reset value forces
     * the hub branch to inflate again.
     */
    private var lastHubMenuRes = 0

    /**
     * Area whose menu is currently inflated; starting at -1 makes the first applyAreaChrome call
     * inflate whatever area is active.
     */
    private var lastChromeArea = -1

    /* ═════════════════════ Selection Helpers ═════════════════════ */

    private fun selectAppointmentsTabByPanel(panel: Int) {
        // Before the tabs exist the call does nothing, and appointmentsSubPanel keeps its old
        // value.
        if (!::tabAppointments.isInitialized) return
        for (i in 0 until tabAppointments.tabCount) {
            val tab = tabAppointments.getTabAt(i) ?: continue
            // Tabs are matched by an Int panel number stored in their tag; a tab without an Int
            // tag is skipped.
            val tagPanel = tab.tag as? Int ?: continue
            if (tagPanel == panel) {
                if (tabAppointments.selectedTabPosition != i) {
                    apptTabsRebuilding = true
                    tab.select()
                    apptTabsRebuilding = false
                }
                appointmentsSubPanel = panel
                return
            }
        }
        // When no tab carries the requested panel, the first tab is selected and its tag (or 0)
        // becomes the sub-panel; a request for panel 4 with no such tab ends on the first tab's
        // panel instead.
        val first = tabAppointments.getTabAt(0) ?: return
        apptTabsRebuilding = true
        first.select()
        apptTabsRebuilding = false
        appointmentsSubPanel = (first.tag as? Int) ?: 0
    }

    /* ═════════════════════ Navigation ═════════════════════ */

    private fun setupNav() {
        if (!bottomNavListenerBound) {
            // A listener result of true lets the tapped item show as checked, while false keeps
            // the previous highlight.
            bottomNav.setOnItemSelectedListener { item ->
                if (bottomNavGuard) return@setOnItemSelectedListener true
                when (item.itemId) {
                    // Hub items
                    R.id.nav_hub_home -> {
                        showHubHome()
                        true
                    }
                    R.id.nav_hub_termine -> openTermineFromHub()
                    R.id.nav_hub_inbox -> openInboxFromHub()
                    // Profil only opens a sheet, so it returns false and the current section stays
                    // highlighted.
                    R.id.nav_hub_profil -> {
                        showAccountSheet()
                        false
                    }

                    // Ablage / Files
                    R.id.nav_ablage -> {
                        // Files exist only in the Projekt area. In office mode the tap shows
                        // appointments (section 1) instead, quietly moves the highlight to
                        // nav_appointments, and returns false so nav_ablage is not checked over
                        // it.
                        if (navArea == 2) {
                            if (FolderPrefs.isOfficeMode(this)) {
                                showMainSection(1)
                                selectBottomNavQuietly(R.id.nav_appointments)
                                false
                            } else {
                                showMainSection(0)
                                true
                            }
                        } else false
                    }

                    // Termine / Appointments
                    R.id.nav_appointments -> {
                        if (navArea == 2) {
                            showMainSection(1)
                            true
                        } else false
                    }

                    // Weekly Planning (JNWT area only)
                    R.id.nav_wochenplanung -> {
                        if (navArea == 1) {
                            showMainSection(4)
                            true
                        } else false
                    }

                    // Nachrichten inbox (JNWT area only)
                    R.id.nav_inbox -> {
                        if (navArea == 1) {
                            showMainSection(6)
                            true
                        } else false
                    }

                    // Kfz (JNWT area only)
                    R.id.nav_kfz -> {
                        if (navArea == 1) {
                            showMainSection(7)
                            true
                        } else false
                    }

                    // Inventar (JNWT area only)
                    R.id.nav_inventar -> {
                        if (navArea == 1) {
                            showMainSection(11)
                            true
                        } else false
                    }

                    // Anruf
                    R.id.nav_caller -> {
                        // Same office-mode redirect as Ablage: the call section is replaced by
                        // appointments.
                        if (navArea == 2) {
                            if (FolderPrefs.isOfficeMode(this)) {
                                showMainSection(1)
                                selectBottomNavQuietly(R.id.nav_appointments)
                                false
                            } else {
                                showMainSection(2)
                                true
                            }
                        } else false
                    }

                    else -> false
                }
            }
            bottomNavListenerBound = true
        }

        // Apply chrome for the current area
        applyAreaChrome()
    }

    /**
     * Returns early when the bar is not ready, when the item is missing from the current menu, or
     * when it is already selected. The finally block clears the guard even if the listener throws.
     */
    private fun selectBottomNavQuietly(itemId: Int) {
        if (!::bottomNav.isInitialized) return
        if (bottomNav.menu.findItem(itemId) == null) return
        if (bottomNav.selectedItemId == itemId) return
        bottomNavGuard = true
        try {
            bottomNav.selectedItemId = itemId
        } finally {
            bottomNavGuard = false
        }
    }

    /**
     * Projekt access needs the Projekt flag and also must not be Wochenplanung-only.
     */
    private fun hubHasProjektAccess(): Boolean =
        FolderPrefs.isAppNetDateProjekt(this) && !FolderPrefs.isWochenplanungOnly(this)

    private fun hubBottomNavMenuRes(): Int =
        if (hubHasProjektAccess()) R.menu.bottom_nav_hub else R.menu.bottom_nav_hub_simple

    private fun applyAreaChrome() {
        if (!::bottomNav.isInitialized) return

        when (navArea) {
            0 -> { // Hub
                val loggedIn = FolderPrefs.getApiToken(this).isNotBlank()
                bottomNav.visibility = if (loggedIn) View.VISIBLE else View.GONE
                if (loggedIn) {
                    val menuRes = hubBottomNavMenuRes()
                    // Reinflates when arriving from another area or when the hub menu variant
                    // changed. It also reinflates when nav_ablage or nav_caller are still present,
                    // which would mean a Projekt menu is left on the bar.
                    val needsInflate = lastChromeArea != 0
                        || lastHubMenuRes != menuRes
                        || bottomNav.menu.findItem(R.id.nav_ablage) != null
                        || bottomNav.menu.findItem(R.id.nav_caller) != null
                    if (needsInflate) {
                        bottomNav.menu.clear()
                        bottomNav.inflateMenu(menuRes)
                        lastHubMenuRes = menuRes
                        lastChromeArea = 0
                    }
                    // Only sections 5, 1 and 6 have a hub item; any other section leaves the
                    // highlight as it is.
                    when (currentSection) {
                        5 -> { // Hub Home
                            if (bottomNav.menu.findItem(R.id.nav_hub_home) != null) {
                                selectBottomNavQuietly(R.id.nav_hub_home)
                            } else {
                                clearBottomNavSelection()
                            }
                        }
                        1 -> selectBottomNavQuietly(R.id.nav_hub_termine)
                        6 -> selectBottomNavQuietly(R.id.nav_hub_inbox)
                    }
                    // Runs on every call, so a freshly inflated menu gets the same hidden inbox
                    // and renamed Termine item.
                    if (FolderPrefs.isWochenplanungOnly(this)) {
                        bottomNav.menu.findItem(R.id.nav_hub_inbox)?.isVisible = false
                        bottomNav.menu.findItem(R.id.nav_hub_termine)?.title =
                            getString(R.string.nav_appt_my_vacation)
                    }
                    applyInboxBadge(FolderPrefs.getInboxUnreadCount(this))
                    applyCompanyEventBadge()
                } else {
                    // Logged out: resetting both values makes the next logged-in pass inflate the
                    // hub menu again.
                    lastChromeArea = 0
                    lastHubMenuRes = 0
                }
                if (::appBar.isInitialized) {
                    // The hub home screen hides the app bar; every other hub section shows it.
                    appBar.visibility = if (currentSection == 5) View.GONE else View.VISIBLE
                }
            }

            1 -> { // JNWT
                if (::appBar.isInitialized) appBar.visibility = View.VISIBLE
                bottomNav.visibility = View.VISIBLE

                if (lastChromeArea != 1 || bottomNav.menu.findItem(R.id.nav_hub_home) == null) {
                    bottomNav.menu.clear()
                    bottomNav.inflateMenu(R.menu.bottom_nav_jnwt)
                    lastChromeArea = 1
                    // Clearing lastHubMenuRes makes the hub branch reinflate when the user comes
                    // back.
                    lastHubMenuRes = 0
                }

                val wonly = FolderPrefs.isWochenplanungOnly(this)
                // The inbox needs a token and must not be Wochenplanung-only; Kfz is hidden only
                // for Wochenplanung-only, while Inventar is always shown.
                val showInbox = FolderPrefs.getApiToken(this).isNotBlank() && !wonly
                bottomNav.menu.findItem(R.id.nav_inbox)?.isVisible = showInbox
                bottomNav.menu.findItem(R.id.nav_kfz)?.isVisible = !wonly
                bottomNav.menu.findItem(R.id.nav_inventar)?.isVisible = true

                when (currentSection) {
                    7 -> selectBottomNavQuietly(R.id.nav_kfz)
                    // All three inventory sections share the single Inventar item.
                    8, 9, 11 -> selectBottomNavQuietly(R.id.nav_inventar)
                    4 -> selectBottomNavQuietly(R.id.nav_wochenplanung)
                    6 -> selectBottomNavQuietly(R.id.nav_inbox)
                    // Section 10 has no bottom item, so all items are unchecked.
                    10 -> clearBottomNavSelection()
                }

                applyInboxBadge(FolderPrefs.getInboxUnreadCount(this))
                applyKfzBadge(FolderPrefs.getKfzReminderCount(this))
            }

            2 -> { // Projekt
                // Without Projekt access the area falls back to hub home and returns early, which
                // skips updateHubToolbarNav below.
                if (!hubHasProjektAccess()) {
                    showHubHome()
                    return
                }
                if (::appBar.isInitialized) appBar.visibility = View.VISIBLE
                bottomNav.visibility = View.VISIBLE
                if (lastChromeArea != 2 || bottomNav.menu.findItem(R.id.nav_hub_home) == null) {
                    bottomNav.menu.clear()
                    bottomNav.inflateMenu(R.menu.bottom_nav_projekt)
                    lastChromeArea = 2
                    lastHubMenuRes = 0
                }
                applyBottomNavVisibility()
                applyCompanyEventBadge()
            }
        }
        // Reached for every area except the Projekt fallback above.
        updateHubToolbarNav()
    }

    private fun clearBottomNavSelection() {
        if (!::bottomNav.isInitialized) return
        try {
            val menu = bottomNav.menu
            // Unchecks every item so none is highlighted; any exception is swallowed and leaves
            // the menu unchanged.
            for (i in 0 until menu.size()) menu.getItem(i).isChecked = false
        } catch (_: Exception) {}
    }

    /**
     * The result goes straight back to the listener, so true checks nav_hub_termine and false
     * keeps the old highlight.
     */
    private fun openTermineFromHub(): Boolean {
        val loggedIn = FolderPrefs.getApiToken(this).isNotBlank()
        if (!loggedIn) {
            startLoginFlow()
            return false
        }
        // Wochenplanung-only users stay in the hub area on their own-vacation panel (4). The tabs
        // are rebuilt after the panel is set and before section 1 is shown.
        if (FolderPrefs.isWochenplanungOnly(this)) {
            appointmentsSubPanel = 4
            if (::tabAppointments.isInitialized) rebuildAppointmentTabs()
            navArea = 0
            if (::appBar.isInitialized) appBar.visibility = View.VISIBLE
            showMainSection(1)
            applyAreaChrome()
            return true
        }
        // With Projekt access, Termine opens the Projekt area at the appointments section instead.
        if (hubHasProjektAccess()) {
            enterProjektArea(1)
            return true
        }
        // Without Projekt access, appointments are shown inside the hub area; applyAreaChrome
        // highlights nav_hub_termine when currentSection is 1.
        navArea = 0
        if (::appBar.isInitialized) appBar.visibility = View.VISIBLE
        showMainSection(1)
        applyAreaChrome()
        return true
    }

    private fun openInboxFromHub(): Boolean {
        if (FolderPrefs.getApiToken(this).isBlank()) {
            startLoginFlow()
            return false
        }
        // Wochenplanung-only users get a toast and no section change, and the false result keeps
        // the highlight where it was.
        if (FolderPrefs.isWochenplanungOnly(this)) {
            toast(getString(R.string.inbox_need_login))
            return false
        }
        // With Projekt access, the hub inbox opens the JNWT area at section 6.
        if (hubHasProjektAccess()) {
            enterJnwtArea(6)
            return true
        }
        navArea = 0
        if (::appBar.isInitialized) appBar.visibility = View.VISIBLE
        showMainSection(6)
        applyAreaChrome()
        return true
    }

}
