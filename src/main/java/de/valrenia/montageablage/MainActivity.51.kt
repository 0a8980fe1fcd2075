/*
 * Turns a deep-link Uri into day groups of work folders, taking them from clipboard JSON, a JSON
 * payload parameter or a plain folder list, each falling back to today's date and the saved day
 * prefix. The JSON path runs through parsePayloadJson and then parseGroupsArray, which turns each
 * group into ObjectMeta items and drops empty groups. Explorer rows kept in explorerEntries feed
 * the image check and the gallery, and anything that is not an image opens in an external app
 * through a chooser. AppointmentAdapter renders four kinds of calendar list items as tiles.
 */
package de.valrenia.montageablage

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.card.MaterialCardView
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Explorer rows currently listed; openExplorerGallery reads them in this order, so the gallery
     * shows images in list order.
     */
    private val explorerEntries: MutableList<ExplorerRow> = ArrayList<ExplorerRow>()

    /**
     * Builds the day groups from a deep link. Sources, in order: clipboard JSON ("clip=1"),
     * a JSON "payload" parameter, or a "|"-separated "folders" list with an optional "project".
     */
    private fun parseDayGroups(data: Uri): List<NetDateAppointmentMapper.DayGroup> {
        // A blank or missing prefix parameter falls back to the stored day prefix, so prefix is
        // never empty from the Uri side.
        val prefix = data.getQueryParameter("prefix")?.trim()?.ifEmpty { null }
            ?: FolderPrefs.getDayPrefix(this)
        val day = (data.getQueryParameter("day")?.trim() ?: "").ifEmpty { FolderHelper.todayYymmdd() }

        // With clip=1 the clipboard is the only source: non-JSON or unparsable clipboard text
        // returns an empty list rather than falling through to payload or folders.
        if (data.getQueryParameter("clip") == "1") {
            val clip = readClipboardText()?.trim() ?: ""
            if (clip.isNotEmpty() && (clip.startsWith("{") || clip.startsWith("["))) {
                val parsed = parsePayloadJson(clip, day, prefix)
                if (parsed != null) return parsed
            }
            return emptyList()
        }

        val payload = data.getQueryParameter("payload")
        if (!payload.isNullOrBlank()) {
            return parsePayloadJson(payload, day, prefix) ?: emptyList()
        }

        // Example: folders=" A | |B" with no project yields one group "Projekt" with items A and
        // B, since blank segments are trimmed and dropped.
        val project = (data.getQueryParameter("project")?.trim() ?: "").ifEmpty { "Projekt" }
        val folders = (data.getQueryParameter("folders") ?: "")
            .split('|')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (folders.isEmpty()) return emptyList()
        val items = folders.map { FolderHelper.ObjectMeta(it, project) }
        return listOf(NetDateAppointmentMapper.DayGroup(day, prefix, project, items))
    }

    private fun readClipboardText(): String? {
        // Every failure, including a missing service or a coerceToText exception, ends in null.
        try {
            val manager = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            if (manager != null) {
                val clip = manager.primaryClip
                if (clip != null) {
                    if (clip.itemCount < 1) return null
                    // Only the first clip item is read, and coerceToText lets non-text clips such
                    // as URIs still produce a string.
                    val text = clip.getItemAt(0)?.coerceToText(this)
                    if (text != null) return text.toString()
                }
            }
        } catch (e: Exception) {
        }
        return null
    }

    /** Accepts either a "days" array of day objects or a single day with "groups"; null if nothing usable. */
    private fun parsePayloadJson(
        payload: String,
        defaultDay: String,
        defaultPrefix: String
    ): List<NetDateAppointmentMapper.DayGroup>? {
        // Any JSON syntax error is caught and becomes null, which callers treat as no groups.
        return try {
            val obj = JSONObject(payload)
            val prefix = obj.optString("prefix", defaultPrefix).ifEmpty { defaultPrefix }
            val out = ArrayList<NetDateAppointmentMapper.DayGroup>()
            val days = obj.optJSONArray("days")
            // A non-empty "days" array wins outright, and top-level "day" and "groups" are then
            // ignored. An empty or missing array falls through to the single-day form.
            if (days != null && days.length() > 0) {
                for (i in 0 until days.length()) {
                    val dayObj = days.optJSONObject(i) ?: continue
                    val day = dayObj.optString("day", defaultDay).ifEmpty { defaultDay }
                    // Prefix cascades: day object, then payload top level, then the caller's
                    // default; an empty string at any level counts as absent.
                    val dayPrefix = dayObj.optString("prefix", prefix).ifEmpty { prefix }
                    out.addAll(parseGroupsArray(dayObj.optJSONArray("groups"), day, dayPrefix))
                }
                return if (out.isEmpty()) null else out
            }
            val day = obj.optString("day", defaultDay).ifEmpty { defaultDay }
            out.addAll(parseGroupsArray(obj.optJSONArray("groups"), day, prefix))
            if (out.isEmpty()) null else out
        } catch (e: Exception) {
            null
        }
    }

    private fun parseGroupsArray(
        arr: JSONArray?,
        day: String,
        prefix: String
    ): List<NetDateAppointmentMapper.DayGroup> {
        if (arr == null) return emptyList()
        val out = ArrayList<NetDateAppointmentMapper.DayGroup>()
        for (i in 0 until arr.length()) {
            val group = arr.optJSONObject(i) ?: continue
            // The "Projekt" default applies only when the key is missing, so an explicit empty
            // string stays empty here.
            val project = group.optString("project", "Projekt")
            val items = ArrayList<FolderHelper.ObjectMeta>()
            val itemsArr = group.optJSONArray("items")
            if (itemsArr != null && itemsArr.length() > 0) {
                for (j in 0 until itemsArr.length()) {
                    val itemObj = itemsArr.optJSONObject(j) ?: continue
                    val workName = itemObj.optString("workName").trim()
                    // Items without a non-blank workName are skipped before ObjectMeta.fromJson
                    // ever sees them.
                    if (workName.isEmpty()) continue
                    val meta = FolderHelper.ObjectMeta.fromJson(itemObj)
                    // Rebuilds the parsed meta with the trimmed workName and the group's project,
                    // keeping meta's own project only when the group project is blank.
                    items.add(meta.copy(workName, project.ifBlank { meta.project }))
                }
            } else {
                // Fallback: plain list of folder names
                val folders = group.optJSONArray("folders") ?: JSONArray()
                for (j in 0 until folders.length()) {
                    val name = folders.optString(j).trim()
                    if (name.isNotEmpty()) {
                        items.add(FolderHelper.ObjectMeta(name, project))
                    }
                }
            }
            // Groups that end up with no items are left out, so a payload made only of empty
            // groups makes parsePayloadJson return null.
            if (items.isNotEmpty()) {
                out.add(NetDateAppointmentMapper.DayGroup(day, prefix, project, items))
            }
        }
        return out
    }

    internal fun isImage(row: ExplorerRow): Boolean {
        // The row's own mime wins, and the content resolver is asked only when it is null and a
        // uri exists. Comparison is case-insensitive.
        val mime = (row.mime ?: row.uri?.let { contentResolver.getType(it) })?.lowercase(Locale.ROOT)
        if ((mime ?: "").startsWith("image/")) return true
        val name = row.title.lowercase(Locale.ROOT)
        return name.endsWith(".jpg") ||
            name.endsWith(".jpeg") ||
            name.endsWith(".png") ||
            name.endsWith(".webp") ||
            name.endsWith(".gif") ||
            name.endsWith(".heic") ||
            name.endsWith(".heif")
    }

    private fun openExplorerGallery(row: ExplorerRow) {
        // Because rows without a uri are filtered out here, images and uris have the same length
        // and indices line up for the viewer.
        val images = explorerEntries.filter { !it.isDirectory && it.uri != null && isImage(it) }
        val uris = images.mapNotNull { it.uri }
        // With no images in the listing, the tapped row is handed to an external app instead, and
        // nothing happens if it has no uri.
        if (uris.isEmpty()) {
            val uri = row.uri
            if (uri != null) openExternal(uri, row.mime)
            return
        }
        // If the tapped row is not among the images (indexOfFirst gives -1), the viewer starts at
        // the first image.
        val start = images.indexOfFirst { it.uri == row.uri }.coerceAtLeast(0)
        PhotoViewerActivity.open(this, uris, images.map { it.title }, start)
    }

    private fun openExternal(uri: Uri, mime: String?) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, mime ?: "*/*")
            // Lets the chosen app read a content uri it would otherwise have no permission for.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(intent, null))
        } catch (e: Exception) {
            toast(getString(de.valrenia.montageablage.R.string.err_browse_open))
        }
    }

    /**
     * Integer division truncates: 1536 gives "1 KB", 1048575 gives "1023 KB", 5 MB plus a bit
     * gives "5 MB".
     */
    private fun formatSize(bytes: Long): String {
        if (bytes < 1024L) return "$bytes B"
        if (bytes < 1048576L) return "${bytes / 1024L} KB"
        return "${bytes / 1048576L} MB"
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Maps each TermineListItem variant to its own view type and binder, so recycled views are
     * matched per kind.
     */
    private inner class AppointmentAdapter(private val data: List<TermineListItem>) : BaseAdapter() {
        private var typeAppt = 0
        private val typeAbs = 1
        private val typeHol = 2
        private val typeCoEv = 3

        override fun getCount(): Int = data.size

        override fun getItem(position: Int): TermineListItem = data[position]

        // Non-appointment rows get negative ids in separate ranges so they never collide.
        override fun getItemId(position: Int): Long = when (val item = data[position]) {
            is TermineListItem.Appt -> item.appointment.id
            is TermineListItem.Abs -> -item.absence.id.toLong()
            is TermineListItem.Hol -> -((item.holiday.date.hashCode().toLong() and 0x7fffffffL) + 1000000L)
            is TermineListItem.CoEv -> -(item.event.id + 2000000L)
        }

        override fun getItemViewType(position: Int): Int = when (data[position]) {
            is TermineListItem.Appt -> typeAppt
            is TermineListItem.Abs -> typeAbs
            is TermineListItem.Hol -> typeHol
            is TermineListItem.CoEv -> typeCoEv
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            when (val item = data[position]) {
                is TermineListItem.Appt -> bindAppointmentView(item.appointment, convertView, parent)
                is TermineListItem.Abs -> bindAbsenceView(item.absence, convertView, parent)
                is TermineListItem.Hol -> bindHolidayView(item.holiday, convertView, parent)
                is TermineListItem.CoEv -> bindCompanyEventView(item.event, convertView, parent)
            }

        private fun bindCompanyEventView(
            event: NetDateAbsenceMapper.CompanyEvent,
            convertView: View?,
            parent: ViewGroup
        ): View {
            // Reuse only views inflated from the absence tile layout
            val view = convertView?.takeIf {
                it.findViewById<View>(de.valrenia.montageablage.R.id.absenceTileCard) != null
            } ?: LayoutInflater.from(this@MainActivity)
                .inflate(de.valrenia.montageablage.R.layout.item_absence_tile, parent, false)

            val accent = ContextCompat.getColor(this@MainActivity, de.valrenia.montageablage.R.color.nd_company)
            val density = this@MainActivity.resources.displayMetrics.density
            val card = view.findViewById<MaterialCardView>(de.valrenia.montageablage.R.id.absenceTileCard)
            val shell = view.findViewById<View>(de.valrenia.montageablage.R.id.absenceTileShell)
            AppointmentTileStyle.applyCardChrome(
                card,
                shell,
                accent,
                ContextCompat.getColor(this@MainActivity, de.valrenia.montageablage.R.color.nd_card),
                ContextCompat.getColor(this@MainActivity, de.valrenia.montageablage.R.color.nd_border),
                density,
                true
            )
            // The strip gets the same company accent as the card chrome and the chip.
            view.findViewById<View>(de.valrenia.montageablage.R.id.absenceAccentStrip).setBackgroundColor(accent)

            val kind = view.findViewById<TextView>(de.valrenia.montageablage.R.id.txtAbsenceKind)
            kind.text = this@MainActivity.getString(de.valrenia.montageablage.R.string.company_event_chip)
            kind.setTextColor(accent)
            kind.background = AppointmentTileStyle.chipBackground(accent, density)

            view.findViewById<TextView>(de.valrenia.montageablage.R.id.txtAbsenceTitle).text = event.title

            val dates = StringBuilder()
            dates.append(event.dateLabelDe())
            val time = event.timeLabel()
            if (time.isNotEmpty()) {
                // The middle dot joins date and time only when a time label exists, e.g. "date ·
                // time"; otherwise just the date.
                dates.append(" \u00b7 ").append(time)
            }
            view.findViewById<TextView>(de.valrenia.montageablage.R.id.txtAbsenceDates).text = dates.toString()

            val note = view.findViewById<TextView>(de.valrenia.montageablage.R.id.txtAbsenceNote)
            // Set to visible explicitly because a recycled tile may still carry the visibility set
            // by another binder.
            note.visibility = View.VISIBLE
            note.text = event.audienceLabel()

            val badge = view.findViewById<TextView>(de.valrenia.montageablage.R.id.txtAbsenceBadge)
            badge.text = this@MainActivity.getString(de.valrenia.montageablage.R.string.company_event_badge_pinned)
            // mutate() gives this tile its own drawable state, so the tint does not spread to
            // other views sharing the badge drawable.
            badge.background = ContextCompat.getDrawable(this@MainActivity, de.valrenia.montageablage.R.drawable.bg_badge_pill)
                ?.mutate()
                ?.apply { setTint(accent) }
            return view
        }
    }
}
