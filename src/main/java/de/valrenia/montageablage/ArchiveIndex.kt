package de.valrenia.montageablage

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Snapshot the index of all leaves under the currently selected
 * Archiv/. Persisted as JSON in app-private storage (filesDir).
 *
 * - The index covers every leaf below `<base>/<archive>/<Gewerk>/<Anschlussgebiet>/`.
 * - The filesystem is always truth; this module provides only the
 *   data + save/load/rebuild primitives.
 */
object ArchiveIndex {

    private const val FILE_NAME = "archive_index.json"
    private const val VERSION = 1

    /**
     * One leaf directory under the archive, in flat, in-JSON form.
     */
    data class Entry(
        val leafName: String,    // folder name, starting with yymmdd_
        val yymmdd: String,
        val project: String,     // Gewerk
        val anschluss: String,   // Anschlussgebiet
        val uri: String,         // tree URI of the leaf
        val title: String,
        val workName: String = ""  // WorkName from the object meta, or empty
    )

    /** Snapshot. [baseUri] et al. capture the prefs that generated the entries —
     * loading detects a mismatch and returns null. */
    data class Snapshot(
        val builtAt: Long,
        val baseUri: String,
        val archiveName: String,
        val entries: List<Entry>
    ) {
        /** All distinct YYMMDD with at least one entry. */
        fun days(): Set<String> = entries.map { it.yymmdd }.filter { it.isNotEmpty() }.toSet()

        /** Leaves of one day. */
        fun forDay(yymmdd: String): List<Entry> =
            entries.filter { it.yymmdd == yymmdd }

        /** Distinct Gewerke in the snapshot, sorted by name (case-insensitive). */
        fun projects(): List<String> =
            entries.map { it.project }.distinct().sortedBy { it.lowercase() }

        /** Distinct Anschlussgebiete for one Gewerk (or all if [projectFilter] is null/blank). */
        fun anschlussgebiete(projectFilter: String?): List<String> {
            // A null or blank filter means every entry; a set filter matches the Gewerk ignoring
            // case.
            val pool = if (projectFilter.isNullOrBlank()) entries
                       else entries.filter { it.project.equals(projectFilter, true) }
            return pool.map { it.anschluss }.distinct().sortedBy { it.lowercase() }
        }
    }

    fun file(ctx: Context): File = File(ctx.filesDir, FILE_NAME)

    /**
     * Read the persisted snapshot. Returns null if not present, malformed,
     * or generated for a different base URI / archive (caller should [rebuild]).
     */
    fun load(ctx: Context): Snapshot? {
        val f = file(ctx)
        if (!f.exists()) return null
        return try {
            val root = JSONObject(f.readText())
            // A missing or different version rejects the file, so VERSION must change whenever the
            // JSON layout changes.
            if (root.optInt("version", 0) != VERSION) return null
            val curBase = FolderPrefs.getBaseUri(ctx)?.toString().orEmpty()
            // An empty current base skips the base check, so a snapshot still loads while no base
            // folder is configured; only a differing non-empty base rejects it.
            if (curBase.isNotEmpty() && root.optString("baseUri") != curBase) return null
            val curArchive = FolderPrefs.getArchiveFolderName(ctx)
            // Archive names compare case-insensitively, so "Archiv" and "archiv" accept the same
            // snapshot.
            if (!root.optString("archiveName").equals(curArchive, ignoreCase = true)) return null
            val arr = root.optJSONArray("entries") ?: return null
            val entries = ArrayList<Entry>(arr.length())
            for (i in 0 until arr.length()) {
                // Elements that are not JSON objects are skipped rather than failing the whole
                // load.
                val o = arr.optJSONObject(i) ?: continue
                entries.add(
                    Entry(
                        leafName = o.optString("leafName"),
                        yymmdd = o.optString("yymmdd"),
                        project = o.optString("project"),
                        anschluss = o.optString("anschluss"),
                        uri = o.optString("uri"),
                        title = o.optString("title"),
                        workName = o.optString("workName")
                    )
                )
            }
            Snapshot(
                builtAt = root.optLong("builtAt", 0L),
                baseUri = root.optString("baseUri"),
                archiveName = root.optString("archiveName"),
                entries = entries
            )
        } catch (_: Exception) {
            // Any read or parse error yields null, which loadOrRebuild treats as a cache miss and
            // rebuilds.
            null
        }
    }

    /** Drop the cached snapshot — next [load] returns null, [rebuild] forced. */
    fun invalidate(ctx: Context) {
        try { file(ctx).delete() } catch (_: Exception) {}
    }

    /**
     * Walk the archive (synchronously — caller must be on a background thread)
     * and persist the result. Returns the new snapshot, or null if no base
     * folder is configured.
     */
    fun rebuild(ctx: Context): Snapshot? {
        val base = FolderPrefs.getBaseUri(ctx) ?: return null
        val archiveName = FolderPrefs.getArchiveFolderName(ctx)
        val archive = ArchiveSearch.resolveArchive(ctx, base, archiveName) ?: run {
            // No archive yet — drop the cached file and return a snapshot
            // with no entries without persisting it.
            invalidate(ctx)
            // Deleting the file makes the next load return null, so an archive created later gets
            // walked instead of served from an old cache.
            return Snapshot(System.currentTimeMillis(), base.toString(), archiveName, emptyList())
        }
        val entries = ArrayList<Entry>()
        var complete = true
        try {
            for (project in archive.listFiles().filter { it.isDirectory }) {
                // Directories without a name are skipped at every level.
                val pName = project.name ?: continue
                for (anlage in project.listFiles().filter { it.isDirectory }) {
                    val aName = anlage.name ?: continue
                    for (obj in anlage.listFiles().filter { it.isDirectory }) {
                        val oName = obj.name ?: continue
                        // Only six leading digits followed by "_" count as a date, e.g.
                        // "240517_Halle" gives "240517"; otherwise the entry keeps an empty
                        // yymmdd, which days() leaves out.
                        val yymmdd = Regex("^(\\d{6})_").find(oName)?.groupValues?.getOrNull(1).orEmpty()
                        val meta = FolderHelper.readObjectMeta(ctx, obj)
                        val title = FolderHelper.displayObjectTitle(
                            meta,
                            ArchiveSearch.stripDatePrefix(oName),
                            aName)
                        entries.add(
                            Entry(
                                leafName = oName,
                                yymmdd = yymmdd,
                                project = pName,
                                anschluss = aName,
                                uri = obj.uri.toString(),
                                title = title,
                                workName = meta?.workName.orEmpty()
                            )
                        )
                    }
                }
            }
        } catch (_: Exception) { complete = false /* partial snapshot is returned, not persisted */ }
        // If the walk throws, the entries gathered so far are returned as a partial snapshot,
        // but the cached file is dropped instead of saved so the next load walks again.
        val snap = Snapshot(System.currentTimeMillis(), base.toString(), archiveName, entries)
        // Saving happens before returning, and save swallows its own errors, so a failed write
        // still returns the fresh snapshot.
        if (complete) save(ctx, snap) else invalidate(ctx)
        return snap
    }

    /** Same as [rebuild] if [load] fails — convenience for callers that always want data. */
    fun loadOrRebuild(ctx: Context): Snapshot? = load(ctx) ?: rebuild(ctx)

    private fun save(ctx: Context, snap: Snapshot) {
        try {
            val arr = JSONArray()
            snap.entries.forEach {
                arr.put(
                    JSONObject()
                        .put("leafName", it.leafName)
                        .put("yymmdd", it.yymmdd)
                        .put("project", it.project)
                        .put("anschluss", it.anschluss)
                        .put("uri", it.uri)
                        .put("title", it.title)
                        .put("workName", it.workName)
                )
            }
            val root = JSONObject()
                .put("version", VERSION)
                .put("builtAt", snap.builtAt)
                .put("baseUri", snap.baseUri)
                .put("archiveName", snap.archiveName)
                .put("entries", arr)
            // The whole file is replaced on each save.
            file(ctx).writeText(root.toString())
        } catch (_: Exception) { /* never fail caller — caches are best-effort */ }
    }

    /**
     * Cheap lookup: leaves whose leafName equals the given name
     * (trimmed, case-insensitive).
     */
    fun findLeavesByName(snap: Snapshot, leafName: String): List<Entry> {
        val needle = leafName.trim().lowercase()
        // Only the argument is trimmed; stored leaf names compare exactly as saved, ignoring case.
        return snap.entries.filter { it.leafName.equals(needle, ignoreCase = true) }
    }
}
