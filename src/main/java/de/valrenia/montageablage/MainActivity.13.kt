/*
 * Runs an inventory screen: a list of equipment items narrowed either by a category chip or by a
 * text search, plus label-printer controls for tape width and for printing inventory labels over
 * Bluetooth. Search and filter results are staged in separate lists and then copied into
 * inventoryItems by applyInventarFilter, the one place that updates the adapter, the list title
 * and the empty-state text. Network and printer calls run on one background executor and post
 * their results back with runOnUiThread. Actions that need Bluetooth permissions are stored in
 * pending fields, and the permission callback replays them once every permission is granted.
 */
package de.valrenia.montageablage

import android.view.View
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    /**
     * A single thread runs background jobs one at a time in submission order, so a printer status
     * read waits behind a running search.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()

    private lateinit var btnInventarBand: MaterialButton
    private lateinit var chipGroupInventarFilter: ChipGroup
    private lateinit var scrollInventarFilter: View
    private lateinit var swipeInventar: SwipeRefreshLayout
    private lateinit var txtInventarEmpty: TextView
    private lateinit var txtInventarListTitle: TextView

    /**
     * Rows currently shown; applyInventarFilter clears and refills this list in place rather than
     * replacing it.
     */
    private var inventoryItems: MutableList<NetDateApiClient.ApiEquipment> = mutableListOf()
    /**
     * Full unfiltered set that category filtering and local search read from.
     */
    private var inventoryAllItems: MutableList<NetDateApiClient.ApiEquipment> = mutableListOf()
    /**
     * Hits of the current search; they are shown only while inventorySearchQuery is not blank.
     */
    private var inventorySearchItems: MutableList<NetDateApiClient.ApiEquipment> = mutableListOf()
    private var inventoryCategories: List<NetDateApiClient.InventoryCategory> = emptyList()
    /**
     * 0 shows everything, -1 shows items without a category, and any other value must equal
     * inventoryCategoryId.
     */
    private var inventoryFilterCatId: Int = 0 // 0 = Alle
    private var inventorySearchQuery: String = ""
    /**
     * Raised for every server search; a response is applied only if its number still equals this
     * value, so a slow older request cannot overwrite newer results.
     */
    private var inventorySearchSeq: Int = 0
    private var inventoryAdapter: BaseAdapter? = null

    // Actions deferred until the Bluetooth permissions have been granted
    private var pendingBrotherBandRead: Boolean = false
    /**
     * Trimmed inventory number and item name of a label print that is waiting for permissions.
     */
    private var pendingInventoryPrint: Pair<String, String>? = null

    /**
     * Picks the source of search hits. An empty query only reapplies the category filter. Users
     * without manage rights, or any user once the full list is loaded, get a local filter over
     * inventoryAllItems. Only a manager with nothing loaded asks the server.
     */
    private fun runInventarLiveSearch(force: Boolean = false) {
        val query = inventorySearchQuery
        if (query.isEmpty()) {
            applyInventarFilter()
            return
        }
        // Non-managers only ever search what is already loaded, never the server.
        if (!FolderPrefs.inventoryCanManage(this)) {
            inventorySearchItems.clear()
            inventorySearchItems.addAll(filterInventarByQuery(inventoryAllItems, query))
            applyInventarFilter()
            if (::swipeInventar.isInitialized) swipeInventar.isRefreshing = false
            return
        }
        if (inventoryAllItems.isNotEmpty()) {
            inventorySearchItems.clear()
            inventorySearchItems.addAll(filterInventarByQuery(inventoryAllItems, query))
            applyInventarFilter()
            if (::swipeInventar.isInitialized) swipeInventar.isRefreshing = false
            return
        }
        val base = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        // A server search needs both base URL and token; without them the user is asked to log in
        // and the list stays unchanged.
        if (base.isBlank() || token.isBlank()) {
            toast(getString(R.string.appt_need_login))
            return
        }
        // Example: searches 5 and 6 start; if 5 answers after 6, 5 no longer equals 6 and that
        // response is dropped.
        val seq = ++inventorySearchSeq
        if (force || !swipeInventar.isRefreshing) {
            swipeInventar.isRefreshing = true
        }
        ioExecutor.execute {
            val res = NetDateApiClient.inventorySearch(
                base,
                token,
                query,
                DeviceInstall.userAgent(this),
            )
            runOnUiThread {
                // A newer search has started in the meantime
                if (seq != inventorySearchSeq) return@runOnUiThread
                swipeInventar.isRefreshing = false
                // Cleared before success is checked, so a failed search shows an empty list with
                // the error toast instead of stale hits.
                inventorySearchItems.clear()
                if (res.success) {
                    inventorySearchItems.addAll(res.items)
                } else if (!res.error.isNullOrBlank()) {
                    toast(res.error)
                }
                applyInventarFilter()
            }
        }
    }

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started. Every requested permission must be granted. A pending print
     * is checked before a pending tape read, and each pending value is cleared before it is
     * replayed so it runs once. On denial both pending actions are dropped.
     */
    private val brotherBluetoothPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val granted = result.values.all { it }
            if (granted && pendingInventoryPrint != null) {
                val (invNr, itemName) = pendingInventoryPrint!!
                pendingInventoryPrint = null
                printInventoryLabelSmart(invNr, itemName)
            } else if (granted && pendingBrotherBandRead) {
                pendingBrotherBandRead = false
                // The paired-printer list is fetched again now that the permissions allow it.
                readBrotherBandWidthFromPrinter(BrotherBluetoothPrintService.listBondedBrotherPrinters(this))
            } else if (!granted && (pendingInventoryPrint != null || pendingBrotherBandRead)) {
                pendingInventoryPrint = null
                pendingBrotherBandRead = false
                toast(getString(R.string.brother_bt_permission_required))
            }
        }

    /**
     * Rebuilds every chip from scratch: "All" (0), one chip per category, then "none" (-1). The
     * checked state comes from inventoryFilterCatId, not from the ChipGroup.
     */
    private fun rebuildInventarFilterChips() {
        if (!::chipGroupInventarFilter.isInitialized) return
        chipGroupInventarFilter.removeAllViews()
        addInventarFilterChip(0, getString(R.string.technik_filter_all), inventoryFilterCatId == 0)
        for (c in inventoryCategories) {
            addInventarFilterChip(c.id, c.name, inventoryFilterCatId == c.id)
        }
        addInventarFilterChip(-1, getString(R.string.inventar_cat_none), inventoryFilterCatId == -1)
    }

    private fun addInventarFilterChip(catId: Int, label: String, selected: Boolean) {
        val chip = Chip(this)
        chip.text = label
        chip.isCheckable = true
        chip.isChecked = selected
        chip.tag = catId
        // Sets the filter, refilters, then rebuilds so that only the chosen chip shows as checked.
        chip.setOnClickListener {
            inventoryFilterCatId = catId
            applyInventarFilter()
            rebuildInventarFilterChips()
        }
        chipGroupInventarFilter.addView(chip)
    }

    private fun applyInventarFilter() {
        val search = inventorySearchQuery.isNotBlank()
        val canManage = FolderPrefs.inventoryCanManage(this)
        if (::scrollInventarFilter.isInitialized) {
            // Category chips are hidden during a search because the category filter is ignored
            // then.
            scrollInventarFilter.visibility = if (search) View.GONE else View.VISIBLE
        }
        if (::txtInventarListTitle.isInitialized) {
            txtInventarListTitle.setText(
                when {
                    search -> R.string.inventar_search_results
                    canManage -> R.string.inventar_all_items
                    else -> R.string.inventar_my_items
                },
            )
        }
        inventoryItems.clear()
        if (search) {
            inventoryItems.addAll(inventorySearchItems)
        } else {
            // Example: filter 7 keeps items whose inventoryCategoryId is 7, while filter -1 keeps
            // those where it is null.
            val filtered = inventoryAllItems.filter { eq ->
                when (inventoryFilterCatId) {
                    0 -> true
                    -1 -> eq.inventoryCategoryId == null
                    else -> eq.inventoryCategoryId == inventoryFilterCatId
                }
            }
            inventoryItems.addAll(filtered)
        }
        // Notified only after inventoryItems has been refilled; a null adapter just skips this.
        inventoryAdapter?.notifyDataSetChanged()
        val empty = inventoryItems.isEmpty()
        txtInventarEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        if (empty) {
            txtInventarEmpty.setText(
                when {
                    search -> R.string.inventar_search_empty
                    canManage -> R.string.inventar_empty_all
                    else -> R.string.inventar_empty_mine
                },
            )
        }
    }

    private fun updateInventarBandButton() {
        if (!::btnInventarBand.isInitialized) return
        // The stored width in mm is mapped to a BandWidth to get its label.
        val band = BrotherLabelPrinter.BandWidth.fromMm(FolderPrefs.brotherBandWidthMm(this))
        btnInventarBand.text = getString(R.string.inventar_band_set, band.label)
    }

    /**
     * Without permissions it stores the request and asks; the callback then reads the width from a
     * printer directly instead of reopening this dialog.
     */
    private fun openBrotherBandWidthDialog() {
        val missing = BrotherBluetoothPrintService.missingBluetoothPermissions(this)
        if (missing.isNotEmpty()) {
            pendingBrotherBandRead = true
            brotherBluetoothPermissionLauncher.launch(missing)
            return
        }
        val bands = BrotherLabelPrinter.BandWidth.entries
        val labels = bands.map { it.label }.toMutableList()
        val printers = BrotherBluetoothPrintService.listBondedBrotherPrinters(this)
        // A "read from printer" entry is added after the widths only when paired printers exist.
        // With four widths its index is 4; otherwise -1, which no choice can match.
        val readIndex = if (printers.isNotEmpty()) {
            labels.add(getString(R.string.brother_bt_read_band))
            labels.lastIndex
        } else {
            -1
        }
        // coerceAtLeast(0) preselects the first width when indexOf finds no match and returns -1.
        val current = bands.indexOf(BrotherLabelPrinter.BandWidth.fromMm(FolderPrefs.brotherBandWidthMm(this)))
            .coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle(R.string.inventar_band_width_title)
            .setSingleChoiceItems(labels.toTypedArray(), current) { dlg, which ->
                when {
                    which == readIndex -> {
                        dlg.dismiss()
                        readBrotherBandWidthFromPrinter(printers)
                    }
                    which in bands.indices -> {
                        FolderPrefs.setBrotherBandWidthMm(this, bands[which].mm)
                        updateInventarBandButton()
                        dlg.dismiss()
                    }
                    else -> dlg.dismiss()
                }
            }
            .setNegativeButton(R.string.technik_close, null)
            .show()
    }

    /**
     * With exactly one printer it is read at once. With several, a picker is shown and the chosen
     * printer is read from its click handler, so the method returns early.
     */
    private fun readBrotherBandWidthFromPrinter(printers: List<BrotherBluetoothPrintService.BondedPrinter>) {
        if (printers.isEmpty()) {
            toast(getString(R.string.brother_bt_none_paired))
            return
        }
        val saved = FolderPrefs.brotherPrinterMac(this)
        // The saved address is compared ignoring case; with no match the first paired printer is
        // used.
        val defaultPrinter = printers.find { it.address.equals(saved, ignoreCase = true) }
            ?: printers.first()
        val targets = if (printers.size == 1) {
            listOf(defaultPrinter)
        } else {
            val names = printers.map { it.name }.toTypedArray()
            AlertDialog.Builder(this)
                .setTitle(R.string.brother_bt_read_band)
                .setItems(names) { _, which ->
                    if (which in printers.indices) fetchBandFromPrinter(printers[which])
                }
                .setNegativeButton(R.string.technik_close, null)
                .show()
            return
        }
        fetchBandFromPrinter(targets[0])
    }

    private fun fetchBandFromPrinter(printer: BrotherBluetoothPrintService.BondedPrinter) {
        toast(getString(R.string.brother_bt_printing, printer.name))
        ioExecutor.execute {
            // The status query runs on the background executor; its result is handled back on the
            // UI thread.
            val status = BrotherBluetoothPrintService.fetchStatus(this, printer)
            runOnUiThread {
                when {
                    status.errorMessage != null -> toast(status.errorMessage)
                    // Only 12, 18, 24 or 36 mm is accepted. A null width fails this check, so the
                    // !! below only sees a listed value. The printer is saved too, so later prints
                    // go to it.
                    status.bandMm in setOf(12, 18, 24, 36) -> {
                        FolderPrefs.setBrotherBandWidthMm(this, status.bandMm!!)
                        FolderPrefs.setBrotherPrinter(this, printer.address, printer.name)
                        updateInventarBandButton()
                        toast(
                            getString(
                                R.string.brother_bt_band_read_ok,
                                "${status.bandMm} mm",
                            ),
                        )
                    }
                    else -> toast(getString(R.string.brother_bt_status_fail, "keine Bandbreite"))
                }
            }
        }
    }

    /**
     * Prints a label for the trimmed inventory number, and a blank number fails at once. With
     * permissions missing, the request is stored and the callback calls this again. A printer pick
     * dialog opens when forcePick is set or when no paired printer matches the saved address.
     */
    private fun printInventoryLabelSmart(inventoryNumber: String, assetName: String = "", forcePick: Boolean = false) {
        val nr = inventoryNumber.trim()
        if (nr.isEmpty()) {
            toast(getString(R.string.inventar_print_fail))
            return
        }
        val missing = BrotherBluetoothPrintService.missingBluetoothPermissions(this)
        if (missing.isNotEmpty()) {
            // The number stored here is already trimmed, so the replayed call trims it again with
            // no change.
            pendingInventoryPrint = nr to assetName
            brotherBluetoothPermissionLauncher.launch(missing)
            return
        }
        val printers = BrotherBluetoothPrintService.listBondedBrotherPrinters(this)
        val savedMac = FolderPrefs.brotherPrinterMac(this)
        val defaultPrinter = printers.find { it.address.equals(savedMac, ignoreCase = true) }
        if (forcePick || defaultPrinter == null) {
            showBrotherPrinterPickDialog(nr, assetName)
            return
        }
        val pr = defaultPrinter
        printOnBrotherPrinter(pr, nr, assetName)
    }

}
