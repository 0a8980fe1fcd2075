package de.valrenia.montageablage

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.CallLog

import androidx.core.content.ContextCompat

/**
 * Liest `CallLog.Calls` des Geraets ein und mirrort sie in [CallHistoryStore].
 *
 * Benoetigt die `READ_CALL_LOG`-Permission.
 */
object CallHistorySync {

    /** Tage Backfill beim ersten bzw. vollstaendigen Sync. */
    private const val BACKFILL_DAYS = 90
    /**
     * 90 days are 7,776,000,000 ms, which does not fit in an Int, so the 24L makes the whole
     * product a Long.
     */
    private const val BACKFILL_MS = BACKFILL_DAYS * 24L * 3600L * 1000L

    /** Overlap: beim inkrementellen Sync ab N Minuten vor dem letzten Sync neu lesen. */
    private const val INCREMENTAL_OVERLAP_MS = 2L * 60L * 1000L

    /** Max. Eintraege pro Query. */
    private const val MAX_QUERY = 400

    /** Idempotent — Observer wird hoechstens einmal pro Prozess registriert. */
    @Volatile
    private var observerRegistered = false

    data class SyncResult(val ok: Boolean, val imported: Int, val error: String? = null)

    fun hasPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALL_LOG) ==
            PackageManager.PERMISSION_GRANTED

    fun sync(ctx: Context, forceFull: Boolean = false): SyncResult {
        if (!hasPermission(ctx)) return SyncResult(false, 0, "no_permission")
        val app = ctx.applicationContext
        val last = FolderPrefs.getCallHistoryLastSync(app)
        // A stored value of 0 or less means there has been no sync yet, so a full 90-day backfill
        // runs.
        val sinceMs = if (forceFull || last <= 0L) {
            System.currentTimeMillis() - BACKFILL_MS
        } else {
            // Re-reading two minutes before the last sync picks up calls logged late. Those rows
            // come back with the same "sys-<_ID>" id.
            last - INCREMENTAL_OVERLAP_MS
        }
        val outcome = querySince(app, sinceMs)
        if (!outcome.ok) return SyncResult(false, 0, outcome.error)
        CallHistoryStore.upsertAll(app, outcome.entries)
        // The timestamp is saved only after a successful query and store. It is the current time,
        // not the date of the newest call.
        FolderPrefs.setCallHistoryLastSync(app, System.currentTimeMillis())
        return SyncResult(true, outcome.entries.size)
    }

    /**
     * Registriert einen ContentObserver auf `CallLog.Calls.CONTENT_URI`, der bei
     * jeder Aenderung einen Sync ausloest. Der Observer wird nicht wieder
     * abgemeldet.
     *
     * Idempotent: mehrfache Aufrufe registrieren den Observer nur einmal.
     */
    fun ensureObserver(ctx: Context) {
        if (!hasPermission(ctx)) return
        if (observerRegistered) return
        val app = ctx.applicationContext
        try {
            app.contentResolver.registerContentObserver(
                CallLog.Calls.CONTENT_URI,
                true,  // notifyForDescendants — auch an Subtree-Pfade
                object : ContentObserver(Handler(Looper.getMainLooper())) {
                    // The one-argument callback forwards to the two-argument one, so either call
                    // path triggers a sync.
                    override fun onChange(selfChange: Boolean) = onChange(selfChange, null)
                    override fun onChange(selfChange: Boolean, uri: Uri?) {
                        // This runs on the main looper. Exceptions are swallowed so the observer
                        // stays registered and later changes still sync.
                        try { sync(app) } catch (_: Exception) { /* best effort */ }
                    }
                }
            )
            // Set only after registration succeeds, so a failed attempt can be retried on the next
            // call.
            observerRegistered = true
        } catch (_: Exception) {
            // Sync bleibt on-demand.
        }
    }

    // -----------------------------------------------------------------
    // Intern
    // -----------------------------------------------------------------

    private data class QueryOutcome(
        val ok: Boolean,
        val entries: List<CallHistoryStore.Entry> = emptyList(),
        val error: String? = null
    )

    private fun querySince(ctx: Context, sinceMs: Long): QueryOutcome {
        val projection = arrayOf(
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.TYPE,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION
        )
        // The argument is bound as text: subtracting from it makes it a number, so a call that
        // ends inside the window is taken even when it began before it.
        val selection = "${CallLog.Calls.DATE} >= ? - ${CallLog.Calls.DURATION} * 1000"
        val args = arrayOf(sinceMs.toString())
        val order = "${CallLog.Calls.DATE} DESC"
        val out = mutableListOf<CallHistoryStore.Entry>()
        try {
            ctx.contentResolver.query(
                CallLog.Calls.CONTENT_URI, projection, selection, args, order
            )?.use { c ->
                val idIdx = c.getColumnIndex(CallLog.Calls._ID)
                val numIdx = c.getColumnIndex(CallLog.Calls.NUMBER)
                val typeIdx = c.getColumnIndex(CallLog.Calls.TYPE)
                val dateIdx = c.getColumnIndex(CallLog.Calls.DATE)
                val durIdx = c.getColumnIndex(CallLog.Calls.DURATION)
                // If any one column is missing, the whole query fails rather than storing partial
                // entries.
                if (idIdx < 0 || numIdx < 0 || typeIdx < 0 || dateIdx < 0 || durIdx < 0) {
                    return QueryOutcome(false, error = "columns_missing")
                }
                var scanned = 0
                // Rows come newest first, so at most the 400 newest rows of the window are read.
                // Older rows in the same window are skipped.
                while (c.moveToNext() && scanned < MAX_QUERY) {
                    scanned++
                    val sysId = c.getLong(idIdx)
                    // A null number becomes "". The lookup is then skipped and the entry is stored
                    // with known = false.
                    val number = (c.getString(numIdx) ?: "").orEmpty()
                    val callType = c.getInt(typeIdx)
                    val startedAt = c.getLong(dateIdx)
                    val durationSec = c.getLong(durIdx)
                    val dir = mapType(callType)
                    // Lookup im PhoneIndex; ein Fehler beim Lookup darf den
                    // Sync nicht abbrechen, der Eintrag wird dann unidentifiziert
                    // gespeichert.
                    val info: PhoneIndex.Entry? = try {
                        if (number.isNotBlank()) PhoneIndex.lookup(ctx, number) else null
                    } catch (_: Exception) { null }
                    out.add(
                        CallHistoryStore.Entry(
                            id = "sys-$sysId",
                            ts = startedAt,
                            number = number,
                            direction = dir,
                            durationSec = durationSec,
                            contactName = info?.contactName.orEmpty(),
                            address = info?.title.orEmpty(),
                            project = info?.project.orEmpty(),
                            anschluss = info?.anschluss.orEmpty(),
                            folderUri = info?.uri.orEmpty(),
                            known = info != null
                        )
                    )
                }
            } ?: return QueryOutcome(false, error = "query_null")
        } catch (_: SecurityException) {
            // Kept apart so a permission revoked after the check in sync reports "security" rather
            // than an exception class name.
            return QueryOutcome(false, error = "security")
        } catch (e: Exception) {
            return QueryOutcome(false, error = e.javaClass.simpleName)
        }
        return QueryOutcome(true, out)
    }

    /**
     * Rejected and blocked calls both map to REJECTED. Any other type maps to UNKNOWN.
     */
    private fun mapType(callType: Int): CallHistoryStore.Direction = when (callType) {
        CallLog.Calls.INCOMING_TYPE  -> CallHistoryStore.Direction.INCOMING
        CallLog.Calls.OUTGOING_TYPE  -> CallHistoryStore.Direction.OUTGOING
        CallLog.Calls.MISSED_TYPE    -> CallHistoryStore.Direction.MISSED
        CallLog.Calls.REJECTED_TYPE, CallLog.Calls.BLOCKED_TYPE
                                     -> CallHistoryStore.Direction.REJECTED
        else                         -> CallHistoryStore.Direction.UNKNOWN
    }
}
