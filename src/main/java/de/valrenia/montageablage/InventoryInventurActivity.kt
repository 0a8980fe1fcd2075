/*
 * Runs a three-page inventory count inside a ViewFlipper. Page 0 lists count sessions. Page 1
 * shows holder tiles of the chosen kind, and tapping a tile creates a session. Page 2 shows that
 * session's lines with checkboxes and notes. Every server call goes through NetDateApiClient on
 * one background executor and posts its result back with runOnUiThread, where the refresh spinner
 * stops and errors are toasted. The open session is kept in current and its editable copy in
 * lines; saving, status changes and the Excel export send a snapshot of lines and rebind page 2
 * from the session the server returns.
 */
package de.valrenia.montageablage

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import java.io.File
import java.time.LocalDate
import java.util.concurrent.Executors

/**
 * Mobile Inventur: Session-Liste → Inhaber-Kacheln (Session per Tap) → vorbelegte Protokoll-Liste.
 */
class InventoryInventurActivity : AppCompatActivity() {

    /**
     * A single-thread executor, so requests run one at a time in the order they were submitted; a
     * save queued before a status change always reaches the server first.
     */
    private val io = Executors.newSingleThreadExecutor()

    private lateinit var flipper: ViewFlipper
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var listSessions: ListView
    private lateinit var gridHolders: GridView
    private lateinit var listLines: ListView
    private lateinit var spKind: Spinner
    private lateinit var txtEmpty: TextView
    private lateinit var txtDetailHead: TextView
    private lateinit var txtDetailMeta: TextView
    private lateinit var btnDone: MaterialButton

    /**
     * Backs SessionAdapter. It is replaced only after a successful load, so a failed refresh keeps
     * showing the previous list.
     */
    private var sessions: List<NetDateApiClient.InventurSessionSummary> = emptyList()
    private var holders: List<NetDateApiClient.InventurHolderOption> = emptyList()
    /**
     * Null until a session has been created or opened, and reset to null after a delete; save,
     * status, export and delete all return early while it is null.
     */
    private var current: NetDateApiClient.InventurSessionDetail? = null
    /**
     * Editable copies of the current session's lines. The checkboxes and note fields write
     * straight into these objects, and nothing reaches the server until a save sends a snapshot.
     */
    private var lines: MutableList<NetDateApiClient.InventurLine> = mutableListOf()

    /**
     * Lazy because getString needs the activity's resources, which are first read in onCreate. The
     * list index must match the spinner position, and the second value of each pair is the kind
     * code sent to the server.
     */
    private val kindLabels by lazy {
        listOf(
            getString(R.string.inventur_kind_employee) to "employee",
            getString(R.string.inventur_kind_vehicle) to "vehicle",
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The rights check runs before setContentView; finishing and returning here means none of
        // the lateinit views are ever touched.
        if (!FolderPrefs.inventoryCanManage(this)) {
            toast(getString(R.string.inventar_wizard_no_rights))
            finish()
            return
        }
        setContentView(R.layout.activity_inventory_inventur)

        findViewById<MaterialToolbar>(R.id.toolbarInventur).setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        flipper = findViewById(R.id.flipInventur)
        swipe = findViewById(R.id.swipeInventur)
        listSessions = findViewById(R.id.listInventurSessions)
        gridHolders = findViewById(R.id.gridInventurHolders)
        listLines = findViewById(R.id.listInventurLines)
        txtEmpty = findViewById(R.id.txtInventurEmpty)
        txtDetailHead = findViewById(R.id.txtInventurDetailHead)
        txtDetailMeta = findViewById(R.id.txtInventurDetailMeta)
        spKind = findViewById(R.id.spInventurKind)
        btnDone = findViewById(R.id.btnInventurDone)

        spKind.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, kindLabels.map { it.first })
        spKind.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner also reports its initial selection once laid out, so holders are
                // reloaded only while the holder page is showing.
                if (flipper.displayedChild == 1) loadHolders()
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }

        findViewById<MaterialButton>(R.id.btnInventurNew).setOnClickListener { showCreate() }
        findViewById<MaterialButton>(R.id.btnInventurExcel).setOnClickListener { exportExcelProtocol() }

        findViewById<MaterialButton>(R.id.btnInventurSave).setOnClickListener { saveLines(after = null) }
        findViewById<MaterialButton>(R.id.btnInventurAllYes).setOnClickListener {
            // Marks every line present in memory only; the change is lost unless the user saves,
            // marks done or exports.
            lines.forEach { it.vorhanden = true }
            (listLines.adapter as? BaseAdapter)?.notifyDataSetChanged()
        }
        btnDone.setOnClickListener { markDoneOrReopen() }
        findViewById<MaterialButton>(R.id.btnInventurDelete).setOnClickListener { confirmDelete() }

        listSessions.setOnItemClickListener { _, _, position, _ ->
            sessions.getOrNull(position)?.let { openSession(it.id) }
        }
        gridHolders.setOnItemClickListener { _, _, position, _ ->
            holders.getOrNull(position)?.let { createSession(it) }
        }
        // Each page refreshes its own data. On the detail page this re-fetches the session, and
        // bindDetail then replaces lines, so unsaved checkbox and note edits are dropped.
        swipe.setOnRefreshListener {
            when (flipper.displayedChild) {
                0 -> loadSessions()
                1 -> loadHolders()
                2 -> {
                    current?.summary?.let { openSession(it.id) }
                        ?: run { swipe.isRefreshing = false }
                }
                else -> swipe.isRefreshing = false
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Pages 1 and 2 step back to the list. On the list page the callback disables
                // itself so the next dispatch falls through to the default handling, which closes
                // the activity.
                if (flipper.displayedChild == 1 || flipper.displayedChild == 2) showList()
                else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        showList()
        loadSessions()
    }

    /**
     * Returns the stored API base URL and token, or null when either is blank. In that case it
     * also stops a refresh spinner that swipe-to-refresh may already have started, so callers can
     * simply return.
     */
    private fun baseToken(): Pair<String, String>? {
        val base = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        if (base.isBlank() || token.isBlank()) {
            swipe.isRefreshing = false
            toast(getString(R.string.appt_need_login))
            return null
        }
        return base to token
    }

    private fun showList() {
        flipper.displayedChild = 0
        findViewById<MaterialToolbar>(R.id.toolbarInventur).title = getString(R.string.inventur_title)
        swipe.isEnabled = true
    }

    private fun showCreate() {
        flipper.displayedChild = 1
        findViewById<MaterialToolbar>(R.id.toolbarInventur).title = getString(R.string.inventur_new)
        loadHolders()
    }

    private fun showDetail() {
        flipper.displayedChild = 2
        findViewById<MaterialToolbar>(R.id.toolbarInventur).title = getString(R.string.inventur_detail)
    }

    /**
     * Fetches the session summaries off the main thread, then rebuilds the adapter and shows the
     * empty hint when the list is empty.
     */
    private fun loadSessions() {
        val (base, token) = baseToken() ?: return
        swipe.isRefreshing = true
        io.execute {
            val r = NetDateApiClient.fetchInventurSessions(base, token, DeviceInstall.userAgent(this))
            runOnUiThread {
                swipe.isRefreshing = false
                if (!r.success) {
                    toast(r.error ?: getString(R.string.inventur_load_fail))
                    return@runOnUiThread
                }
                sessions = r.items
                listSessions.adapter = SessionAdapter()
                txtEmpty.visibility = if (sessions.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    private fun loadHolders() {
        val (base, token) = baseToken() ?: return
        // Falls back to "employee" if the spinner position does not match an entry in kindLabels.
        val kind = kindLabels.getOrNull(spKind.selectedItemPosition)?.second ?: "employee"
        val vehicles = kind == "vehicle"
        // Vehicle tiles carry a plate view and use one column; employee tiles use two.
        gridHolders.numColumns = if (vehicles) 1 else 2
        swipe.isRefreshing = true
        io.execute {
            val r = NetDateApiClient.fetchInventurHolders(base, token, kind, DeviceInstall.userAgent(this))
            var list = if (r.success) r.items else emptyList()
            // Vehicle holders are enriched on the background thread. The plate comes from the
            // holder's own kennzeichen, else from the vehicle list entry with the same id, else
            // from the label suffix. For example, label "Modell · 7582" with no plate anywhere
            // gives "7582".
            if (r.success && vehicles && list.isNotEmpty()) {
                // Only the first component of the vehicle result is used. If it is empty, the
                // branch below falls back to the label suffix alone.
                val plates = NetDateApiClient.fetchVehicles(base, token, true, userAgent = DeviceInstall.userAgent(this)).component1()
                if (plates.isNotEmpty()) {
                    val byId = plates.associateBy { it.id }
                    list = list.map { h ->
                        val v = byId[h.id]
                        val kfz = h.kennzeichen?.trim().orEmpty()
                            .ifBlank { v?.kennzeichen?.trim().orEmpty() }
                            .ifBlank { plateFromLabel(h.label) }
                        // The name comes from the holder's name, else the matched vehicle's name,
                        // else the whole label.
                        val name = h.name.trim().orEmpty().ifBlank { v?.name?.trim().orEmpty() }.ifBlank { h.label }
                        // A blank plate is stored as null, so tiles show the "no plate" text
                        // instead of an empty plate view.
                        h.copy(name = name, kennzeichen = kfz.takeIf { it.isNotEmpty() })
                    }
                } else {
                    list = list.map { h ->
                        val kfz = h.kennzeichen?.trim().orEmpty().ifBlank { plateFromLabel(h.label) }
                        h.copy(kennzeichen = kfz.takeIf { it.isNotEmpty() })
                    }
                }
            }
            runOnUiThread {
                swipe.isRefreshing = false
                if (!r.success) {
                    toast(r.error ?: getString(R.string.inventur_load_fail))
                    return@runOnUiThread
                }
                // Holders are replaced only on success; after a failure the grid keeps its
                // previous tiles.
                holders = list
                gridHolders.adapter = HolderTileAdapter(vehicles)
            }
        }
    }

    /** Kennzeichen aus dem Label: "Modell · 7582" → 7582. */
    private fun plateFromLabel(label: String): String {
        // Splits only at the first " · ". "A · B · C" yields "B · C", and a label with no
        // separator yields an empty string.
        val parts = label.split(" · ", limit = 2)
        return if (parts.size == 2) parts[1].trim() else ""
    }

    private fun createSession(holder: NetDateApiClient.InventurHolderOption) {
        val (base, token) = baseToken() ?: return
        // The kind is read again at tap time, so it follows the spinner's current position rather
        // than the kind the tiles were loaded with.
        val kind = kindLabels.getOrNull(spKind.selectedItemPosition)?.second ?: "employee"
        swipe.isRefreshing = true
        io.execute {
            // The count date is the device's local date in ISO form (yyyy-MM-dd), as
            // LocalDate.toString produces.
            val r = NetDateApiClient.createInventurSession(
                base, token, kind, holder.id,
                LocalDate.now().toString(),
                DeviceInstall.userAgent(this),
            )
            runOnUiThread {
                swipe.isRefreshing = false
                if (!r.success || r.session == null) {
                    toast(r.error ?: getString(R.string.inventur_create_fail))
                    return@runOnUiThread
                }
                toast(getString(R.string.inventur_created))
                bindDetail(r.session)
                showDetail()
            }
        }
    }

    private fun openSession(id: Int) {
        val (base, token) = baseToken() ?: return
        swipe.isRefreshing = true
        io.execute {
            val r = NetDateApiClient.fetchInventurSession(base, token, id, DeviceInstall.userAgent(this))
            runOnUiThread {
                swipe.isRefreshing = false
                if (!r.success || r.session == null) {
                    toast(r.error ?: getString(R.string.inventur_load_fail))
                    return@runOnUiThread
                }
                bindDetail(r.session)
                showDetail()
            }
        }
    }

    /**
     * Makes the given server session the current one and redraws page 2 from it. The holder type
     * "employee" shows the employee label, and any other value shows the vehicle label. The status
     * "done" shows as done, and any other value shows as open.
     */
    private fun bindDetail(session: NetDateApiClient.InventurSessionDetail) {
        current = session
        // Works on copies, so edits made through the adapter change lines but not the objects held
        // in current.
        lines = session.lines.map { it.copy(note = it.note, vorhanden = it.vorhanden) }.toMutableList()
        val s = session.summary
        val kindLabel = if (s.holderType == "employee") getString(R.string.inventur_kind_employee)
        else getString(R.string.inventur_kind_vehicle)
        txtDetailHead.text = s.holderLabel
        txtDetailMeta.text = buildString {
            append(formatDateDe(s.inventurDate))
            append(" · ")
            append(kindLabel)
            append(" · ")
            append(if (s.status == "done") getString(R.string.inventur_status_done) else getString(R.string.inventur_status_open))
            append(" · ")
            // Progress reads checked/total, for example 3 of 5 lines present shows "3/5" followed
            // by the localized "present" word.
            append("${s.checkedCount}/${s.lineCount} ${getString(R.string.inventur_vorhanden)}")
        }
        // The same button closes an open session or reopens a done one; its text follows the
        // status just bound.
        btnDone.text = if (s.status == "done") getString(R.string.inventur_reopen) else getString(R.string.inventur_mark_done)
        listLines.adapter = LineAdapter()
    }

    /**
     * When after is given, it runs only if the save succeeded and replaces the "saved" toast; on
     * failure it is not called.
     */
    private fun saveLines(after: (() -> Unit)? = null) {
        val detail = current ?: return
        val (base, token) = baseToken() ?: return
        swipe.isRefreshing = true
        // The snapshot is copied on the UI thread before the hand-off, so edits made while the
        // request runs do not change what is sent.
        val snapshot = lines.map { it.copy() }
        io.execute {
            val r = NetDateApiClient.updateInventurLines(base, token, detail.summary.id, snapshot, DeviceInstall.userAgent(this))
            runOnUiThread {
                swipe.isRefreshing = false
                if (!r.success || r.session == null) {
                    toast(r.error ?: getString(R.string.inventur_save_fail))
                    return@runOnUiThread
                }
                // The server's answer replaces lines, so the list then shows what was actually
                // stored.
                bindDetail(r.session)
                if (after != null) after() else toast(getString(R.string.inventur_saved))
            }
        }
    }

    private fun markDoneOrReopen() {
        val detail = current ?: return
        // The target status is taken from the session as it was before saving: "done" flips to
        // "open", and anything else becomes "done".
        val next = if (detail.summary.status == "done") "open" else "done"
        // Lines are saved first and the status request runs only after that save succeeds, so a
        // session is never closed with edits that were not sent.
        saveLines {
            // Credentials are read again because this runs later, inside the save callback.
            val (base, token) = baseToken() ?: return@saveLines
            swipe.isRefreshing = true
            io.execute {
                val r = NetDateApiClient.updateInventurSessionStatus(
                    base, token, detail.summary.id, next, DeviceInstall.userAgent(this),
                )
                runOnUiThread {
                    swipe.isRefreshing = false
                    if (!r.success || r.session == null) {
                        toast(r.error ?: getString(R.string.inventur_save_fail))
                        return@runOnUiThread
                    }
                    bindDetail(r.session)
                    toast(if (next == "done") getString(R.string.inventur_marked_done) else getString(R.string.inventur_reopened))
                }
            }
        }
    }

    /** Speichert die Zeilen und öffnet das vom Server erzeugte Excel-Protokoll. */
    private fun exportExcelProtocol() {
        val detail = current ?: return
        val (base, token) = baseToken() ?: return
        swipe.isRefreshing = true
        val snapshot = lines.map { it.copy() }
        io.execute {
            val sid = detail.summary.id
            // The save and the download run in one background task, so the protocol is requested
            // only after the save call has returned.
            val saveResult = NetDateApiClient.updateInventurLines(
                base, token, sid, snapshot, DeviceInstall.userAgent(this),
            )
            if (saveResult.success && saveResult.session != null) {
                // A successful save is bound on the UI thread, while the download continues in the
                // background.
                runOnUiThread { bindDetail(saveResult.session) }
            }
            val result = NetDateApiClient.downloadInventurExcel(
                base, token, detail.summary.id, DeviceInstall.userAgent(this),
            )
            runOnUiThread {
                swipe.isRefreshing = false
                if (!result.success || result.bytes == null) {
                    toast(result.error ?: getString(R.string.inventur_excel_fail))
                    return@runOnUiThread
                }
                try {
                    val dir = File(cacheDir, "export").apply { mkdirs() }
                    val safeName = (result.filename ?: "Inventur_Protokoll_${detail.summary.id}.xlsx")
                        .replace(Regex("""[^\w.\-äöüÄÖÜß]+"""), "_")
                    val file = File(dir, safeName)
                    // Files go into cacheDir/export and overwrite an earlier file of the same
                    // name.
                    file.writeBytes(result.bytes)
                    val mime = result.mimeType
                    // The authority must match a FileProvider declared in the manifest that covers
                    // the cache export directory; otherwise getUriForFile throws, and the catch
                    // below shows the message.
                    val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
                    val openIntent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, mime)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = mime
                        putExtra(Intent.EXTRA_STREAM, uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // The chooser offers sharing and lists the view intent as an extra first
                    // entry, so the user can either open or send the file; both intents grant read
                    // access to the content URI.
                    startActivity(
                        Intent.createChooser(shareIntent, getString(R.string.inventur_excel)).apply {
                            putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(openIntent))
                        },
                    )
                    toast(getString(R.string.inventur_excel_ok))
                } catch (e: Exception) {
                    toast(e.message ?: getString(R.string.inventur_excel_fail))
                }
            }
        }
    }

    /**
     * Asks for confirmation and only then deletes on the server. After success it clears current,
     * returns to the list and reloads the sessions.
     */
    private fun confirmDelete() {
        val detail = current ?: return
        AlertDialog.Builder(this)
            .setTitle(R.string.inventur_delete)
            .setMessage(R.string.inventur_delete_confirm)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.inventur_delete) { _, _ ->
                val (base, token) = baseToken() ?: return@setPositiveButton
                swipe.isRefreshing = true
                io.execute {
                    val (ok, err) = NetDateApiClient.deleteInventurSession(base, token, detail.summary.id, DeviceInstall.userAgent(this))
                    runOnUiThread {
                        swipe.isRefreshing = false
                        if (!ok) {
                            toast(err ?: getString(R.string.inventur_delete_fail))
                            return@runOnUiThread
                        }
                        toast(getString(R.string.inventur_deleted))
                        current = null
                        showList()
                        loadSessions()
                    }
                }
            }
            .show()
    }

    /**
     * Builds employee tiles or vehicle tiles depending on the mode fixed at construction;
     * loadHolders creates a new adapter whenever the kind changes.
     */
    private inner class HolderTileAdapter(private val vehicleMode: Boolean) : BaseAdapter() {
        override fun getCount() = holders.size
        override fun getItem(position: Int) = holders[position]
        override fun getItemId(position: Int) = holders[position].id.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val h = holders[position]
            if (vehicleMode) {
                // The view tag records which layout was inflated, so a recycled employee view is
                // never reused as a vehicle tile, and the reverse.
                val v = convertView?.takeIf { it.getTag(R.id.inventurVehPlateSlot) == "veh" }
                    ?: LayoutInflater.from(this@InventoryInventurActivity).inflate(R.layout.item_inventur_holder_veh, parent, false).apply {
                        setTag(R.id.inventurVehPlateSlot, "veh")
                    }
                val plateSlot = v.findViewById<android.widget.FrameLayout>(R.id.inventurVehPlateSlot)
                // Recycled tiles still hold the previous plate view, so the slot is emptied before
                // a new child is added.
                plateSlot.removeAllViews()
                val plate = h.kennzeichen?.trim().orEmpty()
                if (plate.isNotEmpty()) {
                    plateSlot.addView(
                        GermanLicensePlate.createView(
                            this@InventoryInventurActivity,
                            plate,
                            GermanLicensePlate.Size.SMALL,
                        ),
                    )
                } else {
                    plateSlot.addView(TextView(this@InventoryInventurActivity).apply {
                        text = getString(R.string.kfz_no_plate)
                        setTextColor(getColor(R.color.nd_muted))
                        textSize = 11f
                    })
                }
                v.findViewById<TextView>(R.id.txtInventurVehName).text = h.name.ifBlank { h.label }
                // The meta line is the device count, followed by " · " and the sub text when that
                // text is not blank.
                v.findViewById<TextView>(R.id.txtInventurVehMeta).text = buildString {
                    append(devicesLabel(h.itemCount))
                    val sub = h.sub
                    if (!sub.isNullOrBlank()) append(" · ").append(sub)
                }
                return v
            }
            val v = convertView?.takeIf { it.getTag(R.id.txtInventurHolderName) == "emp" }
                ?: LayoutInflater.from(this@InventoryInventurActivity).inflate(R.layout.item_inventur_holder_emp, parent, false).apply {
                    setTag(R.id.txtInventurHolderName, "emp")
                }
            v.findViewById<TextView>(R.id.txtInventurHolderName).text = h.name.ifBlank { h.label }
            v.findViewById<TextView>(R.id.txtInventurHolderMeta).text = devicesLabel(h.itemCount)
            return v
        }
    }

    private inner class SessionAdapter : BaseAdapter() {
        override fun getCount() = sessions.size
        override fun getItem(position: Int) = sessions[position]
        override fun getItemId(position: Int) = sessions[position].id.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val v = convertView ?: LayoutInflater.from(this@InventoryInventurActivity)
                .inflate(R.layout.item_inventur_session, parent, false)
            val s = sessions[position]
            v.findViewById<TextView>(R.id.txtInventurSessionTitle).text = s.holderLabel
            val kindShort = if (s.holderType == "employee") getString(R.string.inventur_kind_employee)
            else getString(R.string.inventur_kind_vehicle)
            val status = if (s.status == "done") getString(R.string.inventur_status_done)
            else getString(R.string.inventur_status_open)
            v.findViewById<TextView>(R.id.txtInventurSessionMeta).text =
                "${formatDateDe(s.inventurDate)} · $kindShort · $status"
            v.findViewById<TextView>(R.id.txtInventurSessionProgress).text =
                "${s.checkedCount}/${s.lineCount} ${getString(R.string.inventur_vorhanden)}" +
                    if (s.openCount > 0) ", ${s.openCount} offen" else ""
            return v
        }
    }

    private inner class LineAdapter : BaseAdapter() {
        override fun getCount() = lines.size
        override fun getItem(position: Int) = lines[position]
        override fun getItemId(position: Int) = lines[position].id.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val v = convertView ?: LayoutInflater.from(this@InventoryInventurActivity)
                .inflate(R.layout.item_inventur_line, parent, false)
            val line = lines[position]
            v.findViewById<TextView>(R.id.txtInventurLineNumber).text =
                line.inventoryNumber?.takeIf { it.isNotBlank() } ?: "—"
            v.findViewById<TextView>(R.id.txtInventurLineName).apply {
                text = line.name
                setTextColor(
                    getColor(
                        if (line.isAccessory) R.color.nd_muted else R.color.nd_text,
                    ),
                )
            }
            v.findViewById<CheckBox>(R.id.chkInventurVorhanden).apply {
                // The old listener is removed before isChecked is set. Otherwise, on a recycled
                // row, setting the state would write it into the line that row showed before.
                setOnCheckedChangeListener(null)
                // Any value other than true shows as unchecked.
                isChecked = line.vorhanden == true
                setOnCheckedChangeListener { _, checked -> line.vorhanden = checked }
            }
            val edt = v.findViewById<EditText>(R.id.edtInventurNote)
            (edt.tag as? TextWatcher)?.let { edt.removeTextChangedListener(it) }
            edt.setText(line.note.orEmpty())
            val watcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    // Notes are stored trimmed, and a blank note is stored as null.
                    line.note = s?.toString()?.trim()?.takeIf { it.isNotBlank() }
                }
            }
            edt.tag = watcher
            edt.addTextChangedListener(watcher)
            return v
        }
    }

    private fun formatDateDe(iso: String): String {
        // Only a full yyyy-MM-dd string is rewritten, as dd.MM.yyyy. Any other text is returned
        // unchanged, and a blank string shows as "—".
        val m = Regex("""(\d{4})-(\d{2})-(\d{2})""").matchEntire(iso) ?: return iso.ifBlank { "—" }
        val (y, mo, d) = m.destructured
        return "$d.$mo.$y"
    }

    /**
     * One device gives "1 Gerät", and any other count gets the plural ending, for example "0
     * Geräte" or "3 Geräte".
     */
    private fun devicesLabel(count: Int): String =
        "$count Gerät" + if (count == 1) "" else "e"

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    companion object {
        private const val PAGE_LIST = 0
        private const val PAGE_CREATE = 1
        private const val PAGE_DETAIL = 2

        /**
         * Builds the Intent that starts this screen from any Context.
         */
        fun intent(ctx: Context) = Intent(ctx, InventoryInventurActivity::class.java)
    }
}
