/*
 * Shows the signed-in user's equipment as a filterable list. refreshTechnik first calls
 * hydrateTechnikFromCache and, when a fetch is needed, loads the list on a single background
 * thread, then stores it in technikAllItems on the UI thread. applyTechnikFilter copies the
 * entries that match the current mode into technikItems, which backs the adapter. bindTechnikCard
 * fills one row from an ApiEquipment item. loadTechnikIcon downloads a row icon off the UI thread
 * and applies the result only if the ImageView's tag still equals that URL, so late downloads
 * never overwrite a row that has been rebound.
 */
package de.valrenia.montageablage

import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    /**
     * Nullable and used as a guard: refreshTechnik does nothing while it is null, so refreshes
     * before the list view exists are ignored.
     */
    private var listTechnik: ListView? = null
    private lateinit var swipeTechnik: SwipeRefreshLayout
    private lateinit var txtTechnikEmpty: TextView
    /**
     * A single worker thread, so queued fetches run one after another and never overlap.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Holds the full, unfiltered result; technikItems below is the filtered copy the adapter
     * shows, and only applyTechnikFilter rebuilds it.
     */
    private val technikAllItems = mutableListOf<NetDateApiClient.ApiEquipment>()
    private val technikItems = mutableListOf<NetDateApiClient.ApiEquipment>()
    private var technikAdapter: BaseAdapter? = null
    /**
     * Any value outside 1 to 4 falls into the else branch of applyTechnikFilter and shows
     * everything.
     */
    private var technikFilterMode: Int = 0 // 0 = alles, 1 = Spleiß, 2 = Mess, 3 = Blasen, 4 = Technik/Sonstiges
    /**
     * Set after the first successful fetch; later non-forced refreshes reuse the current data
     * instead of hitting the network.
     */
    private var sessionTechnikFetched = false

    /**
     * Rebuilds technikItems from technikAllItems for the current mode, for example mode 4 keeps
     * items whose category is "technik" or "other", then updates the adapter and the empty-state
     * view.
     */
    private fun applyTechnikFilter() {
        technikItems.clear()
        val filtered = technikAllItems.filter { e ->
            when (technikFilterMode) {
                1 -> e.category == "splice"
                2 -> e.category == "measure"
                3 -> e.category == "blow"
                4 -> e.category == "technik" || e.category == "other"
                else -> true
            }
        }
        technikItems.addAll(filtered)
        technikAdapter?.notifyDataSetChanged()
        val empty = technikItems.isEmpty()
        txtTechnikEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        // The text is replaced only when items exist but the filter hides them all; when the full
        // list is empty, callers set their own message (login, error) after this call.
        if (empty && !technikAllItems.isEmpty()) {
            txtTechnikEmpty.text = getString(R.string.technik_empty)
        }
    }

    private fun bindTechnikCard(
        row: View,
        item: NetDateApiClient.ApiEquipment,
        showCustody: Boolean = false
    ) {
        val icon = row.findViewById<ImageView>(R.id.imgTechnikIcon)
        val name = row.findViewById<TextView>(R.id.txtTechnikName)
        val category = row.findViewById<TextView>(R.id.txtTechnikCategory)
        val inventory = row.findViewById<TextView>(R.id.txtTechnikInventory)
        val serial = row.findViewById<TextView>(R.id.txtTechnikSerial)
        val meta = row.findViewById<TextView>(R.id.txtTechnikMeta)

        bindTechnikIcon(icon, item.category, item.name, item.iconUrl)
        name.text = item.name.ifBlank { getString(R.string.nav_technik) }
        // Prefers the server's category name after trimming; if it is null or blank, a label is
        // derived from the category key.
        category.text = item.inventoryCategoryName?.trim().orEmpty().ifEmpty {
            technikCategoryLabel(item.category)
        }

        // mutate() lets the color change affect only this row, not other views sharing the same
        // drawable state. Without a GradientDrawable background, a new pill is built; the 999
        // radius rounds the ends fully at any usual row height.
        val pill = category.background?.mutate() as? GradientDrawable
        if (pill != null) {
            pill.setColor(technikCategoryColor(item.category))
        } else {
            val gd = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 999f
                setColor(technikCategoryColor(item.category))
            }
            category.background = gd
        }

        val inv = item.inventoryNumber
        if (!inv.isNullOrBlank()) {
            inventory.visibility = View.VISIBLE
            inventory.text = getString(R.string.technik_inventory_value, item.inventoryNumber)
        } else {
            inventory.visibility = View.GONE
        }

        val sn = item.serialNumber
        if (!sn.isNullOrBlank()) {
            serial.visibility = View.VISIBLE
            serial.text = getString(R.string.technik_serial, item.serialNumber)
        } else {
            serial.visibility = View.GONE
        }

        val lines = mutableListOf<String>()
        // With custody shown, a non-empty assignment summary replaces the custody and standard
        // lines. Otherwise a custody line (an "unknown" text when blank) is added, plus a standard
        // line if present.
        if (showCustody) {
            val summary = item.assignmentSummary?.trim().orEmpty()
            if (summary.isNotEmpty()) {
                lines.add(summary)
            } else {
                val custody = item.custodyLabel?.trim().orEmpty()
                val custodyLine = if (custody.isNotEmpty()) {
                    getString(R.string.inventar_custody, custody)
                } else {
                    getString(R.string.inventar_custody_unknown)
                }
                lines.add(custodyLine)
                val standard = item.standardLabel?.trim().orEmpty()
                if (standard.isNotEmpty()) {
                    lines.add(getString(R.string.inventar_standard, standard))
                }
            }
        }
        item.lastServiceDate?.let {
            lines.add(getString(R.string.technik_service, formatDeDateFull(it)))
        }
        if (item.accessories.isNotEmpty()) {
            val names = item.accessories.joinToString(", ") { it.name }
            lines.add(getString(R.string.technik_accessories, names))
        }
        // Service date, accessories and custody lines are joined one per line; when none apply,
        // the meta view is hidden entirely.
        if (lines.isEmpty()) {
            meta.visibility = View.GONE
        } else {
            meta.visibility = View.VISIBLE
            meta.text = lines.joinToString("\n")
        }
    }

    private fun refreshTechnik(force: Boolean = false) {
        if (listTechnik == null) return
        val token = FolderPrefs.getApiToken(this)
        val baseUrl = FolderPrefs.getApiBaseUrl(this)
        // Without a token or base URL the list is cleared and the login hint is shown; the hint is
        // set after applyTechnikFilter so it is not overwritten.
        if (token.isBlank() || baseUrl.isBlank()) {
            technikAllItems.clear()
            applyTechnikFilter()
            txtTechnikEmpty.text = getString(R.string.technik_need_login)
            swipeTechnik.isRefreshing = false
            return
        }
        hydrateTechnikFromCache()
        // A non-forced refresh after a successful fetch this session stops after the cache step
        // and only re-filters.
        if (!force && sessionTechnikFetched) {
            swipeTechnik.isRefreshing = false
            applyTechnikFilter()
            return
        }
        // Only a non-forced refresh turns the spinner on; with force, the current spinner state is
        // left as is.
        if (!force && !swipeTechnik.isRefreshing) {
            swipeTechnik.isRefreshing = true
        }
        ioExecutor.execute {
            val result = NetDateApiClient.fetchMyEquipment(
                baseUrl,
                token,
                DeviceInstall.userAgent(this)
            )
            // All list and view changes happen back on the UI thread; the background task only
            // performs the fetch.
            runOnUiThread {
                swipeTechnik.isRefreshing = false
                if (result.success) {
                    sessionTechnikFetched = true
                    // The raw response is stored under the "technik_mine" cache key, next to the
                    // parsed items.
                    result.raw?.let { js ->
                        AppJsonCache.putJson(this, "technik_mine", js)
                    }
                    technikAllItems.clear()
                    technikAllItems.addAll(result.items)
                    applyTechnikFilter()
                    if (technikAllItems.isEmpty()) {
                        txtTechnikEmpty.text = getString(R.string.technik_empty)
                    }
                } else if (technikAllItems.isEmpty()) {
                    applyTechnikFilter()
                    txtTechnikEmpty.text = if (result.notFound) {
                        getString(R.string.technik_empty)
                    } else {
                        result.error ?: getString(R.string.technik_load_fail)
                    }
                } else {
                    applyTechnikFilter()
                }
            }
        }
    }

    // Downloads the equipment icon; on failure the bundled category icon is shown,
    // provided the view still belongs to this URL.
    private fun loadTechnikIcon(
        url: String,
        view: ImageView,
        category: String,
        itemName: String,
        paddingIllustratedPx: Int,
        paddingPx: Int
    ) {
        // Performs blocking network I/O, so it must run off the main thread, which Android rejects
        // for network calls.
        try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 8000
            c.readTimeout = 8000
            c.instanceFollowRedirects = true
            c.inputStream.use { ins ->
                val bmp = BitmapFactory.decodeStream(ins)
                runOnUiThread {
                    // A rebound row has a different tag, so its result is dropped; an undecodable
                    // stream gives a null bitmap and leaves the current image unchanged.
                    if (view.tag == url && bmp != null) {
                        view.setImageBitmap(bmp)
                    }
                }
            }
            c.disconnect()
        } catch (e: Exception) {
            // Any exception, including a connect or read timeout after 8000 ms, falls back to the
            // bundled icon, again only while the tag still matches.
            runOnUiThread {
                if (view.tag == url) {
                    val fb = technikIconRes(category, itemName)
                    view.setImageResource(fb)
                    // Illustrated fallback icons get the larger padding and a white background;
                    // the others get the normal padding and the category color.
                    view.setPadding(
                        if (technikIconIsIllustrated(fb)) paddingIllustratedPx else paddingPx,
                        if (technikIconIsIllustrated(fb)) paddingIllustratedPx else paddingPx,
                        if (technikIconIsIllustrated(fb)) paddingIllustratedPx else paddingPx,
                        if (technikIconIsIllustrated(fb)) paddingIllustratedPx else paddingPx
                    )
                    val bg = view.background?.mutate() as? GradientDrawable
                    bg?.setColor(
                        if (technikIconIsIllustrated(fb)) {
                            ContextCompat.getColor(this, android.R.color.white)
                        } else {
                            technikCategoryColor(category)
                        }
                    )
                }
            }
        }
    }

}
