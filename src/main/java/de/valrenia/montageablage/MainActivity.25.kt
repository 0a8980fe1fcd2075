/*
 * Handles part of the main screen: opening vehicle details, marking inbox messages read or unread,
 * answering kilometre requests from the inbox, and showing the badge for newly published weekly
 * plans. Every server call runs on the single background executor, and each result is passed back
 * with runOnUiThread before any view or toast is touched. Credentials come from FolderPrefs on
 * every call, and a blank base URL or token stops the call silently. The published-plan indicator
 * has two views, the navigation badge and the hub banner/badge pair, which are always switched
 * together. Whether they show depends on comparing the server's latest published key with the key
 * stored in FolderPrefs.
 */
package de.valrenia.montageablage

import android.app.DatePickerDialog
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var bottomNav: BottomNavigationView
    private lateinit var txtHubWpBadge: TextView
    private lateinit var txtHubWpBanner: TextView
    private lateinit var txtWpWeekTitle: TextView
    private var wpBoardPayload: JSONObject? = null
    /**
     * refreshWpPublishedBadge treats section 4 as the one where the published plan counts as seen;
     * the start value 5 is not 4.
     */
    private var currentSection = 5
    private var kfzItems: List<NetDateApiClient.ApiVehicle> = ArrayList()
    /**
     * Year and week start at the current ISO week; updateWpWeekLabels renders them as "KW week /
     * year".
     */
    private var wpYear = WochenplanungBoardHelper.currentIsoWeek().year
    private var wpWeek = WochenplanungBoardHelper.currentIsoWeek().week
    /**
     * With one thread, queued requests run one after another in the order they were submitted,
     * never in parallel.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Looks in the cached kfzItems first. If the vehicle is missing, it fetches only in office
     * mode with a base URL, searches the first component of the fetch result by id, and does
     * nothing if the id is still not found.
     */
    private fun openVehicleInWeb(id: Int) {
        val v = kfzItems.firstOrNull { it.id == id }
        if (v != null) {
            showKfzDetail(v)
        } else {
            val baseUrl = FolderPrefs.getApiBaseUrl(this)
            val token = FolderPrefs.getApiToken(this)
            if (FolderPrefs.isOfficeMode(this) && baseUrl.isNotBlank()) {
                // Vehicle not in the local list yet: load it from the server.
                ioExecutor.execute {
                    val loaded = NetDateApiClient.fetchVehicles(baseUrl, token, false, userAgent = DeviceInstall.userAgent(this)).component1()
                        .find { it.id == id }
                    runOnUiThread {
                        if (loaded != null) showKfzDetail(loaded)
                    }
                }
            }
        }
    }

    /**
     * silent only hides the error toast. On success, a returned unread count updates both the
     * stored count and the badge before the inbox list is reloaded.
     */
    private fun markInboxRead(messageId: Int, read: Boolean, silent: Boolean = false) {
        val baseUrl = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        if (baseUrl.isBlank() || token.isBlank()) return
        ioExecutor.execute {
            val result = if (read) {
                NetDateApiClient.markMessageRead(baseUrl, token, messageId, DeviceInstall.userAgent(this))
            } else {
                NetDateApiClient.markMessageUnread(baseUrl, token, messageId, DeviceInstall.userAgent(this))
            }
            runOnUiThread {
                if (!result.success) {
                    if (!silent) toast(result.error ?: "Fehler")
                    return@runOnUiThread
                }
                result.unreadCount?.let { c ->
                    FolderPrefs.setInboxUnreadCount(this, c)
                    applyInboxBadge(c)
                }
                refreshInbox(true)
            }
        }
    }

    /**
     * The date field can't be typed into; tapping it opens a DatePickerDialog, and the chosen day
     * is written back in German format.
     */
    private fun showKmAnswerDialog(msg: ApiInboxMessage) {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = getString(R.string.inbox_km_hint)
        }
        val defaultIso = java.time.LocalDate.now().toString()
        val dateInput = EditText(this).apply {
            inputType = InputType.TYPE_NULL
            isFocusable = false
            isClickable = true
            hint = getString(R.string.inbox_km_date_hint)
            setText(formatDeDateFull(defaultIso))
            setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_my_calendar, 0)
            compoundDrawablePadding = dp(8)
            setOnClickListener {
                // Converts the shown text to ISO, using today if it is blank, then splits it into
                // year, month and day; a part that is missing or not a number falls back to
                // today's value.
                val parts = parseDeOrIsoDate(text?.toString()).ifBlank { defaultIso }.split("-")
                val y = parts.getOrNull(0)?.toIntOrNull() ?: java.time.LocalDate.now().year
                // DatePickerDialog months are zero-based, so "2024-03-15" opens on month 2.
                val mo = (parts.getOrNull(1)?.toIntOrNull() ?: java.time.LocalDate.now().monthValue) - 1
                val d = parts.getOrNull(2)?.toIntOrNull() ?: java.time.LocalDate.now().dayOfMonth
                DatePickerDialog(this@MainActivity, { _, year, month, day ->
                    val iso = "%04d-%02d-%02d".format(year, month + 1, day)
                    setText(formatDeDateFull(iso))
                }, y, mo, d).show()
            }
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(16), dp(24), dp(8))
            addView(input)
            addView(dateInput)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.inbox_answer_km)
            .setView(layout)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val km = input.text?.toString()?.trim()?.toIntOrNull()
                val isoDate = parseDeOrIsoDate(dateInput.text?.toString())
                when {
                    km == null || km < 0 -> toast(getString(R.string.inbox_km_invalid))
                    // The parsed date must be exactly yyyy-MM-dd before the answer is sent.
                    isoDate.isBlank() || !isoDate.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) ->
                        toast(getString(R.string.inbox_km_date_invalid))
                    else -> submitKmAnswer(msg.id, km, isoDate)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * "2024-03-15T08:30:00" becomes formatDeDateFull("2024-03-15") plus " 08:30", dropping the
     * seconds. A date alone is only reformatted, and any other text, or a formatting exception,
     * returns the trimmed input.
     */
    private fun formatInboxDateTime(raw: String): String {
        val t = raw.trim()
        if (t.isBlank()) return t
        return try {
            val dateTime = Regex("\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}(:\\d{2})?")
            when {
                dateTime.matches(t) -> "${formatDeDateFull(t.take(10))} ${t.substring(11, 16)}"
                Regex("\\d{4}-\\d{2}-\\d{2}").matches(t) -> formatDeDateFull(t)
                else -> t
            }
        } catch (_: Exception) {
            t
        }
    }

    /**
     * On failure it shows the server error or the generic invalid-km text. On success it reloads
     * both the inbox and the unread badge, because the answered message changes both.
     */
    private fun submitKmAnswer(messageId: Int, km: Int, readAt: String) {
        val baseUrl = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        if (baseUrl.isBlank() || token.isBlank()) return
        ioExecutor.execute {
            val result = NetDateApiClient.answerKmRequest(baseUrl, token, messageId, km, readAt, DeviceInstall.userAgent(this))
            runOnUiThread {
                if (!result.success) {
                    toast(result.error ?: getString(R.string.inbox_km_invalid))
                    return@runOnUiThread
                }
                toast(getString(R.string.inbox_km_saved))
                refreshInbox(true)
                refreshInboxUnreadBadge()
            }
        }
    }


    private fun updateWpWeekLabels() {
        // May be called before the view is bound, so it returns quietly in that case.
        if (!::txtWpWeekTitle.isInitialized) return
        txtWpWeekTitle.text = "KW $wpWeek / $wpYear"
    }

    /**
     * A stored id above 0 wins; otherwise the board payload's viewer_employee_id is used, and 0 if
     * there is no payload.
     */
    private fun viewerWpEmployeeId(): Int {
        FolderPrefs.getWpEmployeeId(this).takeIf { it > 0 }?.let { return it }
        return wpBoardPayload?.optInt("viewer_employee_id", 0) ?: 0
    }

    /**
     * Shows a dot badge with no number in the danger colour. It does nothing if the navigation
     * isn't bound or the menu lacks the planning item.
     */
    private fun setWpNavBadgeVisible(visible: Boolean) {
        if (!::bottomNav.isInitialized) return
        val nav = bottomNav
        if (nav.menu.findItem(R.id.nav_wochenplanung) == null) return
        if (visible) {
            val badge = nav.getOrCreateBadge(R.id.nav_wochenplanung)
            badge.isVisible = true
            badge.clearNumber()
            badge.backgroundColor = ContextCompat.getColor(this, R.color.nd_danger)
        } else {
            nav.removeBadge(R.id.nav_wochenplanung)
        }
    }

    /**
     * Without credentials both indicators are hidden. On section 4 the plan is marked seen
     * instead. A failed fetch leaves the indicators as they were.
     */
    private fun refreshWpPublishedBadge() {
        val baseUrl = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        if (baseUrl.isBlank() || token.isBlank()) {
            setWpNavBadgeVisible(false)
            setHubWpBannerVisible(false)
            return
        }
        if (currentSection == 4) {
            markWpPublishedSeenAndClearBadge()
            return
        }
        ioExecutor.execute {
            val result = NetDateApiClient.fetchLatestPublishedWochenplanung(baseUrl, token, DeviceInstall.userAgent(this))
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                if (!result.success) return@runOnUiThread
                val key = result.seenKey()
                if (key.isNullOrBlank()) {
                    setWpNavBadgeVisible(false)
                    setHubWpBannerVisible(false)
                    return@runOnUiThread
                }
                // Show the badge only while the latest published plan has not been seen.
                val seen = FolderPrefs.getWpSeenPublishedKey(this)
                // For example, stored "A" and server "B" show the indicators; equal keys hide
                // them.
                val hasNew = seen != key
                setWpNavBadgeVisible(hasNew)
                setHubWpBannerVisible(hasNew)
            }
        }
    }

    private fun setHubWpBannerVisible(visible: Boolean) {
        if (::txtHubWpBanner.isInitialized) {
            txtHubWpBanner.visibility = if (visible) View.VISIBLE else View.GONE
        }
        if (::txtHubWpBadge.isInitialized) {
            txtHubWpBadge.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * Clears the indicators right away so the screen updates even if the fetch fails. The seen key
     * is stored only when the server returns a non-blank one, so after a failed fetch a later
     * refresh can show the badge again.
     */
    private fun markWpPublishedSeenAndClearBadge() {
        setWpNavBadgeVisible(false)
        setHubWpBannerVisible(false)
        val baseUrl = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        if (baseUrl.isBlank() || token.isBlank()) return
        ioExecutor.execute {
            val result = NetDateApiClient.fetchLatestPublishedWochenplanung(baseUrl, token, DeviceInstall.userAgent(this))
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                val key = result.seenKey()
                if (!key.isNullOrBlank()) {
                    FolderPrefs.setWpSeenPublishedKey(this, key)
                }
                setWpNavBadgeVisible(false)
                setHubWpBannerVisible(false)
            }
        }
    }

}
