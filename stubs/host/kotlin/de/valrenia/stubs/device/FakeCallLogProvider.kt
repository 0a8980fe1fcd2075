/*
 * STAND-IN for the phone's call log (the system's CallLogProvider, authority "call_log"), which Robolectric lacks.
 * An in-memory ContentProvider answering CallLog.Calls.CONTENT_URI with the columns CallHistorySync reads (_id,
 * number, type, date, duration), honouring the "date >= ?" selection, "date DESC"/"date ASC" order and a LIMIT, and
 * notifying observers when a test adds a call (as the telephony stack does when a call ends).
 */
package de.valrenia.stubs.device

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog
import org.robolectric.Robolectric

class FakeCallLogProvider : ContentProvider() {

    data class Call(
        val id: Long,
        val number: String?,
        val type: Int,
        val date: Long,
        val durationSec: Long,
        val name: String? = null,
    )

    private val calls = ArrayList<Call>()

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor {
        val cols = projection ?: ALL_COLUMNS
        var rows: List<Call> = synchronized(calls) { calls.toList() }
        rows = filter(rows, selection, selectionArgs)
        val order = sortOrder.orEmpty().trim()
        val byDate = Regex("(?i)^${CallLog.Calls.DATE}\\s*(ASC|DESC)?").find(order)
        rows = if (byDate != null && byDate.groupValues[1].equals("ASC", true)) rows.sortedBy { it.date }
        else if (byDate != null) rows.sortedByDescending { it.date } else rows
        Regex("(?i)LIMIT\\s+(\\d+)").find(order)?.let { rows = rows.take(it.groupValues[1].toInt()) }
        uri.getQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY)?.toIntOrNull()?.let { rows = rows.take(it) }
        val c = MatrixCursor(cols)
        rows.forEach { call -> c.addRow(cols.map { valueOf(call, it) }) }
        return c
    }

    /** Supports no selection, "date >= ?" / "date > ?" and "number = ?" (all that the app passes). */
    private fun filter(rows: List<Call>, selection: String?, args: Array<out String>?): List<Call> {
        val sel = selection?.trim().orEmpty()
        if (sel.isEmpty()) return rows
        val m = Regex("^(\\w+)\\s*(>=|>|<=|<|=)\\s*\\?$").find(sel)
            ?: throw IllegalArgumentException("selection not supported by the call log stand-in: $sel")
        val (col, op) = m.destructured
        val arg = args?.getOrNull(0) ?: throw IllegalArgumentException("missing selection argument")
        return rows.filter { call ->
            val v = valueOf(call, col)
            val cmp = if (v is Number) v.toLong().compareTo(arg.toLong()) else (v?.toString() ?: "").compareTo(arg)
            when (op) { ">=" -> cmp >= 0; ">" -> cmp > 0; "<=" -> cmp <= 0; "<" -> cmp < 0; else -> cmp == 0 }
        }
    }

    private fun valueOf(call: Call, column: String): Any? = when (column) {
        CallLog.Calls._ID -> call.id
        CallLog.Calls.NUMBER -> call.number
        CallLog.Calls.TYPE -> call.type
        CallLog.Calls.DATE -> call.date
        CallLog.Calls.DURATION -> call.durationSec
        CallLog.Calls.CACHED_NAME -> call.name
        else -> null
    }

    override fun getType(uri: Uri): String = CallLog.Calls.CONTENT_TYPE

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = values ?: ContentValues()
        val call = add(
            v.getAsString(CallLog.Calls.NUMBER),
            v.getAsInteger(CallLog.Calls.TYPE) ?: CallLog.Calls.INCOMING_TYPE,
            v.getAsLong(CallLog.Calls.DATE) ?: System.currentTimeMillis(),
            v.getAsLong(CallLog.Calls.DURATION) ?: 0L,
            v.getAsString(CallLog.Calls.CACHED_NAME),
        )
        return Uri.withAppendedPath(CallLog.Calls.CONTENT_URI, call.id.toString())
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val n = synchronized(calls) { calls.size.also { calls.clear() } }
        notifyChange()
        return n
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    /** Adds a call to the log (as the phone does when a call ends) and notifies the observers of CONTENT_URI. */
    fun add(number: String?, type: Int, date: Long, durationSec: Long = 0L, name: String? = null): Call {
        val call = synchronized(calls) { Call((calls.maxOfOrNull { it.id } ?: 0L) + 1, number, type, date, durationSec, name).also { calls.add(it) } }
        notifyChange()
        return call
    }

    fun all(): List<Call> = synchronized(calls) { calls.toList() }

    private fun notifyChange() {
        context?.contentResolver?.notifyChange(CallLog.Calls.CONTENT_URI, null)
    }

    companion object {
        const val AUTHORITY = CallLog.AUTHORITY // "call_log"

        private val ALL_COLUMNS = arrayOf(
            CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION,
            CallLog.Calls.CACHED_NAME,
        )

        /**
         * Registers the call log under "call_log" for this test and returns it. The app still needs READ_CALL_LOG:
         * shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG).
         */
        fun install(ctx: Context): FakeCallLogProvider {
            val info = ProviderInfo().apply {
                authority = AUTHORITY
                name = FakeCallLogProvider::class.java.name
                packageName = ctx.packageName
                exported = true
                readPermission = android.Manifest.permission.READ_CALL_LOG
                writePermission = android.Manifest.permission.WRITE_CALL_LOG
            }
            return Robolectric.buildContentProvider(FakeCallLogProvider::class.java).create(info).get()
        }
    }
}
