package de.valrenia.montageablage

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.concurrent.Executors
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var txtHubInboxBadge: TextView
    private lateinit var txtHubInboxHint: TextView

    private lateinit var bottomNav: BottomNavigationView
    private lateinit var swipeInbox: SwipeRefreshLayout
    private lateinit var txtInboxEmpty: TextView

    private val ioExecutor = Executors.newSingleThreadExecutor()

    private var inboxItems = mutableListOf<ApiInboxMessage>()
    private var inboxAllItems = mutableListOf<ApiInboxMessage>()

    private var inboxAdapter: BaseAdapter? = null
    private var sessionInboxFetched = false

    private var inboxFilterMode = 0

    private fun applyInboxFilter() {
        inboxItems.clear()
        val filtered = when (inboxFilterMode) {
            1 -> inboxAllItems.filter { !it.isRead }
            2 -> inboxAllItems.filter { isKfzInboxMessage(it) }
            else -> inboxAllItems
        }
        inboxItems.addAll(filtered)
        inboxAdapter?.notifyDataSetChanged()
        if (::txtInboxEmpty.isInitialized) {
            if (FolderPrefs.getApiToken(this).isBlank() || FolderPrefs.isWochenplanungOnly(this)) {
                txtInboxEmpty.visibility = View.VISIBLE
                txtInboxEmpty.text = getString(R.string.inbox_need_login)
            } else {
                txtInboxEmpty.visibility = if (inboxItems.isEmpty()) View.VISIBLE else View.GONE
                txtInboxEmpty.text = getString(R.string.inbox_empty)
            }
        }
    }

    private fun markAllInboxRead() {
        val base = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        if (base.isBlank() || token.isBlank()) return
        ioExecutor.execute {
            val res = NetDateApiClient.markAllMessagesRead(base, token, DeviceInstall.userAgent(this))
            runOnUiThread {
                if (res.success) {
                    FolderPrefs.setInboxUnreadCount(this, res.unreadCount ?: 0)
                    applyInboxBadge(res.unreadCount ?: 0)
                    refreshInbox(force = true)
                } else {
                    toast(res.error ?: "Fehler")
                }
            }
        }
    }

    private fun refreshInboxUnreadBadge() {
        if (FolderPrefs.isWochenplanungOnly(this)) {
            applyInboxBadge(0)
            return
        }
        val base = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        if (base.isBlank() || token.isBlank()) {
            applyInboxBadge(0)
            return
        }
        ioExecutor.execute {
            val count = NetDateApiClient.fetchUnreadMessageCount(base, token, DeviceInstall.userAgent(this))
            if (count != null) {
                FolderPrefs.setInboxUnreadCount(this, count)
                runOnUiThread { applyInboxBadge(count) }
            }
        }
    }

    private fun applyInboxBadge(count: Int) {
        if (::txtHubInboxBadge.isInitialized) {
            if (count > 0) {
                txtHubInboxBadge.visibility = View.VISIBLE
                txtHubInboxBadge.text = if (count > 99) "99+" else count.toString()
            } else {
                txtHubInboxBadge.visibility = View.GONE
            }
        }
        if (::txtHubInboxHint.isInitialized) {
            txtHubInboxHint.text = when {
                count <= 0 -> getString(R.string.hub_tile_inbox_hint)
                count == 1 -> getString(R.string.hub_inbox_one)
                else -> getString(R.string.hub_inbox_many, count)
            }
        }
        if (!::bottomNav.isInitialized) return
        val itemId = when {
            bottomNav.menu.findItem(R.id.nav_hub_inbox) != null -> R.id.nav_hub_inbox
            bottomNav.menu.findItem(R.id.nav_inbox) != null -> R.id.nav_inbox
            else -> return
        }
        if (count > 0) {
            bottomNav.getOrCreateBadge(itemId).apply {
                isVisible = true
                number = count
                backgroundColor = ContextCompat.getColor(this@MainActivity, R.color.nd_danger)
            }
        } else {
            bottomNav.removeBadge(itemId)
        }
    }

    private fun refreshInbox(force: Boolean = false) {
        if (!::swipeInbox.isInitialized) return
        if (FolderPrefs.isWochenplanungOnly(this)) {
            swipeInbox.isRefreshing = false
            inboxAllItems.clear()
            applyInboxFilter()
            return
        }
        val base = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        if (base.isBlank() || token.isBlank()) {
            swipeInbox.isRefreshing = false
            inboxAllItems.clear()
            applyInboxFilter()
            return
        }
        hydrateInboxFromCache()
        if (!force && sessionInboxFetched) {
            swipeInbox.isRefreshing = false
            applyInboxFilter()
            return
        }
        swipeInbox.isRefreshing = true
        ioExecutor.execute {
            val res = NetDateApiClient.fetchMessages(base, token, DeviceInstall.userAgent(this))
            runOnUiThread {
                swipeInbox.isRefreshing = false
                if (!res.success) {
                    if (inboxAllItems.isEmpty()) {
                        toast(res.error ?: getString(R.string.inbox_empty))
                    }
                    return@runOnUiThread
                }
                sessionInboxFetched = true
                res.raw?.let { AppJsonCache.putJson(this, "inbox_messages", it) }
                inboxAllItems.clear()
                inboxAllItems.addAll(res.items)
                applyInboxFilter()
                FolderPrefs.setInboxUnreadCount(this, res.unreadCount)
                applyInboxBadge(res.unreadCount)
            }
        }
    }

    private fun openInboxMessage(msg: ApiInboxMessage) {
        val body = buildString {
            if (!msg.body.isNullOrBlank()) append(msg.body)
            val ent = msg.payload
            if (ent != null) {
                val kennz = ent.optString("license_plate", "").ifBlank { ent.optString("kennzeichen", "") }
                val vehicleName = ent.optString("vehicle_name", "").ifBlank { ent.optString("name", "") }
                val dueRaw = ent.optString("due_date", "").ifBlank { ent.optString("date", "") }
                val kind = ent.optString("notice_kind", "").ifBlank { ent.optString("kind", "") }
                if (kennz.isNotBlank() || vehicleName.isNotBlank()) {
                    if (isNotEmpty()) append("\n\n")
                    append(listOf(vehicleName, kennz).filter { it.isNotBlank() }.joinToString(" · "))
                }
                if (dueRaw.isNotBlank() || kind.isNotBlank()) {
                    if (isNotEmpty()) append("\n")
                    val dueFmt = dueRaw.take(10).let { formatDeDateFull(it).let { f -> if (f == "—") null else f } }
                    append(listOf(kind, dueFmt ?: dueRaw).filter { it.isNotBlank() }.joinToString(": "))
                }
            }
        }
        val builder = AlertDialog.Builder(this)
            .setTitle(msg.title)
            .setMessage(body.ifBlank { msg.title })
        if (!msg.isRead) {
            builder.setNeutralButton(R.string.inbox_mark_read) { _, _ ->
                markInboxRead(msg.id, read = true)
            }
        } else {
            builder.setNeutralButton(R.string.inbox_mark_unread) { _, _ ->
                markInboxRead(msg.id, read = false)
            }
        }
        if (msg.msgType == "km_request" && !msg.isAnswered) {
            builder.setPositiveButton(R.string.inbox_answer_km) { _, _ -> showKmAnswerDialog(msg) }
        } else {
            val vid = msg.payload?.optInt("vehicle_id", 0) ?: 0
            if (vid > 0) {
                builder.setPositiveButton(R.string.inbox_open_vehicle_web) { _, _ ->
                    openVehicleInWeb(vid)
                }
            }
        }
        builder
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        if (!msg.isRead) {
            markInboxRead(msg.id, read = true, silent = true)
        }
    }

    private fun openVehicleInWeb(vehicleId: Int) {
        if (FolderPrefs.getApiToken(this).isNotBlank()) {
            enterJnwtArea(7)
            ioExecutor.execute {
                Thread.sleep(400)
                runOnUiThread { openVehicleInWebOnUi(vehicleId) }
            }
            return
        }
        val base = NetDateApiClient.normalizeBaseUrl(FolderPrefs.getApiBaseUrl(this))
        if (base.isBlank() || vehicleId < 1) return
        val url = base + "/index.php?page=wochenplanung&vehicle=" + vehicleId
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            toast(url)
        }
    }

}
