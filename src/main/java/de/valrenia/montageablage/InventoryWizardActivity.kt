/*
 * Drives a step-by-step inventory flow in one activity. A number that is typed, scanned or passed
 * in the start intent is looked up through NetDateApiClient. A found item opens the detail step,
 * and an unknown number opens a quick-create form. From the detail step the item can be assigned
 * to an employee or vehicle, returned to storage, photographed or label-printed, and each
 * successful booking ends in the done step. Steps are children of one ViewFlipper switched by
 * showStep, and every network call runs on one background thread and posts its result back with
 * runOnUiThread. The field current holds the item in focus, and the photo, print, storage and
 * checkout actions need it to be set.
 */
package de.valrenia.montageablage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Standardisierter Admin-Workflow für neue Inventar-Ausgänge:
 *
 *   1. Nummer scannen / suchen
 *   2. Wenn nicht im System → schnell anlegen (Bezeichnung + Kategorie)
 *   3. Ziel wählen (Mitarbeiter oder Fahrzeug)
 *   4. Ausgang buchen → Bestätigung
 */
class InventoryWizardActivity : AppCompatActivity() {

    companion object {
        /**
         * Extra key read in onCreate. A non-empty trimmed value triggers an immediate lookup as if
         * it had been entered by hand.
         */
        const val EXTRA_PREFILL_NUMBER = "prefill_number"
        /**
         * Values of targetMode. They decide which list renderTargetList filters and which id
         * checkout receives.
         */
        private const val TARGET_NONE = 0
        private const val TARGET_EMPLOYEE = 1
        private const val TARGET_VEHICLE = 2

        /**
         * Adds the prefill extra only for a non-blank number, so a null or blank argument starts
         * the wizard on an empty number step.
         */
        fun intent(ctx: Context, prefillNumber: String? = null): Intent =
            Intent(ctx, InventoryWizardActivity::class.java).apply {
                if (!prefillNumber.isNullOrBlank()) {
                    putExtra(EXTRA_PREFILL_NUMBER, prefillNumber)
                }
            }
    }

    /**
     * One worker thread, so network calls run one after another in the order they were submitted.
     * Results are always applied back on the UI thread.
     */
    private val io = Executors.newSingleThreadExecutor()
    private lateinit var flipper: ViewFlipper
    private lateinit var stepLabel: TextView

    private lateinit var edtNumber: EditText
    private lateinit var btnSuggest: MaterialButton
    private lateinit var btnCreateMode: MaterialButton

    private var employees: List<NetDateApiClient.InvEmployeeOption> = emptyList()
    private var vehicles: List<NetDateApiClient.InvVehicleOption> = emptyList()
    /**
     * Pairs each visible list label with the action run when it is tapped. The list adapter is
     * built from this same list, so a tapped position indexes it directly.
     */
    private var filteredTargets: List<Pair<String, () -> Unit>> = emptyList()
    private var categories: List<NetDateApiClient.InventoryCategory> = emptyList()

    /**
     * Set by loadTargetsAndShow before the assignee fetch starts and read by renderTargetList on
     * every filter change.
     */
    private var targetMode = TARGET_NONE

    /** Aktuell im Fokus (nach dem Scan / Anlegen). */
    private var current: NetDateApiClient.ApiEquipment? = null

    /**
     * Handles the scanner result. Only RESULT_OK with a non-empty trimmed "inventory_code" fills
     * the number field and starts a lookup; cancellations and empty codes leave the step
     * unchanged.
     */
    private val scanLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val code = res.data?.getStringExtra("inventory_code")
            ?.trim().orEmpty()
        if (code.isNotEmpty()) {
            edtNumber.setText(code)
            lookupNumber(code)
        }
    }

    /**
     * Handles the photo screen result. An upload starts only when an item is in focus and the
     * returned "photo_file" path points to an existing file.
     */
    private val photoLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val path = res.data?.getStringExtra("photo_file").orEmpty()
        val file = if (path.isNotEmpty()) File(path) else null
        val eq = current
        if (eq != null && file != null && file.exists()) {
            val (base, token) = baseToken() ?: return@registerForActivityResult
            toast(getString(R.string.inventar_photo_uploading))
            io.execute {
                val (updated, err) = NetDateApiClient.uploadInventoryPhoto(
                    base, token, eq.id, file, DeviceInstall.userAgent(this),
                )
                // The photo file is deleted after the upload call returns, whether or not the
                // upload succeeded.
                file.delete()
                runOnUiThread {
                    if (updated != null) {
                        toast(getString(R.string.inventar_photo_ok))
                        // Re-renders the detail step with the returned item, so the photo button
                        // switches to its change-photo text.
                        showEquipmentDetail(updated)
                    } else {
                        toast(err ?: getString(R.string.inventar_photo_fail))
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The rights check runs before setContentView, so a user without rights never sees the
        // layout and none of the lateinit views are assigned.
        if (!FolderPrefs.inventoryCanManage(this)) {
            toast(getString(R.string.inventar_wizard_no_rights))
            finish()
            return
        }
        setContentView(R.layout.activity_inventory_wizard)
        findViewById<MaterialToolbar>(R.id.toolbarInvWizard)
            .setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        flipper = findViewById(R.id.flipInvWizard)
        stepLabel = findViewById(R.id.txtInvWizardStep)
        edtNumber = findViewById(R.id.edtWizardNumber)
        btnSuggest = findViewById(R.id.btnWizardSuggest)
        btnCreateMode = findViewById(R.id.btnWizardCreateMode)

        // Both buttons are forced visible here, whatever visibility the layout declares.
        btnSuggest.visibility = View.VISIBLE
        btnCreateMode.visibility = View.VISIBLE

        findViewById<MaterialButton>(R.id.btnWizardScan).setOnClickListener {
            scanLauncher.launch(InventoryBarcodeScanActivity.intent(this))
        }
        findViewById<MaterialButton>(R.id.btnWizardLookup).setOnClickListener {
            lookupNumber(edtNumber.text?.toString()?.trim().orEmpty())
        }
        btnSuggest.setOnClickListener { suggestNextNumber() }
        btnCreateMode.setOnClickListener {
            val num = edtNumber.text?.toString()?.trim().orEmpty()
            if (num.isEmpty()) {
                toast(getString(R.string.inventar_number_hint))
                return@setOnClickListener
            }
            openCreateForm(num)
        }

        findViewById<MaterialButton>(R.id.btnWizardToEmployee).setOnClickListener {
            loadTargetsAndShow(TARGET_EMPLOYEE)
        }
        findViewById<MaterialButton>(R.id.btnWizardToVehicle).setOnClickListener {
            loadTargetsAndShow(TARGET_VEHICLE)
        }
        findViewById<MaterialButton>(R.id.btnWizardToStorage).setOnClickListener {
            // Shown only when the item is away from storage (see showEquipmentDetail); it does
            // nothing if no item is in focus.
            current?.let { returnToStorage(it) }
        }
        findViewById<MaterialButton>(R.id.btnWizardPhoto).setOnClickListener {
            val eq = current ?: return@setOnClickListener
            photoLauncher.launch(InventoryPhotoActivity.intent(this, eq.id, eq.name))
        }
        findViewById<MaterialButton>(R.id.btnWizardPrint).setOnClickListener {
            val eq = current ?: return@setOnClickListener
            val num = eq.inventoryNumber?.trim().orEmpty()
            if (num.isEmpty()) {
                toast(getString(R.string.inventar_print_fail))
                return@setOnClickListener
            }
            printWizardLabel(num, eq.name)
        }
        findViewById<MaterialButton>(R.id.btnWizardBackFromDetail).setOnClickListener {
            showStep(0)
        }
        // Going back from the target list returns to the detail step (1), not to the number step.
        findViewById<MaterialButton>(R.id.btnWizardBackFromTargets).setOnClickListener {
            showStep(1)
        }
        findViewById<MaterialButton>(R.id.btnWizardBackFromCreate).setOnClickListener {
            showStep(0)
        }
        findViewById<MaterialButton>(R.id.btnWizardSaveCreate).setOnClickListener { saveCreate() }
        findViewById<MaterialButton>(R.id.btnWizardDone).setOnClickListener { finish() }
        // Starts a new round: clears the focused item and the number, then shows the first step.
        findViewById<MaterialButton>(R.id.btnWizardAgain).setOnClickListener {
            current = null
            edtNumber.setText("")
            showStep(0)
        }

        findViewById<EditText>(R.id.edtWizardTargetFilter).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Refilters on every edit. Clearing the field programmatically in loadTargetsAndShow
            // also passes through here.
            override fun afterTextChanged(s: Editable?) {
                renderTargetList(s?.toString().orEmpty())
            }
        })

        // The lookup is by position in filteredTargets, which matches the rows because the adapter
        // was built from that list's labels.
        findViewById<ListView>(R.id.listWizardTargets).setOnItemClickListener { _, _, position, _ ->
            filteredTargets.getOrNull(position)?.second?.invoke()
        }

        // Categories are loaded once in the background and may still be empty when the create form
        // is first opened.
        preloadCategories()
        showStep(0)

        intent.getStringExtra(EXTRA_PREFILL_NUMBER)?.trim()?.takeIf { it.isNotEmpty() }?.let { code ->
            edtNumber.setText(code)
            lookupNumber(code)
        }
    }

    /**
     * Index order must match the child order of the ViewFlipper in the layout. Any index other
     * than 0 to 3 is labelled as the done step, which showDone uses with 4.
     */
    private fun showStep(index: Int) {
        flipper.displayedChild = index
        stepLabel.text = when (index) {
            0 -> getString(R.string.inventar_wizard_step_number)
            1 -> getString(R.string.inventar_wizard_step_detail)
            2 -> getString(R.string.inventar_wizard_step_target)
            3 -> getString(R.string.inventar_wizard_step_create)
            else -> getString(R.string.inventar_wizard_step_done)
        }
    }

    /**
     * Returns the API base URL and token, or shows the login hint and returns null if either is
     * blank. Every caller then stops without starting a network call.
     */
    private fun baseToken(): Pair<String, String>? {
        val base = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        if (base.isBlank() || token.isBlank()) {
            toast(getString(R.string.appt_need_login))
            return null
        }
        return base to token
    }

    private fun preloadCategories() {
        val (base, token) = baseToken() ?: return
        io.execute {
            val cats = NetDateApiClient.fetchInventoryCategories(
                base, token, DeviceInstall.userAgent(this),
            )
            runOnUiThread {
                // A failed fetch keeps the previous list, which starts out empty, so the category
                // spinner then only offers the "none" entry.
                if (cats.success) categories = cats.items
            }
        }
    }

    private fun suggestNextNumber() {
        val (base, token) = baseToken() ?: return
        // The current calendar year is sent to NetDateApiClient.inventoryNextNumber, and a
        // returned number replaces whatever is in the number field.
        val year = Calendar.getInstance().get(Calendar.YEAR)
        io.execute {
            val (num, err) = NetDateApiClient.inventoryNextNumber(
                base, token, year, DeviceInstall.userAgent(this),
            )
            runOnUiThread {
                if (num != null) {
                    edtNumber.setText(num)
                    toast(getString(R.string.inventar_wizard_suggest_ok, num))
                } else {
                    toast(err ?: getString(R.string.inventar_action_fail))
                }
            }
        }
    }

    /**
     * Blank input only shows the number hint, with no network call.
     */
    private fun lookupNumber(number: String) {
        if (number.isBlank()) {
            toast(getString(R.string.inventar_number_hint))
            return
        }
        val (base, token) = baseToken() ?: return
        io.execute {
            val res = NetDateApiClient.inventoryLookup(
                base, token, number, DeviceInstall.userAgent(this),
            )
            runOnUiThread {
                // A failed request stays on the current step. Only a successful response decides
                // between the detail step and the create form.
                if (!res.success) {
                    toast(res.error ?: getString(R.string.inventar_action_fail))
                    return@runOnUiThread
                }
                val eq = res.equipment
                if (res.found && eq != null) {
                    showEquipmentDetail(eq)
                } else {
                    // The create form is prefilled with the number from the response when it is
                    // non-blank, otherwise with the number that was searched.
                    val prefill = res.inventoryNumber?.takeIf { it.isNotBlank() } ?: number
                    openCreateForm(prefill)
                }
            }
        }
    }

    private fun showEquipmentDetail(eq: NetDateApiClient.ApiEquipment) {
        // Setting current here is what enables the photo, print, storage and target actions for
        // this item.
        current = eq
        findViewById<TextView>(R.id.txtWizardEqName).text = eq.name
        val num = eq.inventoryNumber?.trim().orEmpty()
        // Prefers the inventory category name and falls back to the plain category field when the
        // former is blank.
        val cat = eq.inventoryCategoryName?.trim().orEmpty()
            .ifEmpty { eq.category.orEmpty() }
        val serial = eq.serialNumber?.trim().orEmpty()
        // Joins the non-empty parts with " · ". Number "A-7", category "Tools" and serial "42"
        // give "A-7 · Tools · S/N 42", and without a number the result is "Tools · S/N 42".
        findViewById<TextView>(R.id.txtWizardEqMeta).text = buildString {
            if (num.isNotEmpty()) append(num)
            if (cat.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append(cat)
            }
            if (serial.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append("S/N ").append(serial)
            }
        }
        // A blank custody label is displayed as "Lager".
        val custody = eq.custodyLabel?.trim().orEmpty().ifBlank { "Lager" }
        findViewById<TextView>(R.id.txtWizardEqCustody).text =
            getString(R.string.inventar_custody, custody)

        // Counts as at storage when the location is blank or "storage", or when the label
        // (including the "Lager" default) matches case-insensitively. The return-to-storage button
        // is hidden in that case.
        val atStorage = eq.custodyLocation.isNullOrBlank() ||
            eq.custodyLocation == "storage" ||
            custody.equals("Lager", ignoreCase = true)
        findViewById<MaterialButton>(R.id.btnWizardToStorage).visibility =
            if (atStorage) View.GONE else View.VISIBLE

        findViewById<MaterialButton>(R.id.btnWizardPhoto).text =
            if (!eq.photoUrl.isNullOrBlank()) getString(R.string.inventar_photo_change)
            else getString(R.string.inventar_photo_add)
        // Printing needs an inventory number, so the print button is hidden for items without one.
        findViewById<MaterialButton>(R.id.btnWizardPrint).visibility =
            if (num.isNotEmpty()) View.VISIBLE else View.GONE
        showStep(1)
    }

    private fun printWizardLabel(inventoryNumber: String, name: String?) {
        // Stops with a hint if BrotherBluetoothPrintService reports any missing Bluetooth
        // permission.
        if (BrotherBluetoothPrintService.missingBluetoothPermissions(this).isNotEmpty()) {
            toast(getString(R.string.brother_bt_need_permission))
            return
        }
        // Picks the bonded printer whose address matches the saved MAC, ignoring case, or else the
        // first bonded printer.
        val printers = BrotherBluetoothPrintService.listBondedBrotherPrinters(this)
        val savedMac = FolderPrefs.brotherPrinterMac(this)
        val printer = printers.find { it.address.equals(savedMac, ignoreCase = true) }
            ?: printers.firstOrNull()

        // With no bonded printer, falls back to BrotherLabelPrinter.printInventoryLabel. Its
        // boolean result picks the toast.
        if (printer == null) {
            val ok = BrotherLabelPrinter.printInventoryLabel(this, inventoryNumber, name.orEmpty())
            toast(
                if (ok) getString(R.string.inventar_print_started)
                else getString(R.string.inventar_print_fail),
            )
            return
        }

        // The chosen printer is saved, so the next print prefers it even when it was only taken as
        // the first bonded one.
        FolderPrefs.setBrotherPrinter(this, printer.address, printer.name)
        toast(getString(R.string.brother_bt_printing_saved, printer.name))
        BrotherBluetoothPrintService.printInventoryLabelAsync(
            this,
            printer,
            inventoryNumber,
            FolderPrefs.brotherBandWidthMm(this),
        ) { result ->
            runOnUiThread {
                // The print callback is moved to the UI thread first, because the toasts touch the
                // UI.
                when (result) {
                    is BrotherBluetoothPrintService.PrintResult.Success ->
                        toast(getString(R.string.brother_bt_print_ok))
                    is BrotherBluetoothPrintService.PrintResult.Failure ->
                        toast(result.message)
                }
            }
        }
    }

    private fun openCreateForm(number: String) {
        // Clears the focused item, so the item-specific actions do nothing until the new item is
        // saved.
        current = null
        findViewById<TextView>(R.id.txtWizardCreateNumber).text =
            getString(R.string.inventar_wizard_create_for, number)
        findViewById<EditText>(R.id.edtWizardName).setText(
            getString(R.string.inventar_quick_name_default, number),
        )
        findViewById<EditText>(R.id.edtWizardSerial).setText("")
        findViewById<EditText>(R.id.edtWizardNotes).setText("")

        // Entry 0 is the "none" label, so spinner position p stands for categories[p - 1];
        // saveCreate relies on this offset.
        val catNames = mutableListOf(getString(R.string.inventar_cat_none))
        catNames.addAll(categories.map { it.name })
        findViewById<Spinner>(R.id.spWizardCategory).adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, catNames)

        // Fixed type keys sent with the quick create. Their labels are shown in the same order, so
        // a spinner position maps back to a key.
        val wpKeys = listOf("technik", "splice", "measure", "blow")
        val wpLabels = wpKeys.map {
            when (it) {
                "splice" -> getString(R.string.technik_cat_splice)
                "measure" -> getString(R.string.technik_cat_measure)
                "blow" -> getString(R.string.technik_cat_blow)
                else -> getString(R.string.technik_cat_technik)
            }
        }
        findViewById<Spinner>(R.id.spWizardWpType).adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, wpLabels)
        // Stores the key list on the spinner, so saveCreate can map the selected position back to
        // a key without rebuilding the list.
        findViewById<Spinner>(R.id.spWizardWpType).tag = wpKeys

        // The number field also holds the number that saveCreate reads, so it is written back
        // here.
        edtNumber.setText(number)
        showStep(3)
    }

    private fun saveCreate() {
        val number = edtNumber.text?.toString()?.trim().orEmpty()
        val name = findViewById<EditText>(R.id.edtWizardName).text?.toString()?.trim().orEmpty()
        // A missing number or name only shows the name hint, with no network call.
        if (number.isEmpty() || name.isEmpty()) {
            toast(getString(R.string.inventar_edit_name))
            return
        }
        val (base, token) = baseToken() ?: return
        val wpKeys = (findViewById<Spinner>(R.id.spWizardWpType).tag as? List<*>)
            ?.filterIsInstance<String>() ?: listOf("technik")
        // The selected position is clamped at 0, so an unset spinner (-1) picks the first key. A
        // missing tag or an out-of-range position falls back to "technik".
        val wpType = wpKeys.getOrElse(
            findViewById<Spinner>(R.id.spWizardWpType).selectedItemPosition.coerceAtLeast(0)
        ) { "technik" }
        val catPos = findViewById<Spinner>(R.id.spWizardCategory).selectedItemPosition
        // Position 0 ("none") sends no category. Position 2 sends categories[1].id, and a position
        // beyond the list also sends null.
        val categoryId = if (catPos > 0) categories.getOrNull(catPos - 1)?.id else null
        val serial = findViewById<EditText>(R.id.edtWizardSerial).text?.toString()?.trim()
        val notes = findViewById<EditText>(R.id.edtWizardNotes).text?.toString()?.trim()

        io.execute {
            val (created, err) = NetDateApiClient.inventoryQuickCreate(
                base, token, number, name, wpType, userAgent = DeviceInstall.userAgent(this),
            )
            var updated = created
            var message = err
            // The second update call runs only after a successful create and only when a category,
            // serial or notes were given.
            if (created != null && (categoryId != null || !serial.isNullOrBlank() || !notes.isNullOrBlank())) {
                val (u, e2) = NetDateApiClient.updateInventoryEquipment(
                    base, token, created.id, name, serial, notes, categoryId,
                    DeviceInstall.userAgent(this),
                )
                // If the update fails, updated keeps the created item, so the success toast and
                // the detail step still show and the update error is not displayed.
                if (u != null) updated = u else if (e2 != null) message = e2
            }
            runOnUiThread {
                if (updated != null) {
                    toast(getString(R.string.inventar_created_ok))
                    showEquipmentDetail(updated)
                } else {
                    toast(message ?: getString(R.string.inventar_action_fail))
                }
            }
        }
    }

    private fun loadTargetsAndShow(mode: Int) {
        val (base, token) = baseToken() ?: return
        targetMode = mode
        io.execute {
            val res = NetDateApiClient.fetchInventoryAssignees(
                base, token, DeviceInstall.userAgent(this),
            )
            runOnUiThread {
                employees = res.employees
                vehicles = res.vehicles
                // Both lists are stored before the check. An empty list for the requested mode
                // shows a hint and leaves the current step unchanged.
                if (mode == TARGET_EMPLOYEE && employees.isEmpty()) {
                    toast(getString(R.string.inventar_no_employees))
                    return@runOnUiThread
                }
                if (mode == TARGET_VEHICLE && vehicles.isEmpty()) {
                    toast(getString(R.string.inventar_no_targets))
                    return@runOnUiThread
                }
                // Clearing the filter triggers the text watcher, and the explicit call then
                // renders the full unfiltered list again before switching to step 2.
                findViewById<EditText>(R.id.edtWizardTargetFilter).setText("")
                renderTargetList("")
                showStep(2)
            }
        }
    }

    private fun renderTargetList(query: String) {
        // Matching is case-insensitive substring search. The query " ab " matches the name "Abel",
        // and for employees it also matches a short code such as "AB".
        val q = query.trim().lowercase(Locale.ROOT)
        // Each row captures its own checkout call. Employees pass only the employee id, vehicles
        // pass only the vehicle id, and the name becomes the confirmation label.
        filteredTargets = when (targetMode) {
            TARGET_EMPLOYEE -> employees
                .filter { emp ->
                    q.isEmpty() || emp.name.lowercase(Locale.ROOT).contains(q) ||
                        (emp.shortCode?.lowercase(Locale.ROOT)?.contains(q) == true)
                }
                .map { emp -> emp.name to { checkout(emp.id, null, emp.name) } }
            TARGET_VEHICLE -> vehicles
                .filter { veh -> q.isEmpty() || veh.name.lowercase(Locale.ROOT).contains(q) }
                .map { veh -> veh.name to { checkout(null, veh.id, veh.name) } }
            else -> emptyList()
        }
        findViewById<ListView>(R.id.listWizardTargets).adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            filteredTargets.map { it.first },
        )
    }

    private fun checkout(empId: Int?, vehId: Int?, label: String) {
        // Does nothing without a focused item or a login. On success the returned item replaces
        // current before the done step is shown.
        val eq = current ?: return
        val (base, token) = baseToken() ?: return
        io.execute {
            val (updated, err) = NetDateApiClient.inventoryCheckout(
                base, token, eq.id, empId, vehId, userAgent = DeviceInstall.userAgent(this),
            )
            runOnUiThread {
                if (updated != null) {
                    current = updated
                    showDone(getString(R.string.inventar_assigned_ok, label))
                } else {
                    toast(err ?: getString(R.string.inventar_action_fail))
                }
            }
        }
    }

    /**
     * Calls inventoryCheckin for the given item. On success the returned item becomes current and
     * the done step shows the return message.
     */
    private fun returnToStorage(eq: NetDateApiClient.ApiEquipment) {
        val (base, token) = baseToken() ?: return
        io.execute {
            val (updated, err) = NetDateApiClient.inventoryCheckin(
                base, token, eq.id, DeviceInstall.userAgent(this),
            )
            runOnUiThread {
                if (updated != null) {
                    current = updated
                    showDone(getString(R.string.inventar_returned_ok))
                } else {
                    toast(err ?: getString(R.string.inventar_action_fail))
                }
            }
        }
    }

    /**
     * Index 4 falls into the else branch of showStep, which sets the done step label.
     */
    private fun showDone(message: String) {
        findViewById<TextView>(R.id.txtWizardDone).text = message
        showStep(4)
    }

    override fun onDestroy() {
        // Stops the executor from taking new tasks; tasks that were already submitted still run.
        io.shutdown()
        super.onDestroy()
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
