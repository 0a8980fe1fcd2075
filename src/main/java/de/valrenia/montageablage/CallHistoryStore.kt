/*
 * Keeps a newest-first call history, capped at 300 entries, in a JSON file in app-private storage,
 * with an in-memory cache that the first read fills and every write replaces. New data arrives
 * through upsert, upsertAll and noteRingingMatch. upsert merges by id, re-sorts by timestamp,
 * trims to the cap, updates the cache and rewrites the whole file. Placeholder entries with a
 * "ring-" id, made by noteRingingMatch, are folded into matching "sys-" entries after each
 * upsertAll batch. clearCache makes the next read load from disk again, and file access goes
 * through PhoneIndexStorage.
 */
package de.valrenia.montageablage

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object CallHistoryStore {

    private const val FILE_NAME = "call_history.json"
    private const val MAX_ENTRIES = 300
    private const val VERSION = 1

    @Volatile private var cache: MutableList<Entry>? = null

    enum class Direction {
        INCOMING, OUTGOING, MISSED, REJECTED, UNKNOWN;

        companion object {
            fun from(raw: String?): Direction {
                // Matches the enum name ignoring case, so "missed" gives MISSED, while null or
                // unknown text such as "foo" gives UNKNOWN.
                return entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: UNKNOWN
            }
        }
    }

    data class Entry(
        val id: String,
        val ts: Long,
        val number: String,
        val direction: Direction,
        val durationSec: Long,
        val contactName: String,
        val address: String,
        val project: String,
        val anschluss: String,
        val folderUri: String,
        val known: Boolean,
    )

    private fun file(ctx: Context) = File(ctx.filesDir, FILE_NAME)

    fun all(ctx: Context): List<Entry> {
        /**
         * Returns a copy so callers can never modify the cached list.
         */
        cache?.let { return it.toList() }
        val loaded = load(ctx)
        cache = loaded.toMutableList()
        return loaded.toList()
    }

    fun clearCache() {
        cache = null
    }

    fun upsert(ctx: Context, entry: Entry) {
        // Copies even the cached list, so the cache is replaced by the assignment below rather
        // than changed in place.
        val list = (cache ?: load(ctx).toMutableList()).toMutableList()
        val idx = list.indexOfFirst { it.id == entry.id }
        if (idx >= 0) {
            val old = list[idx]
            // Non-blank new fields win, blank ones keep the old value, and known stays true once
            // set; an old contactName "Meier" with a new "" stays "Meier".
            list[idx] = entry.copy(
                contactName = entry.contactName.ifBlank { old.contactName },
                address = entry.address.ifBlank { old.address },
                project = entry.project.ifBlank { old.project },
                anschluss = entry.anschluss.ifBlank { old.anschluss },
                folderUri = entry.folderUri.ifBlank { old.folderUri },
                known = entry.known || old.known,
            )
        } else {
            // Inserted at the head, but the sort below decides its final position.
            list.add(0, entry)
        }
        if (list.size > 1) list.sortByDescending { it.ts }
        // Because the list is sorted newest first, this drops the oldest entries; at 301 entries
        // one is removed.
        while (list.size > MAX_ENTRIES) list.removeAt(list.lastIndex)
        cache = list
        save(ctx, list)
    }

    fun upsertAll(ctx: Context, entries: List<Entry>) {
        if (entries.isEmpty()) return
        entries.forEach { upsert(ctx, it) }
        // Runs once after the whole batch, so a placeholder and its system entry may both be
        // present before merging.
        mergeRingingPlaceholders(ctx)
    }

    // Folds "ring-" placeholders into a matching "sys-" entry (close number, less than 3 minutes apart).
    private fun mergeRingingPlaceholders(ctx: Context) {
        val list = (cache ?: load(ctx).toMutableList()).toMutableList()
        val system = list.filter { it.id.startsWith("sys-") }
        val pending = list.filter { it.id.startsWith("ring-") }
        if (pending.isEmpty()) return
        var changed = false
        for (p in pending) {
            // Takes the first system entry in newest-first order whose number is close to the
            // placeholder's.
            val match = system.firstOrNull {
                numbersClose(it.number, p.number) &&
                    kotlin.math.abs(it.ts - p.ts) < 180_000L
            } ?: continue
            val idx = list.indexOfFirst { it.id == match.id }
            if (idx >= 0) {
                val old = list[idx]
                // The reverse of upsert: the system entry's own non-blank fields win, and the
                // placeholder only fills its blanks.
                list[idx] = old.copy(
                    contactName = old.contactName.ifBlank { p.contactName },
                    address = old.address.ifBlank { p.address },
                    project = old.project.ifBlank { p.project },
                    anschluss = old.anschluss.ifBlank { p.anschluss },
                    folderUri = old.folderUri.ifBlank { p.folderUri },
                    known = old.known || p.known,
                )
            }
            // Only matched placeholders are removed; unmatched ones stay for a later batch.
            list.removeAll { it.id == p.id }
            changed = true
        }
        // No trim is needed here, since merging only removes entries.
        if (changed) {
            if (list.size > 1) list.sortByDescending { it.ts }
            cache = list
            save(ctx, list)
        }
    }

    private fun numbersClose(a: String, b: String): Boolean {
        val da = PhoneNormalizer.digitsOnly(a)
        val db = PhoneNormalizer.digitsOnly(b)
        if (da.isBlank() || db.isBlank()) return false
        if (da == db) return true
        // Compares up to the last 8 digits and needs at least 7; "0301234567" and "+49301234567"
        // both end in "01234567" and match, while a 6-digit number matches only if it is exactly
        // equal.
        val len = minOf(da.length, db.length).coerceAtMost(8)
        return len >= 7 && da.takeLast(len) == db.takeLast(len)
    }

    fun noteRingingMatch(
        ctx: Context,
        number: String,
        title: String,
        contactName: String,
        project: String,
        anschluss: String,
        folderUri: String,
    ) {
        val ts = System.currentTimeMillis()
        // The millisecond timestamp in the id makes each ringing note a new entry rather than an
        // update to an earlier one.
        val id = "ring-$number-$ts"
        upsert(
            ctx,
            Entry(
                id = id,
                ts = ts,
                number = number,
                direction = Direction.INCOMING,
                durationSec = 0,
                contactName = contactName,
                address = title,
                project = project,
                anschluss = anschluss,
                folderUri = folderUri,
                known = true,
            ),
        )
    }

    private fun load(ctx: Context): List<Entry> {
        val text = PhoneIndexStorage.readText(ctx, file(ctx)) ?: return emptyList()
        return try {
            val root = JSONObject(text)
            val arr = root.optJSONArray("entries") ?: JSONArray()
            val out = mutableListOf<Entry>()
            for (i in 0 until arr.length()) {
                // Array items that are not objects are skipped; missing fields default to "", 0 or
                // false through the opt getters.
                val o = arr.optJSONObject(i) ?: continue
                out.add(
                    Entry(
                        id = o.optString("id"),
                        ts = o.optLong("ts"),
                        number = o.optString("number"),
                        direction = Direction.from(o.optString("direction")),
                        durationSec = o.optLong("durationSec"),
                        contactName = o.optString("contactName"),
                        address = o.optString("address"),
                        project = o.optString("project"),
                        anschluss = o.optString("anschluss"),
                        folderUri = o.optString("folderUri"),
                        known = o.optBoolean("known", false),
                    ),
                )
            }
            out.sortedByDescending { it.ts }
        } catch (e: Exception) {
            // Any parse error gives an empty history, and the next save then writes only the
            // entries added after it.
            emptyList()
        }
    }

    private fun save(ctx: Context, list: List<Entry>) {
        val arr = JSONArray()
        for (e in list) {
            arr.put(
                JSONObject()
                    .put("id", e.id)
                    .put("ts", e.ts)
                    .put("number", e.number)
                    .put("direction", e.direction.name)
                    .put("durationSec", e.durationSec)
                    .put("contactName", e.contactName)
                    .put("address", e.address)
                    .put("project", e.project)
                    .put("anschluss", e.anschluss)
                    .put("folderUri", e.folderUri)
                    .put("known", e.known),
            )
        }
        val root = JSONObject().put("version", VERSION).put("entries", arr)
        // The whole list is rewritten on every save.
        PhoneIndexStorage.writeText(ctx, file(ctx), root.toString())
    }
}
