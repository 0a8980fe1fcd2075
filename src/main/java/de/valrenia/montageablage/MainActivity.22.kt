/*
 * Builds the vehicle detail dialog and the two server-loaded history dialogs for a vehicle.
 * showKfzDetail fills a freshly inflated layout from an ApiVehicle, hides each section whose data
 * is missing, derives the service text and hint, and wires buttons that open the event history,
 * change history, usage history or km report. Both history methods show a loading dialog and run
 * the blocking fetch on ioExecutor. They then switch back to the UI thread to close that dialog
 * and show an error, an empty notice or a scrollable text.
 */
package de.valrenia.montageablage

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import java.util.Locale
import java.util.concurrent.Executors

// This excerpt of MainActivity holds the vehicle detail dialog and the change and event
// history dialogs for vehicles. Members declared in other parts of the class that this part uses:
//   private fun warningReasonsFor(v: NetDateApiClient.ApiVehicle): List<String>
//   private fun dp(value: Int): Int
//   private fun fleetStatusLabel(status: String?): String
//   private fun fleetStatusColor(status: String?): Int
//   private fun formatKm(km: Int?): String
//   private fun formatDeDateFull(iso: String?): String
//   private fun dueInfoForIso(iso: String?): DueInfo
//   private fun bindTuvDisc(sticker: TuvInspectionSticker, view: TextView, s: String?, view1: View? = null)
//   private fun showKfzUsageHistory(v: NetDateApiClient.ApiVehicle)
//   private fun showKfzReportKmDialog(v: NetDateApiClient.ApiVehicle)
//   private fun formatInboxDateTime(raw: String?): String
//   private fun formatVehicleEventRow(activity: MainActivity, row: NetDateApiClient.VehicleEventItem): CharSequence
//   private class DueInfo
class MainActivity : AppCompatActivity() {
    /**
     * Single worker thread shared by both history fetches, so requests queue and run one at a time
     * in the order they were submitted.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    private fun showKfzDetail(v: NetDateApiClient.ApiVehicle) {
        val view = layoutInflater.inflate(R.layout.dialog_kfz_detail, null)
        val txtName = view.findViewById<TextView>(R.id.txtKfzDetailName)
        val txtStatus = view.findViewById<TextView>(R.id.txtKfzDetailStatus)
        val plateSlot = view.findViewById<FrameLayout>(R.id.kfzDetailPlateSlot)
        val kmBlock = view.findViewById<View>(R.id.kfzDetailKmBlock)
        val txtKm = view.findViewById<TextView>(R.id.txtKfzDetailKm)
        val txtKmAt = view.findViewById<TextView>(R.id.txtKfzDetailKmAt)
        val txtStationed = view.findViewById<TextView>(R.id.txtKfzDetailStationed)
        val tuvBlock = view.findViewById<View>(R.id.kfzDetailTuvBlock)
        val txtService = view.findViewById<TextView>(R.id.txtKfzDetailService)
        val txtServiceHint = view.findViewById<TextView>(R.id.txtKfzDetailServiceHint)
        val txtTires = view.findViewById<TextView>(R.id.txtKfzDetailTires)
        val txtAssigned = view.findViewById<TextView>(R.id.txtKfzDetailAssigned)
        val txtNotes = view.findViewById<TextView>(R.id.txtKfzDetailNotes)
        val btnKm = view.findViewById<MaterialButton>(R.id.btnKfzDetailKm)
        val btnKfzEvents = view.findViewById<MaterialButton>(R.id.btnKfzDetailEvents)
        val btnHistory = view.findViewById<MaterialButton>(R.id.btnKfzDetailHistory)
        val btnUsage = view.findViewById<MaterialButton>(R.id.btnKfzDetailUsage)
        val btnEdit = view.findViewById<MaterialButton>(R.id.btnKfzDetailEdit)
        val btnRequestKm = view.findViewById<MaterialButton>(R.id.btnKfzDetailRequestKm)
        // A blank or null name falls back to the generic nav_kfz label, and trailers get " · "
        // plus the trailer label appended.
        txtName.text = buildString {
            if (v.name.isNullOrBlank()) append(getString(R.string.nav_kfz)) else append(v.name)
            if (v.isTrailer) append(" · ").append(getString(R.string.kfz_trailer))
        }
        // mutate() gives this view its own drawable state before recolouring, so other views built
        // from the same background resource keep their colour; if the background is null or not a
        // GradientDrawable, a new pill-shaped one is built instead.
        txtStatus.text = fleetStatusLabel(v.fleetStatus)
        (txtStatus.background?.mutate() as? android.graphics.drawable.GradientDrawable)?.setColor(
            fleetStatusColor(v.fleetStatus)
        ) ?: run {
            // A 999f corner radius is larger than half of any normal badge height, so both ends
            // render fully rounded.
            txtStatus.background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = 999f
                setColor(fleetStatusColor(v.fleetStatus))
            }
        }
        // The slot is emptied first so it ends up holding exactly one child: either the plate view
        // or the placeholder text.
        plateSlot.removeAllViews()
        val plate = v.kennzeichen
        if (!plate.isNullOrBlank()) {
            plateSlot.addView(
                GermanLicensePlate.createView(this, plate, GermanLicensePlate.Size.LARGE),
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            )
        } else {
            val empty = TextView(this).apply {
                text = getString(R.string.kfz_no_plate)
                gravity = Gravity.CENTER
                setTextColor(getColor(R.color.nd_muted))
            }
            plateSlot.addView(empty)
        }
        // Trailers have no odometer, so the km block is hidden and the stationed project is shown
        // instead; motor vehicles get the reverse.
        if (v.isTrailer) {
            kmBlock.visibility = View.GONE
            txtStationed.visibility = View.VISIBLE
            txtStationed.text = if (!v.stationedProjectName.isNullOrBlank()) {
                getString(R.string.kfz_stationed_project, v.stationedProjectName)
            } else {
                getString(R.string.kfz_stationed_none)
            }
        } else {
            kmBlock.visibility = View.VISIBLE
            txtStationed.visibility = View.GONE
            txtKm.text = formatKm(v.odometerKm)
            // The reading date line appears only when a timestamp exists, so a km value without a
            // date shows no stale "at" line.
            if (v.odometerReadAt != null) {
                txtKmAt.visibility = View.VISIBLE
                txtKmAt.text = getString(R.string.kfz_km_at, formatDeDateFull(v.odometerReadAt))
            } else {
                txtKmAt.visibility = View.GONE
            }
        }
        // The TÜV block is shown for trailers and motor vehicles alike; bindTuvDisc receives the
        // disc view, the hint view and the ISO date.
        tuvBlock.visibility = View.VISIBLE
        bindTuvDisc(
            view.findViewById(R.id.viewKfzDetailTuvDisc),
            view.findViewById(R.id.txtKfzDetailTuvHint),
            v.nextTuvDate
        )
        // dueInfo is computed even when nextServiceDate is null, but it is only read in the date
        // branches below.
        val dueInfo = dueInfoForIso(v.nextServiceDate)
        // A service date takes precedence over a km target, and the km target applies only to
        // non-trailers, with German grouping, e.g. 120000 becomes "120.000".
        txtService.text = when {
            v.nextServiceDate != null -> formatDeDateFull(v.nextServiceDate)
            !v.isTrailer && v.nextServiceKm != null -> getString(
                R.string.kfz_service_km,
                String.format(Locale.GERMANY, "%,d", v.nextServiceKm!!)
            )
            else -> "—"
        }
        // The hint follows the same precedence. For the km case it needs both values: a target of
        // 150000 at 143500 km gives "noch 6.500 km", while a remaining distance of zero or less
        // shows the overdue text.
        txtServiceHint.text = when {
            v.nextServiceDate != null -> dueInfo.label
            !v.isTrailer && v.nextServiceKm != null && v.odometerKm != null -> {
                val remaining = v.nextServiceKm!! - v.odometerKm!!
                if (remaining <= 0) getString(R.string.kfz_due_overdue)
                else String.format(Locale.GERMANY, "noch %,d km", remaining)
            }
            else -> ""
        }
        // Only the date-based hint takes the due colour; a km hint stays muted even when it reads
        // overdue.
        txtServiceHint.setTextColor(
            if (v.nextServiceDate != null) dueInfo.color else getColor(R.color.nd_muted)
        )
        // If tireSet maps to a label, the tread is appended as " · 5,5 mm Profil" (Locale.GERMANY
        // gives a decimal comma); with no label but a known tread, only the tread is shown; with
        // neither, the list stays empty and the view is hidden.
        val tireLines = mutableListOf<String>()
        GermanVehicleLabels.tireSet(v.tireSet)?.let { tires ->
            val tread = v.tireTreadMm?.let { mm -> String.format(Locale.GERMANY, " · %.1f mm Profil", mm).orEmpty() }.orEmpty()
            tireLines.add(getString(R.string.kfz_tires, tires + tread))
        } ?: v.tireTreadMm?.let { mm ->
            tireLines.add(getString(R.string.kfz_tires, String.format(Locale.GERMANY, "%.1f mm Profil", mm)))
        }
        if (tireLines.isEmpty()) {
            txtTires.visibility = View.GONE
        } else {
            txtTires.visibility = View.VISIBLE
            txtTires.text = tireLines.joinToString("\n")
        }
        if (v.assignedEmployees.isNotEmpty()) {
            txtAssigned.visibility = View.VISIBLE
            txtAssigned.text = getString(
                R.string.kfz_assigned,
                v.assignedEmployees.joinToString(", ")
            )
        } else {
            txtAssigned.visibility = View.GONE
        }
        if (!v.notes.isNullOrBlank()) {
            txtNotes.visibility = View.VISIBLE
            txtNotes.text = getString(R.string.kfz_notes, v.notes)
        } else {
            txtNotes.visibility = View.GONE
        }
        val txtWarn = view.findViewById<TextView>(R.id.txtKfzDetailWarning)
        // The reasons are joined with " · " behind a prefix string, and the warning line is hidden
        // when there are none.
        val warningReasons = warningReasonsFor(v)
        if (warningReasons.isNotEmpty()) {
            txtWarn.visibility = View.VISIBLE
            txtWarn.text = getString(R.string.kfz_warn_prefix, warningReasons.joinToString(" · "))
        } else {
            txtWarn.visibility = View.GONE
        }
        // The dialog is created before the buttons are wired so the km handler can dismiss it.
        val detailDialog = AlertDialog.Builder(this)
            .setView(view)
            .setNegativeButton(R.string.kfz_close, null)
            .create()
        // Only non-trailers get a visible km button with a listener; reporting km closes the
        // detail dialog first, while the history buttons below leave it open underneath.
        if (!v.isTrailer) {
            btnKm.visibility = View.VISIBLE
            btnKm.setOnClickListener {
                detailDialog.dismiss()
                showKfzReportKmDialog(v)
            }
        }
        btnKfzEvents.setOnClickListener { showKfzEventsHistory(v) }
        btnHistory.setOnClickListener { showKfzChangeHistory(v) }
        btnUsage.setOnClickListener { showKfzUsageHistory(v) }
        // Edit and request-km are always hidden in this dialog, whatever the vehicle.
        btnEdit.visibility = View.GONE
        btnRequestKm.visibility = View.GONE
        detailDialog.show()
    }
    private fun showKfzChangeHistory(v: NetDateApiClient.ApiVehicle) {
        // The loading dialog appears at once and stays until the fetch returns or the user closes
        // it.
        val loading = AlertDialog.Builder(this)
            .setTitle(R.string.kfz_change_history)
            .setMessage(R.string.kfz_history_loading)
            .setNegativeButton(R.string.kfz_close, null)
            .show()
        // Base URL and token are read on the UI thread and captured, so the worker only touches
        // these local values.
        val baseUrl = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        ioExecutor.execute {
            // The fetch blocks on the worker thread and returns a pair of the entries and an
            // optional error message.
            val (entries, err) = NetDateApiClient.fetchVehicleHistory(
                baseUrl, token, v.id, DeviceInstall.userAgent(this)
            )
            runOnUiThread {
                // The user may already have closed the loading dialog with its Close button; the
                // result dialog is still shown in that case.
                if (loading.isShowing) loading.dismiss()
                // An error is shown only when no entries arrived; if entries came back together
                // with an error, the entries are shown and the error is ignored.
                if (err != null && entries.isEmpty()) {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.kfz_change_history)
                        .setMessage(err)
                        .setNegativeButton(R.string.kfz_close, null)
                        .show()
                    return@runOnUiThread
                }
                val message = if (entries.isEmpty()) {
                    getString(R.string.kfz_history_empty)
                } else {
                    // Each entry becomes its summary, then a line with the formatted timestamp
                    // plus " · name" when changedByName is set; entries are separated by a blank
                    // line.
                    entries.joinToString("\n\n") { row ->
                        "${row.summary}\n${formatInboxDateTime(row.changedAt)}" +
                            (row.changedByName?.let { " · $it" } ?: "")
                    }
                }
                // The text is wrapped in a ScrollView so long histories scroll inside the dialog,
                // and it is selectable so entries can be copied.
                val scroll = ScrollView(this).apply {
                    addView(TextView(this@MainActivity).apply {
                        text = message
                        setPadding(dp(24), dp(12), dp(24), dp(12))
                        textSize = 14f
                        setTextColor(getColor(R.color.nd_text))
                        setTextIsSelectable(true)
                    })
                }
                AlertDialog.Builder(this)
                    .setTitle(R.string.kfz_change_history)
                    .setView(scroll)
                    .setNegativeButton(R.string.kfz_close, null)
                    .show()
            }
        }
    }
    /**
     * Follows the same loading, error and empty flow as showKfzChangeHistory, but against the
     * events endpoint, with each row rendered by formatVehicleEventRow.
     */
    private fun showKfzEventsHistory(v: NetDateApiClient.ApiVehicle) {
        val loading = AlertDialog.Builder(this)
            .setTitle(R.string.kfz_events_history)
            .setMessage(R.string.kfz_history_loading)
            .setNegativeButton(R.string.kfz_close, null)
            .show()
        val baseUrl = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        ioExecutor.execute {
            val (entries, err) = NetDateApiClient.fetchVehicleEvents(
                baseUrl, token, v.id, DeviceInstall.userAgent(this)
            )
            runOnUiThread {
                if (loading.isShowing) loading.dismiss()
                // As in the change history, an error replaces the list only when the fetch
                // produced no rows at all.
                if (err != null && entries.isEmpty()) {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.kfz_events_history)
                        .setMessage(err)
                        .setNegativeButton(R.string.kfz_close, null)
                        .show()
                    return@runOnUiThread
                }
                val message = if (entries.isEmpty()) {
                    getString(R.string.kfz_events_empty)
                } else {
                    // Rows are separated by a blank line, and joinToString turns each formatted
                    // CharSequence into a single String.
                    entries.joinToString("\n\n") { row ->
                        formatVehicleEventRow(this, row)
                    }
                }
                val scroll = ScrollView(this).apply {
                    addView(TextView(this@MainActivity).apply {
                        text = message
                        setPadding(dp(24), dp(12), dp(24), dp(12))
                        textSize = 14f
                        setTextColor(getColor(R.color.nd_text))
                        setTextIsSelectable(true)
                    })
                }
                AlertDialog.Builder(this)
                    .setTitle(R.string.kfz_events_history)
                    .setView(scroll)
                    .setNegativeButton(R.string.kfz_close, null)
                    .show()
            }
        }
    }
}
