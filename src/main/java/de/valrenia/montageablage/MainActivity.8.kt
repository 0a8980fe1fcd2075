/*
 * Drives the hub screen and the bottom bar, deciding what each shows from the FolderPrefs flags:
 * API token, office mode and Wochenplanung-only. setupHub wires the tile clicks and
 * pull-to-refresh, then calls refreshHubTiles, which shows either the logged-out gate or the tiles
 * and then fills the header. applyOfficeModeUi adjusts the area chrome, the current section and
 * the appointment subtabs, and also ends in refreshHubTiles. State is shared through navArea,
 * currentSection, appointmentsSubPanel and hubProjektLockedExpanded. Every lateinit view must be
 * bound before these run; otherwise the isInitialized guards make each method return without doing
 * anything.
 */
package de.valrenia.montageablage

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

class MainActivity : AppCompatActivity() {

    companion object {
        private const val AREA_JNWT = 0
        private const val AREA_WOCHENPLANUNG = 2

        /** Tabs */
        private const val TAB_ANSTEHEND = 0
        private const val TAB_WOCHENPLANUNG = 4
    }

    /**
     * Active area, compared with AREA_JNWT and AREA_WOCHENPLANUNG to decide whether the bottom-bar
     * and chrome rules apply.
     */
    private var navArea = 0

    /**
     * Main section index; applyOfficeModeUi forces it to 1 when office mode is on in the
     * Wochenplanung area.
     */
    private var currentSection = 5

    private lateinit var panelHub: View
    private lateinit var panelAppointments: View
    private lateinit var bottomNav: BottomNavigationView

    private lateinit var hubLoggedOutGate: View
    private lateinit var hubLoggedInContent: SwipeRefreshLayout
    private lateinit var hubTileProjekt: View
    private lateinit var imgHubTileProjekt: ImageView
    private lateinit var txtHubTileProjektHint: TextView
    private lateinit var hubProjektLockedBox: View
    private lateinit var hubTileProjektIconBg: View

    private lateinit var hubTileJnwt: View
    private lateinit var hubTileWp: View
    private lateinit var hubInboxTile: View
    private lateinit var hubTodayTile: View
    private lateinit var hubAvatarBtn: View
    private lateinit var btnHubLogin: MaterialButton
    private lateinit var btnHubScanQr: MaterialButton

    private lateinit var txtHubTileProjekt: TextView
    private lateinit var tabAppointments: TabLayout
    private lateinit var txtHubWpBanner: TextView
    private lateinit var txtHubGreeting: TextView
    private lateinit var txtHubDateLine: TextView
    private lateinit var txtHubAvatar: TextView

    /**
     * True while the locked Projekt explanation box is open; each tap on a locked tile flips it,
     * and refreshHubTiles clears it once access exists.
     */
    private var hubProjektLockedExpanded = false

    // Terminliste
    private var appointmentsSubPanel: Int = TAB_ANSTEHEND
    /**
     * Stays null until a list adapter exists; the filter is only re-applied when it is set.
     */
    private var appointmentAdapter: AppointmentAdapter? = null

    // ─────────────────────────────────────────────────────────────
    // Navigation / Bottom-Bar
    // ─────────────────────────────────────────────────────────────

    /** Blendet im Büromodus Ablage und Caller in der Bottom-Bar aus. */
    private fun applyBottomNavVisibility() {
        if (!::bottomNav.isInitialized) return
        // Only the Wochenplanung area hides items; in any other area the menu is left as it is.
        if (navArea != AREA_WOCHENPLANUNG) return
        val office = FolderPrefs.isOfficeMode(this)
        bottomNav.menu.findItem(R.id.nav_ablage)?.isVisible = !office
        // Appointments stays visible in every mode, while Ablage and Caller are hidden only in
        // office mode.
        bottomNav.menu.findItem(R.id.nav_appointments)?.isVisible = true
        bottomNav.menu.findItem(R.id.nav_caller)?.isVisible = !office
    }

    private fun applyOfficeModeUi() {
        if (!::bottomNav.isInitialized) return
        applyAreaChrome()
        if (navArea == AREA_WOCHENPLANUNG) {
            val office = FolderPrefs.isOfficeMode(this)
            // Sections 0, 2 and 3 are not allowed in office mode. For example, section 2 becomes
            // 1, and it is shown right away if the appointments panel is bound.
            if (office && currentSection in listOf(0, 2, 3)) {
                currentSection = 1
                if (::panelAppointments.isInitialized) showMainSection(1)
            }
        }
        // Termine-Subtabs an Wochenplanungs- und Büromodus anpassen
        if (::tabAppointments.isInitialized) {
            val wpOnly = FolderPrefs.isWochenplanungOnly(this)
            if (wpOnly) {
                // Nutzer darf nur Wochenplanung sehen — Termine-Subtabs ausblenden
                val alreadyWpOnly = tabAppointments.tabCount == 1 &&
                    tabAppointments.getTabAt(0)?.tag == TAB_WOCHENPLANUNG
                if (!alreadyWpOnly) {
                    appointmentsSubPanel = TAB_WOCHENPLANUNG
                    rebuildAppointmentTabs()
                    if (appointmentAdapter != null && currentSection == 1) {
                        applyAppointmentsFilter()
                    }
                }
            } else {
                val office = FolderPrefs.isOfficeMode(this)
                // The office subtab is recognised by the tag 3. The tabs are rebuilt only when the
                // mode and the tab disagree. For example, office on with no tab 3 selects 3;
                // office off while 3 is selected falls back to TAB_ANSTEHEND.
                val hasOfficeTab = (0 until tabAppointments.tabCount).any {
                    tabAppointments.getTabAt(it)?.tag == 3
                }
                if (office != hasOfficeTab) {
                    if (office) appointmentsSubPanel = 3
                    else if (appointmentsSubPanel == 3) appointmentsSubPanel = TAB_ANSTEHEND
                    rebuildAppointmentTabs()
                    if (appointmentAdapter != null && currentSection == 1) {
                        applyAppointmentsFilter()
                    }
                }
            }
        }
        // Runs on every call, even when no tab change was needed.
        refreshHubTiles()
    }

    // ─────────────────────────────────────────────────────────────
    // Hub (Bereichswahl)
    // ─────────────────────────────────────────────────────────────

    private fun setupHub() {
        if (!::panelHub.isInitialized) return
        hubTileJnwt.setOnClickListener { enterJnwtArea(10) }
        hubTileWp.setOnClickListener { enterJnwtArea(4) }
        // With access, the tile closes the locked box and enters the area; without access, it only
        // toggles the explanation box.
        hubTileProjekt.setOnClickListener {
            if (hubHasProjektAccess()) {
                hubProjektLockedExpanded = false
                hubProjektLockedBox.visibility = View.GONE
                enterProjektArea()
            } else {
                hubProjektLockedExpanded = !hubProjektLockedExpanded
                hubProjektLockedBox.visibility =
                    if (hubProjektLockedExpanded) View.VISIBLE else View.GONE
            }
        }
        hubInboxTile.setOnClickListener { openInboxFromHub() }
        hubTodayTile.setOnClickListener { openHubTodayTarget() }
        hubAvatarBtn.setOnClickListener { showAccountSheet() }
        txtHubWpBanner.setOnClickListener { enterJnwtArea(4) }

        btnHubLogin.setOnClickListener { startLoginFlow() }
        btnHubScanQr.setOnClickListener { launchSetupQrScanForLogin() }

        // Resets the session refresh flags first, so the calls that follow do not skip work
        // already done this session; the later calls pass force = true.
        hubLoggedInContent.setOnRefreshListener {
            resetSessionDataRefreshFlags()
            refreshUserProfileIfNeeded(showFeedback = true)
            refreshHubTodaySummary()
            refreshInboxUnreadBadge()
            refreshWpPublishedBadge()
            runNetDateAppointmentSync(false)
            ensurePastAppointmentsLoaded(force = true)
            refreshInbox(force = true)
            refreshKfz(force = true)
            refreshTechnik(force = true)
            refreshWochenplanungBoard(force = true)
        }

        refreshHubTiles()
        maybeShowHubTour()
    }

    private fun refreshHubTiles() {
        if (!::hubTileProjekt.isInitialized) return
        // Being logged in means only that a non-blank API token is stored.
        val loggedIn = FolderPrefs.getApiToken(this).isNotBlank()
        hubLoggedOutGate.visibility = if (loggedIn) View.GONE else View.VISIBLE
        hubLoggedInContent.visibility = if (loggedIn) View.VISIBLE else View.GONE
        // When logged out, both badges are zeroed and the method returns before any tile is bound.
        if (!loggedIn) {
            applyInboxBadge(0)
            applyKfzBadge(0)
            if (navArea == AREA_JNWT) applyAreaChrome()
            return
        }
        val wpOnly = FolderPrefs.isWochenplanungOnly(this)
        val hasProjekt = hubHasProjektAccess()
        hubTileProjekt.visibility = View.VISIBLE
        // A locked tile stays visible but is dimmed and uses the locked background.
        hubTileProjekt.alpha = if (hasProjekt) 1f else 0.55f
        hubTileProjekt.setBackgroundResource(
            if (hasProjekt) R.drawable.bg_hub_grid_tile
            else R.drawable.bg_hub_grid_tile_locked
        )
        txtHubTileProjektHint.text = if (hasProjekt) {
            getString(R.string.hub_tile_projekt_hint)
        } else {
            getString(R.string.hub_projekt_locked_short)
        }
        if (!hasProjekt) {
            txtHubTileProjekt.setTextColor(ContextCompat.getColor(this, R.color.nd_muted))
            imgHubTileProjekt.alpha = 0.45f
            hubTileProjektIconBg.alpha = 0.5f
        } else {
            txtHubTileProjekt.setTextColor(ContextCompat.getColor(this, R.color.nd_text))
            imgHubTileProjekt.alpha = 1f
            hubTileProjektIconBg.alpha = 1f
            hubProjektLockedExpanded = false
            hubProjektLockedBox.visibility = View.GONE
        }
        // Hides the box unless the user opened it; with access the flag was already cleared above,
        // so the box is always hidden then.
        if (!hubProjektLockedExpanded) {
            hubProjektLockedBox.visibility = View.GONE
        }
        hubTileJnwt.visibility = View.VISIBLE
        hubTileWp.visibility = View.VISIBLE
        // Wochenplanung-only users never see the inbox or today tiles.
        hubInboxTile.visibility = if (wpOnly) View.GONE else View.VISIBLE
        hubTodayTile.visibility = if (wpOnly) View.GONE else View.VISIBLE
        bindHubHeader()
        applyInboxBadge(FolderPrefs.getInboxUnreadCount(this))
        refreshHubTodaySummary()
        // Chrome is re-applied only while the hub area is active.
        if (navArea == AREA_JNWT) applyAreaChrome()
    }

    private fun bindHubHeader() {
        if (!::txtHubGreeting.isInitialized) return
        // Falls back to the username when the display name is blank.
        val displayName = FolderPrefs.getApiDisplayName(this).ifBlank { FolderPrefs.getApiUsername(this) }
        val name = displayName.trim()
        // Takes the first whitespace-separated word of the trimmed name, for example "Anna" from "
        // Anna Maria Schulz". An empty name splits into one empty string, so the fallback greeting
        // is used.
        val firstName = name.split(Regex("\\s+")).firstOrNull().orEmpty()
        val hour = LocalTime.now().hour
        // Hour boundaries: below 11 is morning, 11 to 17 is day, and 18 or later is evening. For
        // example, at 17:59 the hour is 17, so the day greeting is shown.
        txtHubGreeting.text = when {
            firstName.isBlank() -> getString(R.string.hub_greeting_fallback)
            hour < 11 -> getString(R.string.hub_greeting_morning, firstName)
            hour < 18 -> getString(R.string.hub_greeting_day, firstName)
            else -> getString(R.string.hub_greeting_evening, firstName)
        }
        // Formats with German names: full weekday, day number followed by a period, then the full
        // month name.
        txtHubDateLine.text = LocalDate.now().format(
            DateTimeFormatter.ofPattern("EEEE, d. MMMM", Locale.GERMANY)
        )
        bindHubSyncStatus()
        // Initials come from the untrimmed display name, with "?" used when it is blank.
        txtHubAvatar.text = UserDisplayHelper.initials(displayName.ifBlank { "?" })
    }
}
