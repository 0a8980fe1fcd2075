/*
 * STAND-IN for the phone's call log (the system's CallLogProvider, authority "call_log"), which Robolectric lacks.
 * A ContentProvider over an in-memory SQLite table answering CallLog.Calls.CONTENT_URI with the columns
 * CallHistorySync reads (_id, number, type, date, duration), running the selection, order and LIMIT it is given as
 * SQL, and notifying observers when a test adds a call (as the telephony stack does when a call ends).
 */
package de.valrenia.stubs.device

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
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

    /** The log, in an in-memory SQLite table named and shaped as the system's "calls" table, so selections run as SQL. */
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, date INTEGER, duration INTEGER, name TEXT)")
    }

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor = db.query(
        "calls", projection ?: ALL_COLUMNS, selection, selectionArgs, null, null, sortOrder,
        uri.getQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY),
    )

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

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        db.delete("calls", selection, selectionArgs).also { notifyChange() }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    /** Adds a call to the log (as the phone does when a call ends) and notifies the observers of CONTENT_URI. */
    fun add(number: String?, type: Int, date: Long, durationSec: Long = 0L, name: String? = null): Call {
        val id = db.insert("calls", null, ContentValues().apply {
            put(CallLog.Calls.NUMBER, number)
            put(CallLog.Calls.TYPE, type)
            put(CallLog.Calls.DATE, date)
            put(CallLog.Calls.DURATION, durationSec)
            put(CallLog.Calls.CACHED_NAME, name)
        })
        notifyChange()
        return Call(id, number, type, date, durationSec, name)
    }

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
