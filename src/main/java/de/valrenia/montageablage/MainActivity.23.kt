/*
 * Builds the inbox list and wires its chips, pull-to-refresh and mark-all button to the filter,
 * reload and read functions. It also offers two vehicle dialogs: a usage history fetched in the
 * background, and a form for reporting an odometer reading. Network calls run on the single-thread
 * executor and hand their results back with runOnUiThread before any view or dialog is touched.
 * inboxFilterMode is shared state that the chips write and applyInboxFilter reads. setupInbox
 * needs the lateinit views to be assigned before it is called.
 */
package de.valrenia.montageablage

import android.app.DatePickerDialog
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import java.time.LocalDate
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// This part of MainActivity covers the KFZ (vehicle) usage and odometer dialogs
// and the inbox list, its filters and its adapter.
// Members used here and declared in other parts:
//   private fun dp(value: Int): Int
//   private fun formatDeDateFull(iso: String?): String
//   private fun parseDeOrIsoDate(raw: String?): String
//   private fun refreshKfz(force: Boolean)
//   private fun applyInboxFilter()
//   private fun markAllInboxRead()
//   private fun refreshInbox(force: Boolean)
//   private fun openInboxMessage(msg: ApiInboxMessage)
//   private fun formatInboxDateTime(raw: String?): String
//   private fun toast(msg: String)
class MainActivity : AppCompatActivity() {

    /**
     * The adapter reads its count, items and ids straight from this list on every call, so the
     * list assigned here is what the ListView shows on its next redraw.
     */
    private var inboxItems: List<ApiInboxMessage> = ArrayList()
    private lateinit var inboxAdapter: BaseAdapter
    private lateinit var swipeInbox: SwipeRefreshLayout
    private lateinit var listInbox: ListView
    private lateinit var chipInboxAll: Chip
    private lateinit var chipInboxUnread: Chip
    private lateinit var chipInboxKfz: Chip
    private lateinit var btnInboxMarkAllRead: MaterialButton
    /**
     * Set by the chips to 0 for all, 1 for unread and 2 for KFZ; applyInboxFilter decides what
     * each value keeps.
     */
    private var inboxFilterMode = 0
    /**
     * With one thread, vehicle fetches and odometer reports run one at a time, in the order they
     * were submitted.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Only listInbox is checked; swipeInbox, the three chips and the mark-all button are used
     * unchecked, so they must be assigned together with listInbox or this throws.
     */
    private fun setupInbox() {
        if (!::listInbox.isInitialized) return
        inboxAdapter = object : BaseAdapter() {
            override fun getCount(): Int = inboxItems.size
            override fun getItem(position: Int): ApiInboxMessage = inboxItems[position]
            // Uses the message id from the server as the row id, so rows are identified by message
            // and not by their position in the list.
            override fun getItemId(position: Int): Long = inboxItems[position].id

            // Rows are recycled through convertView, so every view is set on each bind, with both
            // visibility branches, and a reused row never keeps the state of an earlier message.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val v = convertView ?: LayoutInflater.from(this@MainActivity)
                    .inflate(R.layout.item_inbox_message, parent, false)
                val msg = inboxItems[position]
                val typeTw = v.findViewById<TextView>(R.id.txtInboxType)
                // Any message type other than the two vehicle types, unknown ones included, gets
                // the plain text label.
                typeTw.text = when (msg.msgType) {
                    "km_request" -> getString(R.string.inbox_type_km)
                    "vehicle_date_notice" -> getString(R.string.inbox_type_date)
                    else -> getString(R.string.inbox_type_text)
                }
                v.findViewById<TextView>(R.id.txtInboxTitle).text = msg.title
                val bodyTw = v.findViewById<TextView>(R.id.txtInboxBody)
                val body = msg.body
                // A null or blank body hides the body view completely rather than leaving an empty
                // line.
                if (body.isNullOrBlank()) {
                    bodyTw.visibility = View.GONE
                } else {
                    bodyTw.visibility = View.VISIBLE
                    bodyTw.text = msg.body
                }
                // Only the parts that are present are added; a message with a date, no sender and
                // an answer shows as "date · answered" with no empty gap.
                val meta = buildList {
                    if (msg.createdAt.isNotBlank()) add(formatInboxDateTime(msg.createdAt))
                    msg.senderName?.let { add(getString(R.string.inbox_from, it)) }
                    if (msg.isAnswered) add(getString(R.string.inbox_answered))
                }
                v.findViewById<TextView>(R.id.txtInboxMeta).text = meta.joinToString(" · ")
                v.findViewById<View>(R.id.inboxUnreadDot).visibility =
                    if (msg.isRead) View.GONE else View.VISIBLE
                // Read rows lose their unread dot and are slightly dimmed, so unread ones stand
                // out.
                v.alpha = if (msg.isRead) 0.85f else 1f
                return v
            }
        }
        listInbox.adapter = inboxAdapter
        listInbox.setOnItemClickListener { _, _, position, _ ->
            if (position !in inboxItems.indices) return@setOnItemClickListener
            openInboxMessage(inboxItems[position])
        }
        swipeInbox.setOnRefreshListener { refreshInbox(true) }
        chipInboxAll.setOnClickListener {
            inboxFilterMode = 0
            applyInboxFilter()
        }
        chipInboxUnread.setOnClickListener {
            inboxFilterMode = 1
            applyInboxFilter()
        }
        chipInboxKfz.setOnClickListener {
            inboxFilterMode = 2
            applyInboxFilter()
        }
        btnInboxMarkAllRead.setOnClickListener {
            markAllInboxRead()
        }
    }
    /**
     * These are the same two types that getView labels as km request and date notice; every other
     * type counts as non-vehicle.
     */
    private fun isKfzInboxMessage(msg: ApiInboxMessage): Boolean =
        msg.msgType == "km_request" || msg.msgType == "vehicle_date_notice"
    /**
     * Builds a single event entry. The first line holds the label and the title, or an em dash
     * when there is no title. The second line holds the date, followed by the location and
     * kilometres when present. Notes and the creator's name each get their own line at the end.
     */
    private fun showKfzEventsHistoryRow(activity: MainActivity, row: NetDateApiClient.VehicleEventItem): CharSequence {
        return buildString {
            append(row.typeLabel).append(": ").append(row.title ?: "—").append("\n")
            // A blank event date becomes null before formatting, so blank and missing dates are
            // handled the same way.
            append(activity.formatDeDateFull(row.eventDate?.ifBlank { null }))
            row.location?.let { append(" · ").append(it) }
            // German grouping separates thousands with dots, so 12345 becomes "12.345 km".
            row.odometerKm?.let { append(" · ").append(String.format(Locale.GERMANY, "%,d", it)).append(" km") }
            row.notes?.let { append("\n").append(it) }
            row.createdByName?.let { append("\n").append(it) }
        }
    }
    private fun showKfzUsageHistory(v: NetDateApiClient.ApiVehicle) {
        // The loading dialog appears at once; the user can close it before the result arrives,
        // which is why the callback checks isShowing before dismissing it.
        val loading = AlertDialog.Builder(this)
            .setTitle(R.string.kfz_usage_history)
            .setMessage(R.string.kfz_history_loading)
            .setNegativeButton(R.string.kfz_close, null)
            .show()
        // Settings are read on the UI thread, and only the plain strings are passed to the
        // background task.
        val base = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        ioExecutor.execute {
            val (history, err) = NetDateApiClient.fetchVehicleUsage(
                base, token, v.id, DeviceInstall.userAgent(this)
            )
            runOnUiThread {
                if (loading.isShowing) loading.dismiss()
                // The error dialog appears only when nothing came back; if rows arrive together
                // with an error, the rows are shown and the error is dropped.
                if (err != null && history.isEmpty()) {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.kfz_usage_history)
                        .setMessage(err)
                        .setNegativeButton(R.string.kfz_close, null)
                        .show()
                    return@runOnUiThread
                }
                val body = if (history.isEmpty()) {
                    getString(R.string.kfz_usage_empty)
                } else {
                    history.joinToString("\n\n") { row ->
                        val from = formatDeDateFull(row.dateFrom)
                        val to = formatDeDateFull(row.dateTo)
                        // When start and end format to the same text, one date is shown instead of
                        // a range, for a single-day use.
                        val range = if (from == to) from else "$from – $to"
                        // Only exactly one day uses the singular string; every other count, zero
                        // included, goes through the plural format with the number.
                        val dayWord = if (row.days == 1) getString(R.string.kfz_usage_day)
                        else getString(R.string.kfz_usage_days, row.days)
                        "${row.employeeName}\n$range · $dayWord"
                    }
                }
                // The TextView sits in a ScrollView so a long history can scroll inside the
                // dialog, and its text can be selected for copying.
                val scroll = ScrollView(this)
                val tw = TextView(this).apply {
                    text = body
                    setPadding(dp(24), dp(12), dp(24), dp(12))
                    textSize = 14f
                    setTextColor(getColor(R.color.nd_text))
                    setTextIsSelectable(true)
                }
                scroll.addView(tw)
                AlertDialog.Builder(this)
                    .setTitle(R.string.kfz_usage_history)
                    .setView(scroll)
                    .setNegativeButton(R.string.kfz_close, null)
                    .show()
            }
        }
    }
    /**
     * Opens a form with the kilometre field prefilled from the vehicle's current odometer and a
     * date field, then sends the reading in the background.
     */
    private fun showKfzReportKmDialog(v: NetDateApiClient.ApiVehicle) {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(16), dp(24), dp(8))
        }
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = getString(R.string.kfz_km_hint)
            v.odometerKm?.let { setText(it.toString()) }
        }
        val fallbackDate = LocalDate.now().toString()
        // Takes the first ten characters of the last reading time and keeps them only if they form
        // yyyy-MM-dd, so a timestamp with a time part is cut down to its date. Anything else falls
        // back to today.
        val initialIso = v.odometerReadAt?.take(10)
            ?.takeIf { it.matches(Regex("""\d{4}-\d{2}-\d{2}""")) }
            ?: fallbackDate
        val dateInput = EditText(this).apply {
            // The field cannot be typed into or focused, so a tap goes only to the click listener
            // and opens the date picker.
            inputType = InputType.TYPE_NULL
            isFocusable = false
            isClickable = true
            hint = getString(R.string.inbox_km_date_hint)
            setText(formatDeDateFull(initialIso))
            setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_my_calendar, 0)
            compoundDrawablePadding = dp(8)
            setOnClickListener {
                // Parses the displayed text back to ISO. Blank text falls back to the initial
                // date, and any missing or non-numeric part falls back to today's year, month or
                // day.
                val parsed = parseDeOrIsoDate(text?.toString()).ifBlank { fallbackDate }
                val parts = parsed.split("-")
                val y = parts.getOrNull(0)?.toIntOrNull() ?: LocalDate.now().year
                // DatePickerDialog counts months from zero, so one is subtracted here and added
                // back in the callback.
                val mo = (parts.getOrNull(1)?.toIntOrNull() ?: LocalDate.now().monthValue) - 1
                val d = parts.getOrNull(2)?.toIntOrNull() ?: LocalDate.now().dayOfMonth
                val picker = DatePickerDialog(
                    this@MainActivity,
                    { _, year, month, day ->
                        setText(formatDeDateFull(String.format("%04d-%02d-%02d", year, month + 1, day)))
                    },
                    y, mo, d
                )
                picker.show()
            }
        }
        layout.addView(input)
        layout.addView(dateInput)
        AlertDialog.Builder(this)
            .setTitle(R.string.kfz_report_km)
            .setMessage(v.name)
            .setView(layout)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val km = input.text?.toString()?.trim()?.toIntOrNull()
                // The kilometre value must parse as an Int and must not be negative; if it is
                // invalid, only a toast is shown and nothing is sent.
                if (km == null || km < 0) {
                    toast(getString(R.string.inbox_km_invalid))
                    return@setPositiveButton
                }
                // The date is parsed back from the field and must be strict yyyy-MM-dd; anything
                // else is rejected with its own toast.
                val readAt = parseDeOrIsoDate(dateInput.text?.toString())
                if (readAt.isBlank() || !readAt.matches(Regex("""\d{4}-\d{2}-\d{2}"""))) {
                    toast(getString(R.string.inbox_km_date_invalid))
                    return@setPositiveButton
                }
                val base = FolderPrefs.getApiBaseUrl(this)
                val token = FolderPrefs.getApiToken(this)
                ioExecutor.execute {
                    val (updated, err) = NetDateApiClient.reportVehicleOdometer(
                        base, token, v.id, km, readAt, DeviceInstall.userAgent(this)
                    )
                    runOnUiThread {
                        // Success is judged only by a non-null updated vehicle, which triggers a
                        // forced KFZ reload. On failure the server error is shown, or the generic
                        // load message if there is none.
                        if (updated != null) {
                            toast(getString(R.string.kfz_km_saved))
                            refreshKfz(true)
                        } else {
                            toast(err ?: getString(R.string.kfz_load_fail))
                        }
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
