/*
 * Handles the inventory workflows in the main screen. Launcher shortcuts and barcode scans switch
 * to area 9; a scanned number is then looked up on the server, and the result either shows the
 * equipment, reports that it was not found, or offers a quick create. Every server call runs on
 * the single-thread ioExecutor and applies its result back through runOnUiThread. The shared
 * fields, such as technikItems, currentSection and inventarSearchQuery, are changed in those
 * main-thread blocks. A shortcut is stored in pendingInventoryShortcut and is consumed only after
 * a post to the decor view, so it runs after the current step has finished.
 */
package de.valrenia.montageablage

import android.content.DialogInterface
import android.content.Intent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Spinner
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    /**
     * A single worker thread runs queued server requests one at a time, in the order they were
     * submitted, so a save and a later refresh cannot overlap.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()

    /**
     * Starts at 5; the inventory list is refreshed after a lookup or an edit only while this
     * equals 9.
     */
    private var currentSection: Int = 5

    private lateinit var edtInventarSearch: EditText
    private lateinit var swipeTechnik: SwipeRefreshLayout
    /**
     * Cleared and refilled in place on the main thread, then narrowed by applyTechnikFilter.
     */
    private var technikItems: MutableList<NetDateApiClient.ApiEquipment> = mutableListOf()
    /**
     * When this is not blank, a successful edit reruns the live search instead of reloading the
     * whole panel.
     */
    private var inventarSearchQuery: String = ""

    private val inventoryScanLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val number = result.data?.getStringExtra(InventoryBarcodeScanActivity.EXTRA_INVENTORY_NUMBER)
        // A cancelled scan, or one that returns a blank number, is ignored without any message.
        if (result.resultCode == RESULT_OK && !number.isNullOrBlank()) {
            // The web panel is closed and hidden and the area is switched before the lookup
            // starts; the lookup then finishes later on the executor.
            gwWebPanelRequestClose()
            gwWebPanelHide()
            enterJnwtArea(9)
            lookupInventoryNumber(number)
        }
    }

    /**
     * Holds at most one shortcut action; if a second one arrives before the post runs, it
     * overwrites the first.
     */
    private var pendingInventoryShortcut: String? = null

    /**
     * Confirm handler for the edit dialog: it reads the dialog's fields, sends the update in the
     * background, and on success shows the updated item and refreshes whichever inventory list is
     * active.
     */
    private fun openInventoryEditDialogConfirm(
        edtName: EditText,
        activity: MainActivity,
        categories: List<Pair<NetDateApiClient.InventoryCategory?, *>>,
        spnCat: Spinner,
        item: NetDateApiClient.ApiEquipment,
        edtLoc: EditText,
        edtSerial: EditText,
        _d: DialogInterface,
        _w: Int
    ) {
                            val name = edtName.text?.toString()?.trim().orEmpty()
                            // A name that is empty after trimming stops here with a toast, and no
                            // request is sent.
                            if (name.isEmpty()) {
                                activity.toast(activity.getString(R.string.inventar_edit_name))
                                return
                            }
                            val save = activity
                            val base = FolderPrefs.getApiBaseUrl(save)
                            val token = FolderPrefs.getApiToken(save)
                            // If the spinner position is out of range, or the selected entry has
                            // no category, categoryId is null.
                            val catId = categories.getOrNull(spnCat.selectedItemPosition)?.first?.id
                            activity.ioExecutor.execute {
                                // The call returns a pair: the updated item on success, otherwise
                                // null together with an optional error text.
                                val (updated, err) = NetDateApiClient.updateInventoryEquipment(
                                    baseUrl = base,
                                    token = token,
                                    id = item.id,
                                    name = name,
                                    location = edtLoc.text?.toString(),
                                    serialNumber = edtSerial.text?.toString(),
                                    categoryId = catId,
                                    userAgent = DeviceInstall.userAgent(activity)
                                )
                                activity.runOnUiThread {
                                    if (updated != null) {
                                        activity.toast(activity.getString(R.string.inventar_edit_ok))
                                        activity.showTechnikDetail(updated)
                                        // Example: in section 9 with the query "drill", the search
                                        // is rerun with force; with a blank query, the panel is
                                        // reloaded instead.
                                        if (activity.currentSection == 9) {
                                            if (activity.inventarSearchQuery.isNotBlank()) {
                                                activity.runInventarLiveSearch(force = true)
                                            } else {
                                                activity.refreshInventarPanel(force = true)
                                            }
                                        }
                                    } else {
                                        // The server's error text is preferred; the generic
                                        // failure string is used only when none came back.
                                        activity.toast(err ?: activity.getString(R.string.inventar_action_fail))
                                    }
                                }
                            }
    }

    private fun handleInventoryShortcut(intent: Intent?) {
        val action = intent?.action ?: return
        // Only the two custom shortcut actions are handled; every other intent passes through
        // untouched.
        if (action != "de.valrenia.montageablage.INVENTORY_SCAN" && action != "de.valrenia.montageablage.INVENTORY_SEARCH") {
            return
        }
        // Resetting the action to ACTION_MAIN means a later pass over the same intent no longer
        // matches, so the shortcut runs only once.
        intent.action = Intent.ACTION_MAIN
        pendingInventoryShortcut = action
        // Posting defers the work until the decor view's queue reaches it, after the current
        // lifecycle call has returned.
        window.decorView.post { consumePendingInventoryShortcut() }
    }

    private fun consumePendingInventoryShortcut() {
        val pending = pendingInventoryShortcut ?: return
        // The field is cleared before acting, so a repeated post cannot run the same shortcut
        // twice.
        pendingInventoryShortcut = null
        enterJnwtArea(9)
        when (pending) {
            "de.valrenia.montageablage.INVENTORY_SCAN" -> {
                // The scanner is launched in a further post after the area switch, and any launch
                // exception becomes a toast instead of a crash.
                window.decorView.post {
                    try {
                        inventoryScanLauncher.launch(InventoryBarcodeScanActivity.intent(this))
                    } catch (_: Exception) {
                        toast(getString(R.string.inventar_scan_fail))
                    }
                }
            }
            "de.valrenia.montageablage.INVENTORY_SEARCH" -> {
                // The lateinit search field may not be set yet; in that case the search shortcut
                // only switches the area.
                if (::edtInventarSearch.isInitialized) {
                    edtInventarSearch.requestFocus()
                    (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(
                        edtInventarSearch,
                        InputMethodManager.SHOW_IMPLICIT
                    )
                }
            }
        }
    }

    private fun lookupInventoryNumber(inventoryNumber: String) {
        val ctx = this
        val base = FolderPrefs.getApiBaseUrl(ctx)
        val token = FolderPrefs.getApiToken(ctx)
        // Without a base URL or a token, the login hint is shown and nothing is queued.
        if (base.isBlank() || token.isBlank()) {
            toast(getString(R.string.appt_need_login))
            return
        }
        ioExecutor.execute {
            val result = NetDateApiClient.inventoryLookup(
                baseUrl = base,
                token = token,
                inventoryNumber = inventoryNumber,
                userAgent = DeviceInstall.userAgent(ctx)
            )
            runOnUiThread {
                // A failed request shows the server error or the generic failure text and stops;
                // the three branches below handle a successful response.
                if (!result.success) {
                    toast(result.error ?: getString(R.string.inventar_action_fail))
                    return@runOnUiThread
                }
                when {
                    // Found: the detail is shown, and the inventory panel is reloaded without
                    // force if section 9 is active.
                    result.found && result.equipment != null -> {
                        showTechnikDetail(result.equipment)
                        if (currentSection == 9) {
                            refreshInventarPanel()
                        }
                    }
                    // Not found, and the user may not manage inventory: only a not-found toast is
                    // shown.
                    !FolderPrefs.inventoryCanManage(ctx) -> {
                        toast(getString(R.string.inventar_not_found))
                    }
                    else -> {
                        // The server's echoed number is preferred; if it comes back blank, the
                        // scanned string, for example "A-102", is offered instead.
                        promptQuickCreate(result.inventoryNumber.ifBlank { inventoryNumber })
                    }
                }
            }
        }
    }

    /**
     * Builds a menu of follow-up actions after a scan. Each label is paired with its callback, so
     * the index the dialog reports selects the matching action directly.
     */
    private fun showInventoryScanNextSteps(item: NetDateApiClient.ApiEquipment) {
        val ctx = this
        val canManage = FolderPrefs.inventoryCanManage(ctx)
        val inv = item.inventoryNumber?.trim().orEmpty()
        // The item counts as in storage when custodyLocation is null, blank or "storage", or when
        // the label equals "Lager" in any case; the return option is offered only otherwise.
        val inStorage = item.custodyLocation.isNullOrBlank()
            || item.custodyLocation == "storage"
            || item.custodyLabel.equals("Lager", ignoreCase = true)
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        actions.add(getString(R.string.inventar_scan_show_detail) to { showTechnikDetail(item) })
        if (canManage) {
            actions.add(getString(R.string.inventar_assign) to { assignInventoryTarget(item) })
            if (!inStorage) {
                actions.add(getString(R.string.inventar_return) to { returnInventoryToStorage(item) })
            }
            // The label switches between change and add depending on whether a photo URL is
            // already present.
            val photoLabel = if (!item.photoUrl.isNullOrBlank()) {
                getString(R.string.inventar_photo_change)
            } else {
                getString(R.string.inventar_photo_add)
            }
            actions.add(photoLabel to { openInventoryPhotoCapture(item) })
        }
        // Printing is offered to any user, but only when the trimmed inventory number is not
        // empty.
        if (inv.isNotEmpty()) {
            actions.add(getString(R.string.inventar_print_label) to {
                printInventoryLabelSmart(inv, item.name)
            })
        }
        // When the item's name is blank, a generic title is used instead.
        AlertDialog.Builder(ctx)
            .setTitle(item.name.ifBlank { getString(R.string.inventar_scan_next_title) })
            .setMessage(R.string.inventar_scan_next_hint)
            .setItems(actions.map { it.first }.toTypedArray()) { _, which ->
                actions.getOrNull(which)?.second?.invoke()
            }
            .setNegativeButton(R.string.technik_close, null)
            .show()
    }

    /**
     * Asks for a name and creates a new item for an unknown inventory number, offering a prefilled
     * default name.
     */
    private fun promptQuickCreate(inventoryNumber: String) {
        val ctx = this
        val edtName = EditText(ctx).apply {
            setText(getString(R.string.inventar_quick_name_default, inventoryNumber))
            setSingleLine()
        }
        AlertDialog.Builder(ctx)
            .setTitle(R.string.inventar_quick_create)
            .setMessage(getString(R.string.inventar_quick_create_msg, inventoryNumber))
            .setView(edtName)
            .setPositiveButton(R.string.inventar_create) { _, _ ->
                val name = edtName.text?.toString()?.trim().orEmpty()
                // An empty name just closes the dialog, with no request and no message.
                if (name.isEmpty()) return@setPositiveButton
                val base = FolderPrefs.getApiBaseUrl(ctx)
                val token = FolderPrefs.getApiToken(ctx)
                ioExecutor.execute {
                    val (item, err) = NetDateApiClient.inventoryQuickCreate(
                        baseUrl = base,
                        token = token,
                        inventoryNumber = inventoryNumber,
                        name = name,
                        userAgent = DeviceInstall.userAgent(ctx)
                    )
                    runOnUiThread {
                        if (item != null) {
                            toast(getString(R.string.inventar_created_ok))
                            showTechnikDetail(item)
                            // A label is printed automatically only when the created item carries
                            // a non-blank number; the number the server returned is used, not the
                            // one typed in.
                            item.inventoryNumber?.takeIf { it.isNotBlank() }?.let { code ->
                                printInventoryLabelSmart(code, item.name)
                            }
                        } else {
                            toast(err ?: getString(R.string.inventar_action_fail))
                        }
                    }
                }
            }
            .setNegativeButton(R.string.technik_close, null)
            .show()
    }

    private fun refreshTechnikFromInventoryMine() {
        enterJnwtArea(8)
        val ctx = this
        val base = FolderPrefs.getApiBaseUrl(ctx)
        val token = FolderPrefs.getApiToken(ctx)
        // Missing credentials end here silently, without starting the refresh spinner.
        if (base.isBlank() || token.isBlank()) {
            return
        }
        swipeTechnik.isRefreshing = true
        ioExecutor.execute {
            val inventoryMine = NetDateApiClient.fetchInventoryMine(base, token, DeviceInstall.userAgent(ctx))
            // A map keyed by id merges the two lists. Equipment items go in first and inventory
            // items then overwrite duplicates: if id 7 is in both lists, it keeps its position
            // from the equipment list but takes its data from the inventory list.
            val combinedById = LinkedHashMap<Int, NetDateApiClient.ApiEquipment>()
            val fromEquipment = NetDateApiClient.fetchMyEquipment(base, token, DeviceInstall.userAgent(ctx))
            if (fromEquipment.success) {
                fromEquipment.items.forEach { combinedById[it.id] = it }
            }
            if (inventoryMine.success) {
                inventoryMine.items.forEach { combinedById[it.id] = it }
            }
            runOnUiThread {
                // The spinner stops whether or not either request succeeded.
                swipeTechnik.isRefreshing = false
                technikItems.clear()
                technikItems.addAll(combinedById.values)
                applyTechnikFilter()
                // The toast appears only when the merged list is empty. It shows the inventory
                // error first, then the equipment error, and the empty text if both requests
                // succeeded with no items.
                if (combinedById.isEmpty()) {
                    toast(inventoryMine.error ?: fromEquipment.error ?: getString(R.string.technik_empty))
                }
            }
        }
    }

    private companion object

}
