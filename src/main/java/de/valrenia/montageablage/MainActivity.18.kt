/*
 * Handles inventory actions on the main screen: assigning an item to an employee or vehicle,
 * returning it to storage, looking up an inventory number, listing an item's movements and editing
 * its fields. Each network action reads the base URL and token from FolderPrefs and runs the API
 * call on ioExecutor. It then goes back through runOnUiThread to show a toast and the updated item
 * via showTechnikDetail. With a single worker thread, requests run one at a time in the order they
 * were submitted. The shared fields are read and written only inside UI-thread callbacks.
 */
package de.valrenia.montageablage

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    /**
     * Its isInitialized check in openInventoryLookupFlow tells whether the inventory panel has
     * already been built.
     */
    private lateinit var edtInventarSearch: EditText
    /**
     * Numeric section id. Checkout compares it with 9 to decide whether the open inventory list
     * needs reloading.
     */
    private var currentSection = 5
    /**
     * Cached categories. The list stays empty until the background fetch in
     * openInventoryEditDialog succeeds.
     */
    private var inventarCategories: List<NetDateApiClient.InventoryCategory> = emptyList()
    /**
     * When this is non-blank, reloads rerun the live search instead of refreshing the whole panel.
     */
    private var inventarSearchQuery: String = ""
    /**
     * A single thread runs all inventory requests in order, so two quick actions never overlap on
     * the network.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * The labels keep the same index as emps, so which maps straight to an employee. getOrNull
     * ignores an out-of-range index without any message.
     */
    private fun pickInventoryEmployee(item: NetDateApiClient.ApiEquipment, emps: List<NetDateApiClient.InvEmployeeOption>) {
        val labels = emps.map { it.name }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.inventar_assign_employee)
            .setItems(labels) { _, which ->
                val e = emps.getOrNull(which) ?: return@setItems
                // Passes only the employee id, so toVehicleId stays null for this checkout.
                checkoutInventory(item, toEmployeeId = e.id, targetLabel = e.name)
            }
            .setNegativeButton(R.string.technik_close, null)
            .show()
    }

    /**
     * Mirrors pickInventoryEmployee, but the chosen vehicle becomes the target and toEmployeeId
     * stays null.
     */
    private fun pickInventoryVehicle(item: NetDateApiClient.ApiEquipment, vehs: List<NetDateApiClient.InvVehicleOption>) {
        val labels = vehs.map { it.name }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.inventar_assign_vehicle)
            .setItems(labels) { _, which ->
                val v = vehs.getOrNull(which) ?: return@setItems
                checkoutInventory(item, toVehicleId = v.id, targetLabel = v.name)
            }
            .setNegativeButton(R.string.technik_close, null)
            .show()
    }

    /**
     * Callers pass exactly one of the two target ids. targetLabel is used only in the success
     * toast.
     */
    private fun checkoutInventory(
        item: NetDateApiClient.ApiEquipment,
        toEmployeeId: Int? = null,
        toVehicleId: Int? = null,
        targetLabel: String,
    ) {
        val base = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        ioExecutor.execute {
            // A non-null updated means success. Otherwise err holds the server message, or a
            // generic failure text is used when err is null.
            val (updated, err) =
                NetDateApiClient.inventoryCheckout(base, token, item.id, toEmployeeId, toVehicleId, userAgent = DeviceInstall.userAgent(this))
            runOnUiThread {
                if (updated != null) {
                    toast(getString(R.string.inventar_assigned_ok, targetLabel))
                    showTechnikDetail(updated)
                    // Inventory section is open: reload its list
                    if (currentSection == 9) {
                        // Keeps the visible list in step with the new assignment, using whichever
                        // list mode is active.
                        if (inventarSearchQuery.isNotBlank()) runInventarLiveSearch(force = true) else refreshInventarPanel(force = true)
                    }
                } else {
                    toast(err ?: getString(R.string.inventar_action_fail))
                }
            }
        }
    }

    private fun returnInventoryToStorage(item: NetDateApiClient.ApiEquipment) {
        val base = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        // With a blank URL or token, the method stops before any confirmation dialog appears.
        if (base.isBlank() || token.isBlank()) {
            toast(getString(R.string.appt_need_login))
            return
        }
        AlertDialog.Builder(this)
            .setMessage(R.string.inventar_return_confirm)
            .setPositiveButton(R.string.inventar_return) { _, _ ->
                ioExecutor.execute {
                    val (updated, err) =
                        NetDateApiClient.inventoryCheckin(base, token, item.id, DeviceInstall.userAgent(this))
                    runOnUiThread {
                        if (updated != null) {
                            toast(getString(R.string.inventar_returned_ok))
                            showTechnikDetail(updated)
                        } else {
                            toast(err ?: getString(R.string.inventar_action_fail))
                        }
                    }
                }
            }
            .setNegativeButton(R.string.technik_close, null)
            .show()
    }

    private fun openInventoryLookupFlow() {
        // Inventory panel already built: jump there and focus its search field
        if (::edtInventarSearch.isInitialized) {
            enterJnwtArea(9)
            edtInventarSearch.requestFocus()
            return
        }
        // Used only when the panel doesn't exist yet: a one-line dialog asks for the inventory
        // number.
        val input = EditText(this).apply {
            hint = getString(R.string.inventar_number_hint)
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            setSingleLine(true)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.nav_inventar)
            .setMessage(R.string.inventar_lookup_msg)
            .setView(input)
            .setPositiveButton(R.string.inventar_lookup) { _, _ ->
                val query = input.text?.toString()?.trim().orEmpty()
                // Input that is blank after trimming closes the dialog without a lookup.
                if (query.isEmpty()) return@setPositiveButton
                lookupInventoryNumber(query)
            }
            .setNegativeButton(R.string.technik_close, null)
            .show()
    }

    private fun showInventoryHistory(item: NetDateApiClient.ApiEquipment) {
        val base = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        if (base.isBlank() || token.isBlank()) {
            toast(getString(R.string.appt_need_login))
            return
        }
        ioExecutor.execute {
            // The result carries success, error and movements. The UI callback checks them in that
            // order.
            val result = NetDateApiClient.fetchInventoryMovements(base, token, item.id, DeviceInstall.userAgent(this))
            runOnUiThread {
                if (!result.success) {
                    toast(result.error ?: getString(R.string.inventar_history_fail))
                    return@runOnUiThread
                }
                // A successful call with no movements shows a short message instead of an empty
                // list.
                if (result.movements.isEmpty()) {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.inventar_history)
                        .setMessage(R.string.inventar_history_empty)
                        .setPositiveButton(R.string.technik_close, null)
                        .show()
                    return@runOnUiThread
                }
                // Each movement becomes one multi-line entry: the action with its from and to
                // labels, then an optional time line and an optional author line.
                val labels = result.movements.map { m ->
                    val action = when (m.action) {
                        "checkout" -> getString(R.string.inventar_assign).removeSuffix("…")
                        "checkin" -> getString(R.string.inventar_return)
                        else -> m.action
                    }
                    // Turns an ISO-style timestamp into "date hours:minutes" by replacing T with a
                    // space and keeping 16 characters. A null timestamp leaves the time line out.
                    val at = m.createdAt?.replace('T', ' ')?.take(16).orEmpty()
                    val by = m.createdByName?.trim().orEmpty()
                    buildString {
                        append(getString(R.string.inventar_history_line, action, m.fromLabel, m.toLabel))
                        if (at.isNotEmpty()) append('\n').append(at)
                        if (by.isNotEmpty()) append('\n').append(getString(R.string.inventar_history_by, by))
                    }
                }.toTypedArray()
                // The list has a null item listener, so it is for reading only.
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.inventar_history) + " · " + item.name)
                    .setItems(labels, null)
                    .setPositiveButton(R.string.technik_close, null)
                    .show()
            }
        }
    }

    private fun openInventoryEditDialog(item: NetDateApiClient.ApiEquipment) {
        // Users without manage rights get no dialog and no message.
        if (!FolderPrefs.inventoryCanManage(this)) return
        // Converts 16 dp to pixels. For example, density 2.0 gives 32 px, and the top padding is
        // half of that.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
        }
        // Appends a muted label and its field to root. Fields therefore appear in the order this
        // helper is called.
        fun labeledField(labelRes: Int, value: String, multiLine: Boolean = false): EditText {
            val tv = TextView(this)
            tv.text = getString(labelRes)
            tv.setTextColor(ContextCompat.getColor(this, R.color.nd_muted))
            tv.textSize = 12f
            root.addView(tv)
            val et = EditText(this).apply {
                setText(value)
                // Notes get at least two lines. Every other field is single-line.
                if (!multiLine) setSingleLine(true) else minLines = 2
            }
            root.addView(et)
            return et
        }
        val nameEdt = labeledField(R.string.inventar_edit_name, item.name)
        val serialEdt = labeledField(R.string.inventar_edit_serial, item.serialNumber.orEmpty())
        val notesEdt = labeledField(R.string.inventar_edit_notes, item.notes.orEmpty(), true)
        val catLabel = TextView(this).apply {
            text = getString(R.string.inventar_edit_category)
            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.nd_muted))
            textSize = 12f
            setPadding(0, pad / 2, 0, 0)
        }
        root.addView(catLabel)
        // Index 0 is always the "no category" entry with a null category. Cached categories follow
        // in cache order.
        val catOptions = mutableListOf<Pair<NetDateApiClient.InventoryCategory?, String>>(null to getString(R.string.inventar_cat_none))
        inventarCategories.forEach { cat -> catOptions.add(cat to cat.name) }
        // No categories cached yet: load them in the background for next time
        if (inventarCategories.isEmpty()) {
            val base = FolderPrefs.getApiBaseUrl(this)
            val token = FolderPrefs.getApiToken(this)
            if (base.isNotBlank() && token.isNotBlank()) {
                ioExecutor.execute {
                    val r = NetDateApiClient.fetchInventoryCategories(base, token, DeviceInstall.userAgent(this))
                    if (r.success) {
                        runOnUiThread {
                            inventarCategories = r.items
                            rebuildInventarFilterChips()
                        }
                    }
                }
            }
        }
        val spinner = Spinner(this)
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, catOptions.map { it.second })
        // Matches by id. An item with a null category matches the null entry at index 0. An id
        // missing from the cache gives -1, which falls back to 0.
        val selIdx = catOptions.indexOfFirst { it.first?.id == item.inventoryCategoryId }
        spinner.setSelection(if (selIdx >= 0) selIdx else 0)
        root.addView(spinner)
        AlertDialog.Builder(this)
            .setTitle(R.string.inventar_edit)
            .setView(root)
            .setPositiveButton(R.string.inventar_edit_save) { _, _ ->
                val name = nameEdt.text?.toString()?.trim().orEmpty()
                // An empty name stops the save. The dialog still closes, because the positive
                // button always dismisses it.
                if (name.isEmpty()) {
                    toast(getString(R.string.inventar_not_found))
                    return@setPositiveButton
                }
                val base = FolderPrefs.getApiBaseUrl(this)
                val token = FolderPrefs.getApiToken(this)
                ioExecutor.execute {
                    // Serial and notes are sent trimmed and can be empty strings. Choosing "no
                    // category" sends a null category id.
                    val (updated, err) = NetDateApiClient.inventoryUpdateEquipment(
                        base, token, item.id,
                        NetDateApiClient.InvEquipmentUpdateBody(
                            name = name,
                            serialNumber = serialEdt.text?.toString()?.trim(),
                            notes = notesEdt.text?.toString()?.trim(),
                            inventoryCategoryId = catOptions.getOrNull(spinner.selectedItemPosition)?.first?.id,
                        ),
                        DeviceInstall.userAgent(this),
                    )
                    runOnUiThread {
                        if (updated != null) {
                            toast(getString(R.string.inventar_edit_saved))
                            showTechnikDetail(updated)
                            // Reloads the list after every successful edit, whatever section is
                            // open, using the live search when a query is set.
                            if (inventarSearchQuery.isNotBlank()) runInventarLiveSearch(force = true) else refreshInventarPanel(force = true)
                        } else {
                            toast(err ?: getString(R.string.upd_fail))
                        }
                    }
                }
            }
            .setNegativeButton(R.string.technik_close, null)
            .show()
    }

}
