/*
 * Manages inventory equipment from the main screen: an action sheet, photo capture, photo upload
 * and deletion, and assigning items to employees or vehicles. Server calls run one at a time on a
 * single background executor, and their results are posted back to the UI thread. There,
 * replaceEquipmentInCaches swaps the returned equipment into every cached list and refreshes both
 * adapters before the detail view is shown again. Each server action first checks the inventory
 * management permission and/or the stored API base URL and token, and stops with a toast if either
 * is missing.
 */
package de.valrenia.montageablage

import android.graphics.BitmapFactory
import android.widget.BaseAdapter
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : AppCompatActivity() {

    /**
     * Both adapters stay null until assigned; replaceEquipmentInCaches skips a null adapter
     * through the safe calls.
     */
    private var technikAdapter: BaseAdapter? = null
    private var inventarAdapter: BaseAdapter? = null

    private var technikItems: MutableList<NetDateApiClient.ApiEquipment> = mutableListOf()

    /**
     * A single thread means uploads, deletions and assignee fetches run strictly in submission
     * order and never on the main thread.
     */
    private val ioExecutor = java.util.concurrent.Executors.newSingleThreadExecutor()
    /**
     * The same equipment can sit in several of these lists at once, which is why an update must be
     * applied to each of them.
     */
    private var inventarAllItems: MutableList<NetDateApiClient.ApiEquipment> = mutableListOf()
    private var inventarItems: MutableList<NetDateApiClient.ApiEquipment> = mutableListOf()
    private var inventarSearchItems: MutableList<NetDateApiClient.ApiEquipment> = mutableListOf()

    private fun openInventoryPhotoCapture(item: NetDateApiClient.ApiEquipment) {
        if (!FolderPrefs.inventoryCanManage(this)) {
            toast(getString(R.string.inventar_photo_no_permission))
            return
        }
        // Set before launching, so the value is already in place when the result callback runs.
        pendingInventoryPhotoEquipmentId = item.id
        inventoryPhotoLauncher.launch(
            InventoryPhotoActivity.intent(this, item.id, item.name),
        )
    }

    private var pendingInventoryPhotoEquipmentId: Int = 0

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the activity is started.
     */
    private val inventoryPhotoLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onInventoryPhotoResult(this, result)
        }

    private fun uploadInventoryPhotoFile(equipmentId: Int, file: File) {
        if (!FolderPrefs.inventoryCanManage(this)) {
            // The captured file is deleted on every path, whether the call exits early or finishes
            // uploading, so it never outlives this call.
            file.delete()
            toast(getString(R.string.inventar_photo_no_permission))
            return
        }
        val base = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        if (base.isBlank() || token.isBlank()) {
            toast(getString(R.string.appt_need_login))
            file.delete()
            return
        }
        toast(getString(R.string.inventar_photo_uploading))
        ioExecutor.execute {
            // Returns a pair: the updated equipment on success, or null together with an optional
            // error message.
            val (eq, err) = NetDateApiClient.uploadInventoryPhoto(
                base, token, equipmentId, file, DeviceInstall.userAgent(this),
            )
            // Deleted on the worker thread before switching to the UI, whatever the outcome.
            file.delete()
            runOnUiThread {
                if (eq != null) {
                    replaceEquipmentInCaches(eq)
                    toast(getString(R.string.inventar_photo_ok))
                    showTechnikDetail(eq)
                } else {
                    toast(err ?: getString(R.string.inventar_photo_fail))
                }
            }
        }
    }

    private fun deleteInventoryPhoto(item: NetDateApiClient.ApiEquipment) {
        if (!FolderPrefs.inventoryCanManage(this)) {
            toast(getString(R.string.inventar_photo_no_permission))
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.inventar_photo_delete)
            .setMessage(R.string.inventar_photo_delete_confirm)
            .setNegativeButton(R.string.technik_close, null)
            .setPositiveButton(R.string.inventar_photo_delete) { _, _ ->
                val base = FolderPrefs.getApiBaseUrl(this)
                // The URL and token are read when the user confirms, not when the dialog opens.
                val token = FolderPrefs.getApiToken(this)
                if (base.isBlank() || token.isBlank()) {
                    toast(getString(R.string.appt_need_login))
                    // This leaves only the button lambda; the dialog still closes as usual.
                    return@setPositiveButton
                }
                ioExecutor.execute {
                    val (eq, err) = NetDateApiClient.deleteInventoryPhoto(
                        base, token, item.id, DeviceInstall.userAgent(this),
                    )
                    runOnUiThread {
                        if (eq != null) {
                            replaceEquipmentInCaches(eq)
                            toast(getString(R.string.inventar_photo_deleted))
                            showTechnikDetail(eq)
                        } else {
                            toast(err ?: getString(R.string.inventar_photo_fail))
                        }
                    }
                }
            }
            .show()
    }

    /**
     * Matches by id in each list and replaces the entry in place; a list that lacks the item is
     * left unchanged rather than extended.
     */
    private fun replaceEquipmentInCaches(eq: NetDateApiClient.ApiEquipment) {
        inventarAllItems.bumpEquipment(eq)
        inventarItems.bumpEquipment(eq)
        inventarSearchItems.bumpEquipment(eq)
        technikItems.bumpEquipment(eq)
        inventarAdapter?.notifyDataSetChanged()
        technikAdapter?.notifyDataSetChanged()
    }

    /**
     * Builds the menu in order. Management entries appear only with canManage, history always
     * appears, and printing needs a non-empty invVal. For example, canManage false with an empty
     * invVal leaves history as the only entry.
     */
    private fun showInventoryActionsSheet(item: NetDateApiClient.ApiEquipment, invVal: String, canManage: Boolean) {
        data class Action(val label: String, val run: () -> Unit)
        val actions = mutableListOf<Action>()
        if (canManage) {
            actions += Action(getString(R.string.inventar_assign)) { assignInventoryTarget(item) }
            actions += Action(getString(R.string.inventar_return)) { returnInventoryToStorage(item) }
            actions += Action(getString(R.string.inventar_edit)) { openInventoryEditDialog(item) }
            /**
             * A non-blank photoUrl switches the label to "change" and adds a separate delete
             * entry.
             */
            val hasPhoto = !item.photoUrl.isNullOrBlank()
            actions += Action(
                if (hasPhoto) getString(R.string.inventar_photo_change)
                else getString(R.string.inventar_photo_add),
            ) { openInventoryPhotoCapture(item) }
            if (hasPhoto) {
                actions += Action(getString(R.string.inventar_photo_delete)) { deleteInventoryPhoto(item) }
            }
        }
        actions += Action(getString(R.string.inventar_history)) { showInventoryHistory(item) }
        if (invVal.isNotEmpty()) {
            actions += Action(getString(R.string.inventar_print_label)) {
                printInventoryLabelSmart(invVal, item.name)
            }
        }
        if (actions.isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle(R.string.nav_inventar)
            .setItems(actions.map { it.label }.toTypedArray()) { _, which ->
                actions.getOrNull(which)?.run?.invoke()
            }
            .setNegativeButton(R.string.technik_close, null)
            .show()
    }

    private fun assignInventoryTarget(item: NetDateApiClient.ApiEquipment) {
        val base = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        if (base.isBlank() || token.isBlank()) {
            toast(getString(R.string.appt_need_login))
            return
        }
        ioExecutor.execute {
            val result = NetDateApiClient.fetchInventoryAssignees(base, token, DeviceInstall.userAgent(this))
            runOnUiThread {
                // The flow aborts only when the request failed and returned no targets; a failed
                // result that still carries employees or vehicles goes on to offer them.
                if (!result.success && result.employees.isEmpty() && result.vehicles.isEmpty()) {
                    toast(result.error ?: getString(R.string.inventar_no_targets))
                    return@runOnUiThread
                }
                val options = buildList {
                    if (result.employees.isNotEmpty()) {
                        add(getString(R.string.inventar_assign_employee) to { pickInventoryEmployee(item, result.employees) })
                    }
                    if (result.vehicles.isNotEmpty()) {
                        add(getString(R.string.inventar_assign_vehicle) to { pickInventoryVehicle(item, result.vehicles) })
                    }
                }
                if (options.isEmpty()) {
                    toast(getString(R.string.inventar_no_targets))
                    return@runOnUiThread
                }
                // With a single target kind the chooser is skipped. For example, if only vehicles
                // came back, pickInventoryVehicle runs immediately.
                if (options.size == 1) {
                    options[0].second.invoke()
                } else {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.inventar_assign)
                        .setItems(options.map { it.first }.toTypedArray()) { _, which ->
                            options.getOrNull(which)?.second?.invoke()
                        }
                        .setNegativeButton(R.string.technik_close, null)
                        .show()
                }
            }
        }
    }

    companion object {
        /**
         * Performs blocking network I/O and must run off the main thread. Android rejects network
         * access on the main thread with an exception, which the catch below would turn into the
         * failure toast.
         */
        private fun loadFullscreenPhoto(
            url: String,
            activity: MainActivity,
            dialog: AlertDialog,
            view: ImageView,
        ) {
            try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    // Connect and read each time out after 10 seconds; a timeout is caught like
                    // any other failure.
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    instanceFollowRedirects = true
                }
                // decodeStream returns null for data it cannot decode; the image then stays
                // unchanged and no toast is shown.
                val bmp = conn.inputStream.use { BitmapFactory.decodeStream(it) }
                conn.disconnect()
                activity.runOnUiThread {
                    // Checking isShowing keeps a result that arrives late from touching a
                    // dismissed dialog.
                    if (dialog.isShowing && bmp != null) {
                        view.setImageBitmap(bmp)
                    }
                }
            } catch (_: Exception) {
                activity.runOnUiThread {
                    if (dialog.isShowing) {
                        activity.toast(activity.getString(R.string.inventar_photo_fail))
                    }
                }
            }
        }

        /** Ersetzt ein Gerät an gleicher Position, falls es in der Liste vorkommt. */
        private fun MutableList<NetDateApiClient.ApiEquipment>.bumpEquipment(eq: NetDateApiClient.ApiEquipment) {
            // Only the first entry with a matching id is replaced, so the list size never changes.
            val idx = indexOfFirst { it.id == eq.id }
            if (idx >= 0) set(idx, eq)
        }
    }
}
