/*
 * Shows the user's inventory list and equipment icons, and sends inventory labels either to a
 * paired Bluetooth label printer or to a system print fallback. refreshInventarPanel reads the API
 * base URL and token from FolderPrefs and fetches categories and items on ioExecutor. On the UI
 * thread it then replaces inventarAllItems, rebuilds the filter chips and reapplies the search and
 * filter. For printing, showBrotherPrinterPickDialog lists bonded printers, printOnBrotherPrinter
 * stores the chosen one as default and prints asynchronously, and a failure offers another printer
 * or system printing. bindTechnikIcon shows either a remote icon or a local drawable chosen from
 * category and name keywords.
 */
package de.valrenia.montageablage

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.chip.Chip
import java.util.Locale
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {
    /**
     * A single-thread executor runs submitted loads one after another in submission order, so two
     * refreshes never fetch at the same time.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    /**
     * Complete result of the last load. It is cleared on every refresh, even when the fetch fails.
     */
    private var inventarAllItems: MutableList<NetDateApiClient.ApiEquipment> = mutableListOf()
    /**
     * Subset of inventarAllItems matching inventarSearchQuery, recomputed after each load while
     * the query is non-blank.
     */
    private var inventarSearchItems: MutableList<NetDateApiClient.ApiEquipment> = mutableListOf()
    private var inventarSearchQuery: String = ""
    /**
     * Replaced only when the category fetch succeeds, so a failed fetch keeps the previous
     * categories.
     */
    private var inventarCategories: List<NetDateApiClient.InventoryCategory> = emptyList()
    /**
     * List the adapter displays. It is cleared when no login is configured.
     */
    private var inventarItems: MutableList<NetDateApiClient.ApiEquipment> = mutableListOf()
    private var inventarAdapter: BaseAdapter? = null
    private lateinit var txtInventarEmpty: TextView
    private lateinit var swipeInventar: SwipeRefreshLayout
    /**
     * Values 0 to 4 correspond to the chips all, splice, measure, blow and other, as set by
     * setTechnikFilter.
     */
    private var technikFilterMode: Int = 0
    private lateinit var chipTechnikAll: Chip
    private lateinit var chipTechnikSplice: Chip
    private lateinit var chipTechnikMeasure: Chip
    private lateinit var chipTechnikBlow: Chip
    private lateinit var chipTechnikOther: Chip

    private fun printOnBrotherPrinter(
        printer: BrotherBluetoothPrintService.BondedPrinter,
        inventoryNumber: String,
        name: String,
    ) {
        // The printer is saved as default before printing, so it gets the star in the pick dialog
        // even if this print fails.
        FolderPrefs.setBrotherPrinter(this, printer.address, printer.name)
        toast(getString(R.string.brother_bt_printing_saved, printer.name))
        BrotherBluetoothPrintService.printInventoryLabelAsync(
            this,
            printer,
            inventoryNumber,
            FolderPrefs.brotherBandWidthMm(this),
        ) { result ->
            runOnUiThread {
                when (result) {
                    is BrotherBluetoothPrintService.PrintResult.Success -> {
                        // Called only after a successful print.
                        updateInventarBandButton()
                        toast(getString(R.string.brother_bt_print_ok))
                    }
                    is BrotherBluetoothPrintService.PrintResult.Failure -> {
                        // A failure offers three ways on: reopen the picker for the same label,
                        // print through BrotherLabelPrinter, which reports success as a boolean,
                        // or close.
                        AlertDialog.Builder(this)
                            .setMessage(result.message)
                            .setPositiveButton(R.string.brother_bt_other_printer) { _, _ ->
                                showBrotherPrinterPickDialog(inventoryNumber, name)
                            }
                            .setNeutralButton(R.string.brother_bt_system_print) { _, _ ->
                                val sysOk = BrotherLabelPrinter.printInventoryLabel(this, inventoryNumber, name)
                                toast(
                                    if (sysOk) getString(R.string.inventar_print_started)
                                    else getString(R.string.inventar_print_fail)
                                )
                            }
                            .setNegativeButton(R.string.technik_close, null)
                            .show()
                    }
                }
            }
        }
    }

    /** Druckerauswahl mit gepaarten Brother-Druckern (Bluetooth vom Handy). */
    private fun showBrotherPrinterPickDialog(inventoryNumber: String, name: String) {
        val printers = BrotherBluetoothPrintService.listBondedBrotherPrinters(this)
        val savedMac = FolderPrefs.brotherPrinterMac(this)
        // Labels follow the order of printers, with the system print entry appended last. The list
        // index therefore maps directly into printers. Example: two printers give three labels,
        // and which == 2 selects system print.
        val labels = buildList {
            printers.forEach { p ->
                val defaultMark = if (p.address.equals(savedMac, ignoreCase = true)) " ★" else ""
                add("${p.name}$defaultMark")
            }
            add(getString(R.string.brother_bt_system_print))
        }
        // With no bonded printers the dialog is skipped and the system print path runs directly.
        if (printers.isEmpty()) {
            toast(getString(R.string.brother_bt_none_paired))
            val sysOk = BrotherLabelPrinter.printInventoryLabel(this, inventoryNumber, name)
            toast(
                if (sysOk) getString(R.string.inventar_print_started)
                else getString(R.string.inventar_print_fail)
            )
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.brother_bt_pick_title)
            .setItems(labels.toTypedArray()) { _, which ->
                when {
                    // lastIndex equals printers.size, so this branch never overlaps
                    // printers.indices.
                    which == labels.lastIndex -> {
                        val sysOk = BrotherLabelPrinter.printInventoryLabel(this, inventoryNumber, name)
                        toast(
                            if (sysOk) getString(R.string.inventar_print_started)
                            else getString(R.string.inventar_print_fail)
                        )
                    }
                    which in printers.indices -> printOnBrotherPrinter(printers[which], inventoryNumber, name)
                }
            }
            .setNegativeButton(R.string.technik_close, null)
            .show()
    }

    /**
     * force only decides whether a failed item load is reported with a toast.
     */
    private fun refreshInventarPanel(force: Boolean = false) {
        // Returns quietly if the views are not yet bound.
        if (!::swipeInventar.isInitialized) return
        val base = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        // Without a base URL or token nothing is fetched; the shown list is emptied and a login
        // hint appears instead.
        if (base.isBlank() || token.isBlank()) {
            inventarItems.clear()
            inventarAdapter?.notifyDataSetChanged()
            txtInventarEmpty.visibility = View.VISIBLE
            txtInventarEmpty.setText(R.string.technik_need_login)
            swipeInventar.isRefreshing = false
            return
        }
        // Read on the UI thread before the background task. It selects the custody list instead of
        // the user's own items.
        val canManage = FolderPrefs.inventoryCanManage(this)
        swipeInventar.isRefreshing = true
        // Both requests run one after the other on the executor thread, and nothing is applied
        // until both have returned.
        ioExecutor.execute {
            val catResult = NetDateApiClient.fetchInventoryCategories(
                base,
                token,
                DeviceInstall.userAgent(this),
            )
            val itemsResult = if (canManage) {
                NetDateApiClient.fetchInventoryCustody(
                    base,
                    token,
                    DeviceInstall.userAgent(this),
                )
            } else {
                NetDateApiClient.fetchInventoryMine(
                    base,
                    token,
                    DeviceInstall.userAgent(this),
                )
            }
            // All list mutations happen here on the UI thread, after both results are available.
            runOnUiThread {
                if (catResult.success) inventarCategories = catResult.items
                // Cleared before the success check, so a failed item load leaves an empty list.
                inventarAllItems.clear()
                if (itemsResult.success) {
                    inventarAllItems.addAll(itemsResult.items)
                }
                rebuildInventarFilterChips()
                // With an active query, the search subset is rebuilt from the fresh items before
                // the filter is applied.
                if (inventarSearchQuery.isNotBlank()) {
                    inventarSearchItems.clear()
                    inventarSearchItems.addAll(filterInventarByQuery(inventarAllItems, inventarSearchQuery))
                    applyInventarFilter()
                    swipeInventar.isRefreshing = false
                } else {
                    applyInventarFilter()
                    swipeInventar.isRefreshing = false
                }
                // The error is shown only on a forced refresh and only when the result carries an
                // error text.
                if (!itemsResult.success && itemsResult.error != null && force) {
                    toast(itemsResult.error ?: getString(R.string.technik_load_fail))
                }
            }
        }
    }

    /**
     * Checks exactly one chip for modes 0 to 4; any other value leaves all chips unchecked.
     */
    private fun setTechnikFilter(mode: Int) {
        technikFilterMode = mode
        chipTechnikAll.isChecked = mode == 0
        chipTechnikSplice.isChecked = mode == 1
        chipTechnikMeasure.isChecked = mode == 2
        chipTechnikBlow.isChecked = mode == 3
        chipTechnikOther.isChecked = mode == 4
        applyTechnikFilter()
    }

    /**
     * Matching is on exact lowercase strings, and every unknown category gets the generic label.
     */
    private fun technikCategoryLabel(cat: String): String = when (cat) {
        "splice" -> getString(R.string.technik_cat_splice)
        "measure" -> getString(R.string.technik_cat_measure)
        "blow" -> getString(R.string.technik_cat_blow)
        else -> getString(R.string.technik_cat_technik)
    }

    private fun technikCategoryColor(cat: String): Int = when (cat) {
        "splice" -> ContextCompat.getColor(this, R.color.nd_accent)
        "measure" -> ContextCompat.getColor(this, R.color.nd_ok)
        "blow" -> ContextCompat.getColor(this, R.color.nd_warn)
        else -> ContextCompat.getColor(this, R.color.nd_muted)
    }

    /**
     * The category takes precedence over the name. Name keywords are tested in the order laptop,
     * radio, toolbox. Example: "Werkzeugkoffer Laptop" gets the laptop icon. "Tool-Set" matches
     * the word-bounded tool, but "Toolbox" does not and falls through to the other icon.
     */
    private fun technikIconRes(category: String, name: String): Int {
        val n = name.lowercase(Locale.ROOT)
        return when {
            category == "splice" -> R.drawable.ic_technik_splice
            category == "measure" -> R.drawable.ic_technik_measure
            category == "blow" -> R.drawable.ic_technik_blow
            Regex("laptop|surface|notebook|tablet|ipad|\\bpc\\b|rechner").containsMatchIn(n) ->
                R.drawable.ic_technik_laptop
            Regex("funk|walkie|radio|sprech").containsMatchIn(n) -> R.drawable.ic_technik_radio
            Regex("werkzeug|koffer|\\btool\\b|kiste").containsMatchIn(n) -> R.drawable.ic_technik_toolbox
            else -> R.drawable.ic_technik_other
        }
    }

    /**
     * Only the three category drawables count as illustrated; they get small padding and a white
     * background instead of the category color.
     */
    private fun technikIconIsIllustrated(resId: Int): Boolean = resId == R.drawable.ic_technik_splice ||
        resId == R.drawable.ic_technik_measure ||
        resId == R.drawable.ic_technik_blow

    private fun bindTechnikIcon(iv: ImageView, category: String, name: String, iconUrl: String? = null) {
        // 10 dp and 4 dp are converted to pixels; at density 3 this gives 30 and 12 px.
        val pad = (10f * resources.displayMetrics.density).toInt()
        val padSmall = (4f * resources.displayMetrics.density).toInt()
        val absUrl = NetDateApiClient.absoluteMediaUrl(FolderPrefs.getApiBaseUrl(this), iconUrl)
        // A non-blank absolute URL takes the remote path, and the local icon logic below is
        // skipped.
        if (!absUrl.isNullOrBlank()) {
            // The tag holds the URL being loaded; the local path resets it to null.
            iv.tag = absUrl
            iv.setPadding(padSmall, padSmall, padSmall, padSmall)
            // The existing GradientDrawable is reused after mutate so the color change does not
            // reach other views sharing it. Otherwise a rectangle with a 12 dp corner radius is
            // created and set.
            val bg = iv.background?.mutate() as? GradientDrawable ?: GradientDrawable().also {
                it.shape = GradientDrawable.RECTANGLE
                it.cornerRadius = 12f * resources.displayMetrics.density
                iv.background = it
            }
            bg.setColor(ContextCompat.getColor(this, android.R.color.white))
            // The generic icon is shown as a placeholder while the remote icon is loading.
            iv.setImageResource(R.drawable.ic_technik_other)
            // Remote icon is loaded off the UI thread
            Thread {
                loadTechnikIcon(absUrl, iv, category, name, padSmall, pad)
            }.start()
            return
        }
        // Illustrated drawables get small padding; the plain category icons get the larger
        // padding.
        val resId = technikIconRes(category, name)
        val illustrated = technikIconIsIllustrated(resId)
        iv.tag = null
        iv.setImageResource(resId)
        iv.setPadding(
            if (illustrated) padSmall else pad,
            if (illustrated) padSmall else pad,
            if (illustrated) padSmall else pad,
            if (illustrated) padSmall else pad,
        )
        val bg = iv.background?.mutate() as? GradientDrawable ?: GradientDrawable().also {
            it.shape = GradientDrawable.RECTANGLE
            it.cornerRadius = 12f * resources.displayMetrics.density
            iv.background = it
        }
        // The background is white for illustrated icons and the category color for all others.
        bg.setColor(
            if (illustrated) ContextCompat.getColor(this, android.R.color.white)
            else technikCategoryColor(category),
        )
    }

}
