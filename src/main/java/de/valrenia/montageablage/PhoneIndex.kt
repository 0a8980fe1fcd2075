/*
 * Maps normalized phone-number keys to object entries for caller ID and number search. Entries
 * come from object metadata found in the day folders and the archive under the chosen base folder,
 * and from entries imported from a server. Each source is stored in its own versioned JSON file in
 * the app's files directory. Reads go through an in-memory cache, then through merging both files,
 * and rebuild from the folders only when both files yield nothing. Server entries overwrite local
 * ones that share a key.
 */
package de.valrenia.montageablage

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Zentraler Telefon → Objekt-Index für Caller-ID und Rufnummer-Suche.
 */
object PhoneIndex {

    /**
     * One entry is stored per match key, so a single phone number produces several entries. The
     * uri holds the object folder's document URI for local entries and is empty for server
     * entries.
     */
    data class Entry(
        val key: String,
        val title: String,
        val contactName: String,
        val project: String,
        val anschluss: String,
        val uri: String
    )

    /** Eintrag vom Server für [importServerEntries]. */
    data class ServerEntry(
        val phone: String,
        val contactName: String,
        val title: String,
        val project: String,
        val anschluss: String,
        val objectId: Int?,
        val projectId: Int
    )

    /**
     * Any stored file whose "version" differs from this value is read as empty, so changing it
     * forces a folder rebuild and a fresh server import.
     */
    private const val VERSION = 2
    private const val FILE_NAME_LOCAL = "phone_index_local.json"
    private const val FILE_NAME_SERVER = "phone_index_server.json"

    @Volatile
    private var memoryCache: Map<String, Entry>? = null

    /**
     * After both files are deleted, the next read finds nothing to merge and scans the folders
     * again through rebuild.
     */
    fun invalidate(ctx: Context) {
        memoryCache = null
        PhoneIndexStorage.delete(fileLocal(ctx))
        PhoneIndexStorage.delete(fileServer(ctx))
    }

    /**
     * The local file is kept, so the next read merges the local entries alone, or rebuilds if they
     * are empty too.
     */
    fun invalidateServer(ctx: Context) {
        memoryCache = null
        PhoneIndexStorage.delete(fileServer(ctx))
    }

    fun fileLocal(ctx: Context): File = File(ctx.filesDir, FILE_NAME_LOCAL)
    fun fileServer(ctx: Context): File = File(ctx.filesDir, FILE_NAME_SERVER)

    /**
     * The keys from matchKeys are tried in order and the first hit wins.
     */
    fun lookup(ctx: Context, rawNumber: String): Entry? {
        val map = memoryCache ?: loadMerged(ctx) ?: rebuild(ctx)
        for (key in PhoneNormalizer.matchKeys(rawNumber)) {
            map[key]?.let { return it }
        }
        // Fallback: Vergleich über die letzten 8 Ziffern
        val digits = PhoneNormalizer.digitsOnly(rawNumber)
        // Example: "0171 2345678" gives the digits "01712345678", so the suffix is "12345678", and
        // the first entry whose key digits end with it is returned, in map iteration order. With
        // exactly 7 digits, takeLast(8) keeps all 7.
        if (digits.length >= 7) {
            val suffix8 = digits.takeLast(8)
            return map.values.firstOrNull { PhoneNormalizer.digitsOnly(it.key).endsWith(suffix8) }
        }
        return null
    }

    fun count(ctx: Context): Int {
        val map = memoryCache ?: loadMerged(ctx) ?: rebuild(ctx)
        return map.size
    }

    fun countServer(ctx: Context): Int = loadServer(ctx).size

    fun countLocal(ctx: Context): Int = loadLocal(ctx).size

    fun firstEntry(ctx: Context): Entry? {
        val map = memoryCache ?: loadMerged(ctx) ?: rebuild(ctx)
        return map.values.firstOrNull()
    }

    /**
     * Local entries go in first so that server entries win on shared keys. Only the local file is
     * rewritten, through rebuildLocal. The result is cached even when it is empty, so later reads
     * skip the rebuild.
     */
    fun rebuild(ctx: Context): Map<String, Entry> {
        val entries = mutableMapOf<String, Entry>()
        if (FolderPrefs.isCallerIdIncludeLocal(ctx)) {
            entries.putAll(rebuildLocal(ctx))
        }
        entries.putAll(loadServer(ctx))
        memoryCache = entries
        return entries
    }

    /**
     * Without a base URI, an empty map is still saved, which clears the local file. Archive
     * entries are collected after stem entries, so they overwrite stem entries with the same key.
     */
    fun rebuildLocal(ctx: Context): Map<String, Entry> {
        val entries = mutableMapOf<String, Entry>()
        val baseUri = FolderPrefs.getBaseUri(ctx)
        if (baseUri != null) {
            collectFromStem(ctx, baseUri, entries)
            collectFromArchive(ctx, baseUri, entries)
        }
        saveLocal(ctx, entries)
        return entries
    }

    /**
     * Each phone expands to all of its match keys, and later server entries overwrite earlier ones
     * on the same key. A blank title falls back to the project. objectId and projectId are not
     * used here. The final rebuild also rescans the local folders when local entries are enabled.
     */
    fun importServerEntries(ctx: Context, entries: List<ServerEntry>): Map<String, Entry> {
        val mapped = mutableMapOf<String, Entry>()
        for (e in entries) {
            for (key in PhoneNormalizer.matchKeys(e.phone)) {
                val title = if (e.title.isBlank()) e.project else e.title
                mapped[key] = Entry(key, title, e.contactName, e.project, e.anschluss, "")
            }
        }
        saveServer(ctx, mapped)
        memoryCache = null
        return rebuild(ctx)
    }

    /**
     * Returns null only when both sources are empty, which sends callers on to rebuild.
     */
    private fun loadMerged(ctx: Context): Map<String, Entry>? {
        val local = if (FolderPrefs.isCallerIdIncludeLocal(ctx)) loadLocal(ctx) else emptyMap()
        val server = loadServer(ctx)
        if (local.isEmpty() && server.isEmpty()) return null
        val merged = mutableMapOf<String, Entry>()
        merged.putAll(local)
        merged.putAll(server)
        memoryCache = merged
        return merged
    }

    /**
     * Day folders that cannot be found are skipped. An exception while listing a day folder drops
     * only that folder. No anschluss path is passed for these folders.
     */
    private fun collectFromStem(ctx: Context, baseUri: Uri, entries: MutableMap<String, Entry>) {
        val archiveFolderName = FolderPrefs.getArchiveFolderName(ctx)
        val base = DocumentFile.fromTreeUri(ctx, baseUri) ?: return
        val groups = FolderHelper.listDayFolderGroups(ctx, baseUri, archiveFolderName)
        for (group in groups) {
            for (folderName in group.folderNames) {
                val dayFolder = FolderHelper.findChildFolder(base, folderName) ?: continue
                try {
                    for (objectFolder in dayFolder.listFiles().filter { it.isDirectory }) {
                        addMeta(ctx, objectFolder, entries, null)
                    }
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * The archive is read as year/anschluss/object folders, and the anschluss folder's name is
     * passed on as the path. One exception stops the whole archive scan, but entries already
     * collected are kept.
     */
    private fun collectFromArchive(ctx: Context, baseUri: Uri, entries: MutableMap<String, Entry>) {
        val archiveFolderName = FolderPrefs.getArchiveFolderName(ctx)
        val archive = ArchiveSearch.resolveArchive(ctx, baseUri, archiveFolderName) ?: return
        try {
            for (yearFolder in archive.listFiles().filter { it.isDirectory }) {
                for (anschlussFolder in yearFolder.listFiles().filter { it.isDirectory }) {
                    val path = anschlussFolder.name.orEmpty()
                    for (objectFolder in anschlussFolder.listFiles().filter { it.isDirectory }) {
                        addMeta(ctx, objectFolder, entries, path)
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Folders without metadata or without phones add nothing. The anschluss from the metadata is
     * used unless it is blank, in which case the path name is used. A later folder overwrites an
     * earlier one on the same key.
     */
    private fun addMeta(
        ctx: Context,
        folder: DocumentFile,
        entries: MutableMap<String, Entry>,
        anschlussFromPath: String?
    ) {
        val meta = FolderHelper.readObjectMeta(ctx, folder)
        if (meta == null || meta.phones.isEmpty()) return
        val title = FolderHelper.displayObjectTitle(meta, folder.name.orEmpty(), anschlussFromPath)
        val anschlussDisplay = meta.anschluss.ifBlank { anschlussFromPath.orEmpty() }
        for (phone in meta.phones) {
            for (key in PhoneNormalizer.matchKeys(phone)) {
                entries[key] = Entry(
                    key = key,
                    title = title,
                    contactName = meta.contactName.trim(),
                    project = meta.project,
                    anschluss = anschlussDisplay,
                    uri = folder.uri.toString()
                )
            }
        }
    }

    private fun loadLocal(ctx: Context): Map<String, Entry> =
        loadFromFile(fileLocal(ctx), true, ctx)

    private fun loadServer(ctx: Context): Map<String, Entry> =
        loadFromFile(fileServer(ctx), false, ctx)

    /**
     * Returns an empty map when the file is missing, cannot be parsed, or has a different version.
     * For the local file, a non-empty current base URI must equal the stored "baseUri", so entries
     * from a previously chosen folder are ignored. When no base is set, any stored base is
     * accepted.
     */
    private fun loadFromFile(f: File, requireBaseMatch: Boolean, ctx: Context): Map<String, Entry> {
        val raw = PhoneIndexStorage.readText(ctx, f) ?: return emptyMap()
        return try {
            val root = JSONObject(raw)
            if (root.optInt("version", 0) != VERSION) return emptyMap()
            if (requireBaseMatch) {
                val storedBase = FolderPrefs.getBaseUri(ctx)?.toString().orEmpty()
                if (storedBase.isNotEmpty() && root.optString("baseUri") != storedBase) {
                    return emptyMap()
                }
            }
            parseEntries(root.optJSONArray("entries"))
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * Items that are not objects or have blank keys are skipped. On duplicate keys the last item
     * wins, and missing fields become empty strings through optString.
     */
    private fun parseEntries(arr: org.json.JSONArray?): Map<String, Entry> {
        if (arr == null) return emptyMap()
        val map = mutableMapOf<String, Entry>()
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            val key = e.optString("key")
            if (key.isBlank()) continue
            map[key] = Entry(
                key = key,
                title = e.optString("title"),
                contactName = e.optString("contactName", ""),
                project = e.optString("project"),
                anschluss = e.optString("anschluss"),
                uri = e.optString("uri")
            )
        }
        return map
    }

    private fun saveLocal(ctx: Context, entries: Map<String, Entry>) {
        saveToFile(ctx, fileLocal(ctx), entries, JSONObject().put(
            "baseUri",
            FolderPrefs.getBaseUri(ctx)?.toString().orEmpty()
        ))
    }

    /**
     * "projectIds" is written as a comma-joined list, but loadFromFile does not check it.
     */
    private fun saveServer(ctx: Context, entries: Map<String, Entry>) {
        saveToFile(ctx, fileServer(ctx), entries, JSONObject().put(
            "projectIds",
            FolderPrefs.getCallerIdProjectIds(ctx).joinToString(",")
        ))
    }

    /**
     * Any failure is swallowed, so the previous file content may stay in place.
     */
    private fun saveToFile(
        ctx: Context,
        f: File,
        entries: Map<String, Entry>,
        extra: JSONObject
    ) {
        try {
            val arr = org.json.JSONArray()
            for (e in entries.values) {
                arr.put(
                    JSONObject()
                        .put("key", e.key)
                        .put("title", e.title)
                        .put("contactName", e.contactName)
                        .put("project", e.project)
                        .put("anschluss", e.anschluss)
                        .put("uri", e.uri)
                )
            }
            val root = JSONObject()
                .put("version", VERSION)
                .put("builtAt", System.currentTimeMillis())
            // The extra fields are copied before "entries" is set, so an extra key named "entries"
            // would be replaced.
            for (k in extra.keys()) {
                root.put(k, extra.get(k))
            }
            root.put("entries", arr)
            PhoneIndexStorage.writeText(ctx, f, root.toString())
        } catch (_: Exception) {
        }
    }
}
