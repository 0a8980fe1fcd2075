/*
 * Shows the fleet's vehicles and trailers as cards, with a chip row that narrows the list to
 * vehicles, trailers or entries with warnings. kfzAllItems holds every loaded entry, and
 * applyKfzFilter copies the matching subset into kfzItems, then notifies kfzAdapter. Warning texts
 * come from a per-id reason map when one is present; otherwise they are worked out on the device
 * from the odometer, inspection dates and service dates. The same reasons drive both the warnings
 * filter and the warning line on each card. Date helpers convert between ISO and German
 * day.month.year strings and grade due dates by how many days remain.
 */
package de.valrenia.montageablage

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.chip.Chip

class MainActivity : AppCompatActivity() {

    private lateinit var listKfz: ListView
    private lateinit var txtKfzEmpty: TextView
    private lateinit var chipKfzAll: Chip
    private lateinit var chipKfzVehicles: Chip
    private lateinit var chipKfzTrailers: Chip

    private lateinit var chipKfzWarnings: Chip
    private val kfzAllItems = mutableListOf<NetDateApiClient.ApiVehicle>()
    /**
     * Only applyKfzFilter clears and refills this list, so the same instance is kept for the
     * adapter.
     */
    private val kfzItems = mutableListOf<NetDateApiClient.ApiVehicle>()
    private var kfzAdapter: BaseAdapter? = null
    private var kfzFilterMode = 0 // 0 = all, 1 = vehicles, 2 = trailers, 3 = warnings
    /**
     * An id in this set counts as having a warning even when no reason text exists for it.
     */
    private var kfzWarningIds: Set<Int> = emptySet()
    /**
     * A non-empty entry here replaces the reasons computed on the device for that id.
     */
    private var kfzWarningReasons: Map<Int, List<String>> = emptyMap()

    /**
     * Only the first 10 characters are parsed, so a timestamp such as "2021-03-15T08:00" works.
     * With today at 2023-05-20 that gives 2 years 2 months, shown as "2 J. 2 Mon.". A future date
     * makes both parts negative, which are clamped to 0 and show "< 1 Mon.". Unparseable input
     * shows "—".
     */
    private fun formatEquipmentAge(isoDate: String): String {
        return try {
            val start = java.time.LocalDate.parse(isoDate.take(10))
            val now = java.time.LocalDate.now()
            val period = java.time.Period.between(start, now)
            val y = period.years.coerceAtLeast(0)
            val m = period.months.coerceAtLeast(0)
            when {
                y > 0 && m > 0 -> "$y J. $m Mon."
                y > 0 -> "$y J."
                m > 0 -> "$m Mon."
                else -> "< 1 Mon."
            }
        } catch (_: Exception) {
            "—"
        }
    }

    /**
     * The mode is stored before applyKfzFilter runs, because the filter reads kfzFilterMode.
     * Exactly one chip ends up checked.
     */
    private fun setKfzFilter(mode: Int) {
        kfzFilterMode = mode
        chipKfzAll.isChecked = mode == 0
        chipKfzVehicles.isChecked = mode == 1
        chipKfzTrailers.isChecked = mode == 2
        chipKfzWarnings.isChecked = mode == 3
        applyKfzFilter()
    }

    private fun vehicleHasWarning(v: NetDateApiClient.ApiVehicle): Boolean {
        if (v.id in kfzWarningIds) return true
        return warningReasonsFor(v).isNotEmpty()
    }

    /**
     * Checks run in a fixed order: odometer, inspection date, service date, then service
     * kilometres. Any entry may add a reason.
     */
    private fun warningReasonsFor(v: NetDateApiClient.ApiVehicle): List<String> {
        kfzWarningReasons[v.id]?.let { if (it.isNotEmpty()) return it }
        val reasons = mutableListOf<String>()
        if (!v.isTrailer) {
            // A missing-kilometres warning needs both the reading and its date to be absent.
            // Trailers are never checked for odometer data.
            if (v.odometerKm == null && v.odometerReadAt.isNullOrBlank()) {
                reasons.add(getString(R.string.kfz_warn_no_km))
            }
            if (!v.odometerReadAt.isNullOrBlank()) {
                try {
                    val read = java.time.LocalDate.parse(v.odometerReadAt.take(10))
                    val days = java.time.temporal.ChronoUnit.DAYS.between(
                        read,
                        java.time.LocalDate.now(),
                    ).toInt()
                    // A reading dated 400 days ago adds the stale warning with 400 as its
                    // argument. An unparseable date adds nothing.
                    if (days > 365) {
                        reasons.add(getString(R.string.kfz_warn_km_stale, days))
                    }
                } catch (_: Exception) {
                }
            }
        }
        // The days value is null when the date is missing or unparseable, so no warning is added.
        // For example, 30 days left gives "soon" and -3 gives "overdue".
        dueInfoForIso(v.nextTuvDate).days?.let { d ->
            if (d <= 45) {
                reasons.add(
                    if (d < 0) getString(R.string.kfz_warn_tuv_overdue)
                    else getString(R.string.kfz_warn_tuv_soon),
                )
            }
        }
        dueInfoForIso(v.nextServiceDate).days?.let { d ->
            if (d <= 45) {
                reasons.add(
                    if (d < 0) getString(R.string.kfz_warn_service_overdue)
                    else getString(R.string.kfz_warn_service_soon),
                )
            }
        }
        val next = v.nextServiceKm
        val odo = v.odometerKm
        // With next 150000 and odometer 148500, 1500 km remain, so the "soon" warning shows 1500.
        // At 150000 or beyond, remain is 0 or less and the entry is overdue.
        if (!v.isTrailer && next != null && odo != null) {
            val remain = next - odo
            if (remain <= 0) {
                reasons.add(getString(R.string.kfz_warn_service_km_overdue))
            } else if (remain <= 2000) {
                reasons.add(getString(R.string.kfz_warn_service_km_soon, remain))
            }
        }
        // Duplicate texts, such as identical strings from two checks, appear only once.
        return reasons.distinct()
    }

    private fun applyKfzFilter() {
        kfzItems.clear()
        val filtered = kfzAllItems.filter { v ->
            when (kfzFilterMode) {
                1 -> !v.isTrailer
                2 -> v.isTrailer
                3 -> vehicleHasWarning(v)
                else -> true
            }
        }
        kfzItems.addAll(filtered)
        // The adapter may still be null before the list is set up; in that case only the data and
        // visibility change.
        kfzAdapter?.notifyDataSetChanged()
        val empty = kfzItems.isEmpty()
        txtKfzEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        if (empty) {
            // This tells apart having no entries at all from a filter that matched none of them.
            txtKfzEmpty.text = if (kfzAllItems.isEmpty()) {
                getString(R.string.kfz_empty)
            } else {
                getString(R.string.kfz_filter_empty)
            }
        }
        listKfz.visibility = if (empty) View.GONE else View.VISIBLE
    }

    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    /**
     * A null or unknown status falls back to the available label. fleetStatusColor uses the same
     * rule with the ok color.
     */
    private fun fleetStatusLabel(status: String?): String = when (status) {
        "workshop" -> getString(R.string.kfz_status_workshop)
        "defective" -> getString(R.string.kfz_status_defective)
        else -> getString(R.string.kfz_status_available)
    }

    private fun fleetStatusColor(status: String?): Int = when (status) {
        "workshop" -> getColor(R.color.nd_warn)
        "defective" -> getColor(R.color.nd_danger)
        else -> getColor(R.color.nd_ok)
    }

    private fun formatKm(km: Int?): String {
        if (km == null) return getString(R.string.kfz_km_none)
        // German grouping uses dots, so 123456 becomes "123.456 km".
        val formatted = String.format(java.util.Locale.GERMANY, "%,d", km)
        return "$formatted km"
    }

    private fun formatDeDateFull(iso: String?): String {
        // The literal text "null" is treated like a missing value.
        if (iso.isNullOrBlank() || iso.equals("null", ignoreCase = true)) return "—"
        val date = iso.take(10)
        // Input whose first 10 characters are not yyyy-MM-dd is returned unchanged.
        // "2024-07-01T10:00" becomes "01.07.2024".
        if (!date.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) return iso
        val parts = date.split("-")
        return "${parts[2]}.${parts[1]}.${parts[0]}"
    }

    /**
     * This is the reverse of the German format. "5.3.2024" becomes "2024-03-05", and empty or "—"
     * becomes "". Any other text comes back trimmed but otherwise unchanged.
     */
    private fun parseDeOrIsoDate(raw: String?): String {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty() || s == "—") return ""
        if (s.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) return s
        Regex("^(\\d{1,2})\\.(\\d{1,2})\\.(\\d{4})$").matchEntire(s)?.let { m ->
            val d = m.groupValues[1].toInt().toString().padStart(2, '0')
            val mo = m.groupValues[2].toInt().toString().padStart(2, '0')
            return "${m.groupValues[3]}-$mo-$d"
        }
        return s
    }

    private fun dueInfoForIso(iso: String?): DueInfo {
        // Unlike the other helpers, the whole string must be yyyy-MM-dd, so a trailing time
        // component is treated as missing.
        if (iso.isNullOrBlank() || !iso.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
            return DueInfo(null, "—", getColor(R.color.nd_muted))
        }
        return try {
            val due = java.time.LocalDate.parse(iso)
            val today = java.time.LocalDate.now()
            // The count is positive when the due date lies in the future.
            val days = java.time.temporal.ChronoUnit.DAYS.between(today, due).toInt()
            when {
                days < 0 -> DueInfo(days, getString(R.string.kfz_due_overdue), getColor(R.color.nd_danger))
                days == 0 -> DueInfo(0, getString(R.string.kfz_due_today), getColor(R.color.nd_warn))
                days <= 45 -> DueInfo(days, getString(R.string.kfz_due_days, days), getColor(R.color.nd_warn))
                else -> DueInfo(days, getString(R.string.kfz_due_ok), getColor(R.color.nd_ok))
            }
        } catch (_: Exception) {
            // Strings that match the pattern but are not real dates, such as month 13, end up here
            // and show the raw text in muted color.
            DueInfo(null, iso, getColor(R.color.nd_muted))
        }
    }

    private fun bindTuvDisc(
        sticker: TuvInspectionSticker,
        hintTv: TextView,
        iso: String?,
        hideIfMissing: View? = null,
    ) {
        // When the date is missing, the optional extra view is hidden and the sticker is cleared,
        // so a reused view shows nothing stale.
        if (iso.isNullOrBlank() || !iso.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
            hideIfMissing?.visibility = View.GONE
            sticker.setDueDateIso(null)
            hintTv.text = "—"
            hintTv.setTextColor(getColor(R.color.nd_muted))
            return
        }
        hideIfMissing?.visibility = View.VISIBLE
        sticker.setDueDateIso(iso)
        val info = dueInfoForIso(iso)
        hintTv.text = buildString {
            append(formatDeDateFull(iso))
            // The status label is appended after the German date only when it is a real label and
            // not the dash placeholder.
            if (info.label != "—") {
                append(" · ")
                append(info.label)
            }
        }
        hintTv.setTextColor(info.color)
    }

    private fun bindKfzCard(view: View, v: NetDateApiClient.ApiVehicle) {
        view.findViewById<TextView>(R.id.txtKfzName).text = buildString {
            append(v.name.ifBlank { "Fahrzeug #${v.id}" })
            if (v.isTrailer) append(" · ").append(getString(R.string.kfz_trailer))
        }
        val statusTv = view.findViewById<TextView>(R.id.txtKfzStatus)
        statusTv.text = fleetStatusLabel(v.fleetStatus)
        // mutate() lets the pill color change for this view without recoloring other views that
        // share the same background drawable. If the background is not a GradientDrawable, a new
        // pill with fully rounded ends is created.
        val shape = statusTv.background?.mutate() as? GradientDrawable
            ?: GradientDrawable().apply {
                this.shape = GradientDrawable.RECTANGLE
                cornerRadius = 999f
            }
        shape.setColor(fleetStatusColor(v.fleetStatus))
        statusTv.background = shape
        val plateSlot = view.findViewById<FrameLayout>(R.id.kfzPlateSlot)
        // Reused card views still hold the previous plate, so the slot is emptied before new
        // content is added.
        plateSlot.removeAllViews()
        val plateText = v.kennzeichen
        if (!plateText.isNullOrBlank()) {
            plateSlot.addView(
                GermanLicensePlate.createView(this, plateText, GermanLicensePlate.Size.SMALL),
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL,
                ),
            )
        } else {
            val emptyPlate = TextView(this).apply {
                text = getString(R.string.kfz_no_plate)
                setTextColor(getColor(R.color.nd_muted))
                textSize = 12f
            }
            plateSlot.addView(
                emptyPlate,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL,
                ),
            )
        }
        val warnTv = view.findViewById<TextView>(R.id.txtKfzWarning)
        val reasons = warningReasonsFor(v)
        if (reasons.isNotEmpty()) {
            warnTv.visibility = View.VISIBLE
            warnTv.text = reasons.joinToString(" · ")
            // Critical reasons are detected by their text, so the red color depends on the wording
            // of the localized strings. Any other reason gets the warning color.
            val hasCritical = reasons.any {
                it.contains("überfällig", true) || it.contains("Kein KM", true)
            }
            warnTv.setTextColor(
                if (hasCritical) getColor(R.color.nd_danger) else getColor(R.color.nd_warn),
            )
        } else {
            warnTv.visibility = View.GONE
        }
    }

}
