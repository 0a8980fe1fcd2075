/*
 * Loads the vehicle list for the KFZ tab and keeps the warning badge on its bottom-navigation item
 * current. refreshKfz first shows cached data. It then fetches vehicle reminders on a background
 * thread, plus either the whole fleet or the user's own vehicle and trailer, and applies the
 * results on the UI thread. refreshKfzReminderBadge refreshes only the reminder state and the
 * badge. The shared fields are reassigned only inside runOnUiThread blocks or on the calling
 * thread, never on the executor thread.
 */
package de.valrenia.montageablage

import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    /**
     * A single thread runs every fetch from refreshKfz and refreshKfzReminderBadge one after
     * another, never in parallel.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()

    private lateinit var bottomNav: BottomNavigationView
    private lateinit var swipeKfz: SwipeRefreshLayout
    private lateinit var txtKfzEmpty: TextView
    private lateinit var listKfz: ListView

    // KFZ – alle geladenen Fahrzeuge (roh).
    private var kfzAllItems: MutableList<NetDateApiClient.ApiVehicle> = mutableListOf()
    /**
     * Re-read from preferences on each refresh before the background task starts, so the task
     * always sees the mode chosen at call time.
     */
    private var kfzOfficeMode = false
    /**
     * Becomes true only after a successful load, so later non-forced refreshes in this activity
     * skip the network.
     */
    private var sessionKfzFetched = false

    // Fahrzeug-IDs mit Warnung (aus den Fahrzeug-Erinnerungen).
    private var kfzWarningIds: Set<Int> = emptySet()

    // Grund-Texte je Fahrzeug-ID (aus den Fahrzeug-Erinnerungen).
    private var kfzWarningReasons: Map<Int, List<String>> = emptyMap()

    /**
     * Lädt die KFZ-Liste: im Büro-Modus alle Fahrzeuge, sonst das eigene Fahrzeug samt Anhänger.
     * Dazu werden die Fahrzeug-Erinnerungen für Badge und Warnungen geladen.
     */
    private fun refreshKfz(force: Boolean) {
        // Returns early until the views are set up, since the code below writes to txtKfzEmpty and
        // swipeKfz.
        if (!::listKfz.isInitialized) return
        val token = FolderPrefs.getApiToken(this)
        val base = FolderPrefs.getApiBaseUrl(this)
        // Without token or base URL, all list and warning state is cleared, a login hint is shown
        // and the badge is removed.
        if (token.isBlank() || base.isBlank()) {
            kfzAllItems.clear()
            kfzWarningIds = emptySet()
            kfzWarningReasons = emptyMap()
            applyKfzFilter()
            txtKfzEmpty.text = getString(R.string.kfz_need_login)
            swipeKfz.isRefreshing = false
            applyKfzBadge(0)
            return
        }
        kfzOfficeMode = FolderPrefs.isOfficeMode(this)
        // Cache sofort anzeigen.
        hydrateKfzFromCache()
        // A forced call always reaches the network; a non-forced one reaches it only if no load
        // has succeeded yet.
        if (!force && sessionKfzFetched) {
            swipeKfz.isRefreshing = false
            applyKfzFilter()
            return
        }
        // Only non-forced calls switch the spinner on; forced calls leave it as it is.
        if (!force && !swipeKfz.isRefreshing) { swipeKfz.isRefreshing = true }
        ioExecutor.execute {
            // Erinnerungen laden (Warnungen je Fahrzeug).
            val (warnList, _) = NetDateApiClient.fetchVehicleReminders(base, token, DeviceInstall.userAgent(this))
            // associate keeps the last reasons if an id appears twice in the reminder list.
            val ids = warnList.map { it.id }.toSet()
            val reasons = warnList.associate { it.id to it.reasons }
            if (kfzOfficeMode) {
                // Büro-Modus: alle Fahrzeuge laden.
                val res = NetDateApiClient.fetchVehiclesResult(base, token, true, userAgent = DeviceInstall.userAgent(this))
                runOnUiThread {
                    swipeKfz.isRefreshing = false
                    kfzWarningIds = ids
                    kfzWarningReasons = reasons
                    FolderPrefs.setKfzReminderCount(this, warnList.size)
                    applyKfzBadge(warnList.size)
                    // An error counts only when no items came back; previously loaded items stay
                    // visible and the error text is not shown.
                    if (res.error != null && res.items.isEmpty()) {
                        if (kfzAllItems.isEmpty()) {
                            applyKfzFilter()
                            txtKfzEmpty.text = res.error
                        } else {
                            applyKfzFilter()
                        }
                    } else {
                        sessionKfzFetched = true
                        // The raw response is stored under a fixed key, so the cache shown at the
                        // start of the next refresh matches this result.
                        res.raw?.let { AppJsonCache.putJson(this, "kfz_office_fleet", it) }
                        kfzAllItems.clear()
                        kfzAllItems.addAll(res.items)
                        applyKfzFilter()
                        refreshHubTodaySummary()
                    }
                }
                // Ends the task so the own-vehicle request below is not made in office mode.
                return@execute
            }
            val res = NetDateApiClient.fetchMyVehicle(base, token, DeviceInstall.userAgent(this))
            runOnUiThread {
                swipeKfz.isRefreshing = false
                kfzWarningIds = ids
                kfzWarningReasons = reasons
                // Anzahl der Erinnerungen für Badge und Zähler; ohne Erinnerungsliste die vom
                // Server gemeldete Anzahl.
                val reminders = if (warnList.isNotEmpty()) warnList.size else res.reminderCount
                FolderPrefs.setKfzReminderCount(this, reminders)
                applyKfzBadge(reminders)
                if (res.success) {
                    sessionKfzFetched = true
                    res.raw?.let { AppJsonCache.putJson(this, "kfz_my_vehicle", it) }
                    kfzAllItems.clear()
                    // The list ends up with at most two entries, vehicle first and then trailer.
                    res.vehicle?.let { kfzAllItems.add(it) }
                    res.trailer?.let { kfzAllItems.add(it) }
                    applyKfzFilter()
                    if (kfzAllItems.isEmpty()) txtKfzEmpty.text = getString(R.string.kfz_empty)
                } else {
                    if (kfzAllItems.isEmpty()) {
                        applyKfzFilter()
                        // A not-found result shows the ordinary empty text instead of an error.
                        txtKfzEmpty.text = if (res.notFound)
                            getString(R.string.kfz_empty)
                        else
                            (res.error ?: getString(R.string.kfz_load_fail))
                    } else {
                        applyKfzFilter()
                    }
                }
                refreshHubTodaySummary()
            }
        }
    }

    /**
     * KFZ-Badge und Erinnerungsanzahl im Hintergrund aktualisieren, ohne dass der KFZ-Tab
     * geöffnet werden muss.
     */
    private fun refreshKfzReminderBadge() {
        val token = FolderPrefs.getApiToken(this)
        val base = FolderPrefs.getApiBaseUrl(this)
        // Badge stays hidden in Wochenplanung-only mode, even when logged in.
        if (token.isBlank() || base.isBlank() || FolderPrefs.isWochenplanungOnly(this)) {
            applyKfzBadge(0)
            return
        }
        ioExecutor.execute {
            val (warnList, _) = NetDateApiClient.fetchVehicleReminders(base, token, DeviceInstall.userAgent(this))
            runOnUiThread {
                kfzWarningIds = warnList.map { it.id }.toSet()
                kfzWarningReasons = warnList.associate { it.id to it.reasons }
                FolderPrefs.setKfzReminderCount(this, warnList.size)
                applyKfzBadge(warnList.size)
                refreshHubTodaySummary()
            }
        }
    }

    private fun applyKfzBadge(count: Int) {
        if (!::bottomNav.isInitialized) return
        val nav = bottomNav
        // Does nothing if the menu has no KFZ item.
        nav.menu.findItem(R.id.nav_kfz) ?: return
        // Zero or a negative count removes the badge; a positive count shows it as a number in the
        // warning colour.
        if (count > 0) {
            val badge = nav.getOrCreateBadge(R.id.nav_kfz)
            badge.isVisible = true
            badge.number = count
            badge.backgroundColor = ContextCompat.getColor(this, R.color.nd_warn)
        } else {
            nav.removeBadge(R.id.nav_kfz)
        }
    }

}
