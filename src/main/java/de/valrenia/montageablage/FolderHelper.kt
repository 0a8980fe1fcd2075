/*
 * Creates, looks up, names and archives object folders inside a Storage Access Framework tree. It
 * also keeps per-object metadata as JSON in META_FILE and writes photos and imported files into
 * those folders. Naming helpers turn metadata and folder names into folder names, and the create,
 * search and archive methods then match those names against DocumentFile listings. Folder URIs
 * become writable DocumentFile objects through resolveWritableDir, which first searches under the
 * base tree from FolderPrefs and keeps hits in a shared cache guarded by synchronized;
 * invalidateDirCache empties it. Most provider failures are caught and returned as null, false, a
 * status value or a short German message instead of being thrown.
 */
package de.valrenia.montageablage

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

/**
 * Verwaltung von Ordnernamen und Fotospeicher (SAF-Ordnerbäume, Archiv, Metadaten in netdate-meta.json).
 */
object FolderHelper {

    /**
     * Access-ordered map (third constructor argument true) from a folder URI string to its
     * resolved DocumentFile, so iteration starts at the least recently used entry.
     * resolveWritableDir drops that eldest entry before each insert once more than 64 are held,
     * which keeps the map at 65 entries at most. Every read and write happens inside
     * synchronized(dirCache).
     */
    private val dirCache = LinkedHashMap<String, DocumentFile>(48, 0.75f, true)

    /** Name der Metadaten-Datei im Objektordner. */
    const val META_FILE = "netdate-meta.json"

    /** Archiv-Ordnername für Objekte ohne Anschlussgebiet. */
    private const val NO_ANSCHLUSS = "Ohne Anschluss"

    /** Erlaubte Zeichen für Ordnernamen (Android / SAF). */
    fun sanitizeFolderName(raw: String): String {
        // Trimmed first so that surrounding spaces do not survive as part of a folder name.
        val trimmed = raw.trim()
        // Each of / : * ? " < > | becomes a dash, e.g. "A/B:C" turns into "A-B-C".
        val withoutUnsafe = trimmed.replace(Regex("[/:*?\"<>|]"), "-")
        // The pattern matches one backslash, and each one becomes a space, so "A\B" turns into "A
        // B".
        val unescapedBackslash = withoutUnsafe.replace(Regex("\\\\"), " ")
        // Trimmed again because the backslash replacement can leave spaces at the edges, then cut
        // to 180 characters. Input made only of whitespace yields an empty string, which every
        // caller here treats as an invalid name.
        return unescapedBackslash.trim().take(180)
    }

    /**
     * Scans one listing with an exact, case-sensitive name comparison and returns the first
     * matching directory, or null. Exceptions from listFiles are not caught here, so callers that
     * must not throw wrap the call themselves.
     */
    fun findChildFolder(parent: DocumentFile, name: String): DocumentFile? =
        parent.listFiles().firstOrNull { it.isDirectory && it.name == name }

    /** Ordner unter [baseUri] anlegen (idempotent). */
    fun ensureObjectFolder(ctx: Context, baseUri: Uri, folderName: String): Pair<Uri, Boolean>? {
        // Sanitized here so that an empty result can be rejected before the tree is opened;
        // ensureChildDirectory sanitizes again.
        val safeName = sanitizeFolderName(folderName)
        if (safeName.isEmpty()) return null
        val base = DocumentFile.fromTreeUri(ctx, baseUri) ?: return null
        // A tree without write access returns null before anything is listed or created.
        if (!base.canWrite()) return null
        val (dir, created) = ensureChildDirectory(base, safeName) ?: return null
        // The Boolean is true when the folder was created by this call and false when it already
        // existed.
        return dir.uri to created
    }

    /** Unterordner relativ zu [parent] anlegen (idempotent). */
    fun ensureChildDirectory(parent: DocumentFile, folderName: String): Pair<DocumentFile, Boolean>? {
        // An empty sanitized name returns null without touching the provider.
        val safeName = sanitizeFolderName(folderName)
        if (safeName.isEmpty()) return null
        return try {
            // Looking up before creating keeps repeated calls from producing duplicate folders;
            // createDirectory returning null ends in null.
            val existing = findChildFolder(parent, safeName)
            if (existing != null) existing to false
            else parent.createDirectory(safeName)?.let { it to true }
        } catch (_: Exception) {
            // Any provider exception during listing or creation is reported as null, the same as a
            // failed create.
            null
        }
    }

    /** Massenanlage an einem Einsatztag/Projekt. */
    fun ensureDayProjectTree(
        ctx: Context,
        baseUri: Uri,
        dayFolderName: String,
        items: List<ObjectMeta>,
        /** Nur wenn meta.project leer ist. */
        projectFallback: String = "Projekt",
    ): DayCreateResult? {
        // Creates the day folder, then one subfolder per distinct sanitized work name, and writes
        // each item's metadata into its subfolder even when the folder already existed. Returns
        // null only when the tree or the day folder cannot be obtained; individual item failures
        // are skipped.
        val base = DocumentFile.fromTreeUri(ctx, baseUri) ?: return null
        if (!base.canWrite()) return null
        val (dayDir, dayCreated) = ensureChildDirectory(base, dayFolderName) ?: return null
        // The day folder itself counts once toward either created or existed.
        var created = if (dayCreated) 1 else 0
        var existed = if (dayCreated) 0 else 1
        // Sanitized work names already handled in this call; a repeated name is skipped, so each
        // subfolder is created and written once.
        val subCreated = mutableSetOf<String>()
        val objects = mutableListOf<CreatedObject>()
        items.forEach { meta ->
            val project = meta.project.ifBlank { projectFallback }
            // The sanitized work name becomes both the folder name and the stored workName; a
            // blank project is replaced by projectFallback.
            val safeMeta = meta.copy(
                workName = sanitizeFolderName(meta.workName),
                project = project,
            )
            if (safeMeta.workName.isEmpty()) return@forEach
            // add returns false for a repeat, e.g. two items "A/B" and "A:B" both sanitize to
            // "A-B" and only the first is processed.
            if (!subCreated.add(safeMeta.workName)) return@forEach
            // A failed subfolder is skipped, but its name stays in subCreated, so subCount can be
            // larger than the number of returned objects.
            val (dir, isNew) = ensureChildDirectory(dayDir, safeMeta.workName) ?: return@forEach
            if (isNew) created++ else existed++
            writeObjectMeta(ctx, dir, safeMeta)
            // Only folders that were created or found are listed, in item order.
            objects.add(CreatedObject(safeMeta.workName, dir.uri, isNew))
        }
        // Example: new day folder, items A, A, B with A already present gives createdCount 2 (day
        // and B), existedCount 1, subCount 2 and two objects.
        return DayCreateResult(
            dayFolderUri = dayDir.uri,
            dayFolderName = sanitizeFolderName(dayFolderName),
            createdCount = created,
            existedCount = existed,
            subCount = subCreated.size,
            objects = objects,
        )
    }

    /**
     * Result of ensureDayProjectTree. createdCount and existedCount include the day folder,
     * subCount is the number of distinct non-empty sanitized work names seen, and objects lists
     * the subfolders that were created or found.
     */
    data class DayCreateResult(
        val dayFolderUri: Uri,
        val dayFolderName: String,
        val createdCount: Int,
        val existedCount: Int,
        val subCount: Int,
        val objects: List<CreatedObject> = emptyList(),
    )

    /**
     * One object subfolder: its sanitized name, its URI, and whether this call created it.
     */
    data class CreatedObject(
        val name: String,
        val uri: Uri,
        val newlyCreated: Boolean,
    )

    /** Einsatztag-Ordner gruppiert nach YYMMDD. */
    data class DayFolderGroup(
        val yymmdd: String,
        val folderNames: List<String>,
    ) {
        /**
         * Parses yymmdd and reformats it, e.g. "240315" becomes "15.03.2024". Input that cannot be
         * parsed is returned unchanged.
         */
        fun dateLabelDe(): String {
            return try {
                // Fresh formatter instances per call; SimpleDateFormat is not thread-safe, so
                // sharing one instance would need locking.
                val f = SimpleDateFormat("yyMMdd", Locale.GERMANY)
                val out = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)
                // A null parse result and a thrown ParseException both fall back to the raw
                // yymmdd.
                val d = f.parse(yymmdd) ?: return yymmdd
                out.format(d)
            } catch (_: Exception) {
                yymmdd
            }
        }
    }

    /**
     * Per-object metadata stored as JSON in META_FILE. Every field except workName has a default,
     * so a value built from a folder name alone is complete.
     */
    data class ObjectMeta(
        val workName: String,
        val project: String = "Projekt",
        val anschluss: String = "",
        val streetLabel: String = "",
        val objectCreated: String = "",
        /** Rufnummern. */
        val phones: List<String> = emptyList(),
        /** Kontaktname (optional). */
        val contactName: String = "",
    ) {
        /**
         * The five string fields are always written; phones and contactName are added only when
         * non-empty, and fromJson reads a missing key as an empty value.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("workName", workName)
            .put("project", project)
            .put("anschluss", anschluss)
            .put("streetLabel", streetLabel)
            .put("objectCreated", objectCreated)
            .also { json ->
                if (phones.isNotEmpty()) {
                    val arr = JSONArray()
                    phones.forEach { arr.put(it) }
                    json.put("phones", arr)
                }
                if (contactName.isNotBlank()) json.put("contactName", contactName)
            }

        companion object {
            /**
             * Collects trimmed, non-empty numbers from the phones array and then from the single
             * phone key, in that order. The LinkedHashSet drops repeats and keeps first-seen
             * order, e.g. phones ["1", " 1 ", ""] plus phone "2" gives ["1", "2"].
             */
            fun parsePhones(o: JSONObject): List<String> {
                val out = LinkedHashSet<String>()
                // optJSONArray gives null when the key is missing or does not hold an array, and
                // then only the phone key is read.
                val arr = o.optJSONArray("phones")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        arr.optString(i).trim().takeIf { it.isNotEmpty() }?.let { out.add(it) }
                    }
                }
                // The single phone key is accepted too, so a file with either form yields a list
                // of numbers.
                o.optString("phone").trim().takeIf { it.isNotEmpty() }?.let { out.add(it) }
                return out.toList()
            }

            /**
             * optString returns the given default only when a key is missing. A present but empty
             * project still becomes "Projekt" through ifBlank, while workName falls back to
             * fallbackWorkName only when its key is absent.
             */
            fun fromJson(o: JSONObject, fallbackWorkName: String = ""): ObjectMeta =
                ObjectMeta(
                    workName = o.optString("workName", fallbackWorkName),
                    project = o.optString("project", "Projekt")
                        .ifBlank { "Projekt" },
                    anschluss = o.optString("anschluss", ""),
                    streetLabel = o.optString("streetLabel", ""),
                    objectCreated = o.optString("objectCreated", ""),
                    phones = parsePhones(o),
                    contactName = o.optString("contactName", "").trim(),
                )
        }
    }

    /** Objekt-Anzeige: gespeicherter Name > Ordnername ohne YYMMDD-Präfix > Ordnername. */
    fun displayObjectTitle(meta: ObjectMeta?, fallbackName: String = "", anschlussFromPath: String? = null): String {
        // A non-blank streetLabel wins outright and is returned trimmed, without any prefix
        // stripping.
        meta?.streetLabel?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        // Otherwise workName is used, or fallbackName when workName is empty or meta is null.
        val raw = meta?.workName?.trim()?.ifEmpty { fallbackName.trim() } ?: fallbackName.trim()
        // Drops a leading six-digit date and underscore, e.g. "240315_AG7-Hauptstr 5" becomes
        // "AG7-Hauptstr 5".
        val nameAfterDate = Regex("^(\\d{6})_(.+)$").matchEntire(raw)?.groupValues?.get(2)?.trim() ?: raw
        val candidate = nameAfterDate
        // Empty only when there is no name at all or nothing but spaces follows the date prefix.
        if (candidate.isEmpty()) return fallbackName.trim()

        // buildSet keeps insertion order, so the anschluss from meta is tried before the one from
        // the path.
        val anschlussPrefixes = buildSet {
            meta?.anschluss?.trim()?.takeIf { it.isNotEmpty() }?.let { add(it) }
            anschlussFromPath?.trim()?.takeIf { it.isNotEmpty() }?.let { add(it) }
        }
        for (ag in anschlussPrefixes) {
            val prefix = "$ag-"
            // Case-insensitive match of "<anschluss>-", e.g. anschluss "ag7" and "AG7-Hauptstr 5"
            // return "Hauptstr 5". When nothing follows the dash the whole candidate is kept.
            if (candidate.startsWith(prefix, ignoreCase = true)) {
                return candidate.substring(prefix.length).trim().ifEmpty { candidate }
            }
        }
        // Without a known anschluss, a head before the first dash that has at most 12 characters
        // and contains a digit is treated as a prefix: "K12-Weg 3" gives "Weg 3", while
        // "Alte-Gasse" stays whole because "Alte" has no digit.
        val dash = candidate.indexOf('-')
        // dash > 0 means a name starting with a dash is never split.
        if (dash > 0) {
            val head = candidate.substring(0, dash).trim()
            val tail = candidate.substring(dash + 1).trim()
            if (tail.isNotEmpty() && head.length <= 12 && head.any { it.isDigit() }) {
                return tail
            }
        }
        return candidate
    }

    /**
     * Kanonischer Objektordnername (AG-Objektname) aus Anzeige-Titel und Anschluss;
     * [ObjectMeta.project] wird nicht verwendet.
     */
    fun montageWorkFolderName(
        meta: ObjectMeta?,
        folderName: String = "",
        anschlussFromPath: String? = null,
    ): String {
        // Anschluss values that are empty or "-" are ignored, and a path value equal to
        // NO_ANSCHLUSS too, because that is the archive folder name used when no anschluss is set.
        // The value from meta comes first when both exist.
        val anschlussCandidates = buildSet {
            meta?.anschluss?.trim()?.takeIf { it.isNotEmpty() && it != "-" }?.let { add(it) }
            anschlussFromPath?.trim()?.takeIf {
                it.isNotEmpty() && it != "-" && !it.equals(NO_ANSCHLUSS, ignoreCase = true)
            }?.let { add(it) }
        }
        // Only the first candidate becomes the prefix of the result; with no candidate the name
        // has no prefix.
        val ag = anschlussCandidates.firstOrNull().orEmpty()
        var streetLabel = meta?.streetLabel?.trim().orEmpty()
        val workName = meta?.workName?.trim().orEmpty()
        // A workName without a date prefix stands in for a missing streetLabel, with its
        // anschluss-like head removed; a date-prefixed workName is not used here.
        if (streetLabel.isEmpty() && workName.isNotEmpty() && !Regex("^\\d{6}_.+$").matches(workName)) {
            streetLabel = stripAgPrefix(anschlussCandidates, workName)
        }
        // display prefers the label and otherwise falls back to folderName, in both cases with the
        // date prefix and the anschluss head removed.
        val display = if (streetLabel.isEmpty()) {
            stripAgPrefix(anschlussCandidates, stripDatePrefix(folderName))
        } else {
            stripAgPrefix(anschlussCandidates, stripDatePrefix(streetLabel))
        }
        // Example: anschluss "AG7", empty streetLabel, workName and folderName both
        // "240315_AG7-Hauptstr 5" give display "Hauptstr 5" and the name "AG7-Hauptstr 5".
        val name = when {
            ag.isNotEmpty() && display.isNotEmpty() -> "$ag-$display"
            display.isNotEmpty() -> display
            // Reached only when display is empty, which requires an empty or date-only folderName.
            workName.isNotEmpty() && !Regex("^\\d{6}_.+$").matches(workName) -> workName
            else -> stripDatePrefix(folderName).ifBlank { folderName }
        }
        // Sanitized at the end; if nothing is left the name becomes "Objekt".
        return sanitizeFolderName(name).ifBlank { "Objekt" }
    }

    /**
     * Same prefix rules as displayObjectTitle: first a known anschluss followed by a dash
     * (case-insensitive), else a short digit-bearing head before the first dash. Returns the
     * trimmed input when neither applies.
     */
    private fun stripAgPrefix(anschlussCandidates: Set<String>, name: String): String {
        val n = name.trim()
        if (n.isEmpty()) return n
        for (ag in anschlussCandidates) {
            val prefix = "$ag-"
            if (n.startsWith(prefix, ignoreCase = true)) {
                return n.substring(prefix.length).trim().ifEmpty { n }
            }
        }
        val dash = n.indexOf('-')
        if (dash > 0) {
            val head = n.substring(0, dash).trim()
            val tail = n.substring(dash + 1).trim()
            if (tail.isNotEmpty() && head.length <= 12 && head.any { it.isDigit() }) {
                return tail
            }
        }
        return n
    }

    /**
     * Removes "YYMMDD_" only when six digits are followed by an underscore and at least one more
     * character: "240315_X" gives "X", while "240315_" and "24031_X" are only trimmed.
     */
    private fun stripDatePrefix(name: String): String {
        val m = Regex("^(\\d{6})_(.+)$").matchEntire(name.trim())
        return m?.groupValues?.get(2)?.trim() ?: name.trim()
    }

    /** YYMMDD_Präfix_Projekt. */
    fun buildDayProjectFolderName(dayYymmdd: String, prefix: String, projectName: String): String =
        listOf(
            dayYymmdd.trim(),
            sanitizeFolderName(prefix).ifEmpty { "FTTH" },
            sanitizeFolderName(projectName).ifEmpty { "Projekt" },
        ).joinToString("_")

    /**
     * Current date in the device's default time zone, e.g. 15 March 2024 gives "240315".
     */
    fun todayYymmdd(): String {
        val fmt = SimpleDateFormat("yyMMdd", Locale.GERMANY)
        return fmt.format(Date())
    }

    /**
     * Accepts anything that starts like yyyy-MM-dd; only the dash positions are checked, not that
     * the other characters are digits. "2024-03-15T10:00" gives "240315".
     */
    fun isoDateToYymmdd(iso: String): String {
        val t = iso.trim()
        if (t.length >= 10 && t[4] == '-' && t[7] == '-') {
            return t.substring(2, 4) + t.substring(5, 7) + t.substring(8, 10)
        }
        // Six digits pass through unchanged; anything else yields today's date, so the result is
        // never empty.
        if (t.matches(Regex("\\d{6}"))) return t
        return todayYymmdd()
    }

    /**
     * Archiv-Objektordnername: Datum aus [preferredYymmdd], sonst aus objectCreated, sonst [fallbackYymmdd];
     * dazu Straße bzw. Objektname.
     */
    fun buildArchiveLeafName(
        meta: ObjectMeta,
        preferredYymmdd: String? = null,
        fallbackYymmdd: String = todayYymmdd(),
    ): String {
        val preferred = preferredYymmdd?.trim().orEmpty()
        // A preferred value counts only when it is exactly six digits; otherwise objectCreated is
        // converted, and that conversion itself falls back to today when the date is unreadable.
        val yymmdd = when {
            preferred.matches(Regex("\\d{6}")) -> preferred
            meta.objectCreated.isNotBlank() -> isoDateToYymmdd(meta.objectCreated)
            else -> fallbackYymmdd
        }
        // Without a street label, the part of workName after the first dash is used, e.g.
        // "AG7-Hauptstr 5" gives "Hauptstr 5". No dash, or a dash at index 0, keeps workName
        // whole.
        val base = meta.streetLabel.ifBlank {
            val dash = meta.workName.indexOf('-')
            if (dash > 0) meta.workName.substring(dash + 1).trim() else meta.workName
        }
        // Example: preferred "240315" and streetLabel "Hauptstr/5" give "240315_Hauptstr-5". The
        // outer sanitize call also caps the joined name at 180 characters.
        return sanitizeFolderName("${yymmdd}_${sanitizeFolderName(base)}")
    }

    /** Vorhandener Zielordner im Archiv (gleicher Projekt+Anschluss-Baum, exakter Leaf-Name). */
    fun findArchivedObject(
        ctx: Context,
        baseUri: Uri,
        meta: ObjectMeta,
        preferredYymmdd: String,
        archiveFolderName: String = "Archiv",
    ): DocumentFile? {
        // Looks up an existing archive leaf without creating anything; the path is
        // archive/project/anschluss/leaf.
        val base = DocumentFile.fromTreeUri(ctx, baseUri) ?: return null
        val archiveName = sanitizeFolderName(archiveFolderName).ifEmpty { "Archiv" }
        // A missing archive, project or anschluss folder returns null at once.
        val archiveRoot = findChildFolder(base, archiveName) ?: return null
        val leafName = buildArchiveLeafName(meta, preferredYymmdd)
        if (leafName.isEmpty()) return null
        // Project and anschluss are mapped to folder names with the same defaults as
        // archiveObjectSorted, so both look at the same folder.
        val project = sanitizeFolderName(meta.project).ifEmpty { "Projekt" }
        val anschluss = sanitizeFolderName(meta.anschluss).ifEmpty { NO_ANSCHLUSS }
        val projectFolder = findChildFolder(archiveRoot, project) ?: return null
        val anschlussFolder = findChildFolder(projectFolder, anschluss) ?: return null
        // An exact leaf name match is returned before the date-insensitive scan.
        findChildFolder(anschlussFolder, leafName)?.let { return it }
        // Datumspräfix flexibel: gleicher Name nach '_' bei anderem Datum
        val stem = leafName.substringAfter('_', "").lowercase(Locale.GERMANY)
        // A leaf with nothing after its underscore gives an empty stem, and then no fuzzy match is
        // tried.
        if (stem.isEmpty()) return null
        return try {
            // Compares the lowercased part after the first underscore, so a folder
            // "240101_Hauptstr 5" matches the leaf "240315_hauptstr 5". Children without an
            // underscore are skipped.
            anschlussFolder.listFiles().firstOrNull { child ->
                if (!child.isDirectory) return@firstOrNull false
                val name = child.name?.lowercase(Locale.GERMANY).orEmpty()
                if (!name.contains('_')) return@firstOrNull false
                name.substringAfter('_') == stem
            }
        } catch (_: Exception) {
            // A listing error is reported as "not archived".
            null
        }
    }

    /**
     * True exactly when findArchivedObject finds an exact or a date-insensitive match.
     */
    fun isObjectAlreadyArchived(
        ctx: Context,
        baseUri: Uri,
        meta: ObjectMeta,
        preferredYymmdd: String,
        archiveFolderName: String = "Archiv",
    ): Boolean = findArchivedObject(ctx, baseUri, meta, preferredYymmdd, archiveFolderName) != null

    /**
     * Falls back from the provider's display name to the URI's last path segment, and then to the
     * whole URI string.
     */
    fun displayNameForTree(ctx: Context, treeUri: Uri): String =
        DocumentFile.fromTreeUri(ctx, treeUri)?.name ?: treeUri.lastPathSegment ?: treeUri.toString()

    /**
     * Timestamp to the second, e.g. "IMG_20240315_101502.jpg"; two calls within the same second
     * produce the same name.
     */
    fun newPhotoFileName(): String {
        val fmt = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.GERMANY)
        return "IMG_${fmt.format(Date())}.jpg"
    }

    /**
     * Beschreibbares Verzeichnis zu [folderUri] auflösen (mit Cache): zuerst unter dem Fotospeicher-Baum,
     * sonst als Baum- oder Einzel-URI.
     */
    fun resolveWritableDir(ctx: Context, folderUri: Uri): DocumentFile? {
        // The key is the full URI string, so the same folder reached through differently written
        // URIs is cached under separate keys.
        val cacheKey = folderUri.toString()
        synchronized(dirCache) {
            dirCache[cacheKey]?.let { cached ->
                try {
                    // A cached entry is reused only while exists() reports true; a false or
                    // throwing exists() removes it and resolution runs again.
                    if (cached.exists()) return cached
                } catch (_: Exception) {
                }
                dirCache.remove(cacheKey)
            }
        }
        // Resolution order: search under the stored base tree, then treat the URI as a tree
        // (accepted if writable or a directory), then as a single document that is a directory.
        val resolved = FolderPrefs.getBaseUri(ctx)
            ?.let { findFolderUnderTree(ctx, it, folderUri) }
            ?: DocumentFile.fromTreeUri(ctx, folderUri)?.takeIf { it.canWrite() || it.isDirectory }
            ?: DocumentFile.fromSingleUri(ctx, folderUri)?.takeIf { it.isDirectory }
        // The lock is not held during resolution, so two threads may resolve the same URI at once;
        // the later insert replaces the earlier one. Failed resolutions are not cached.
        if (resolved != null) {
            synchronized(dirCache) {
                if (dirCache.size > 64) {
                    // With access order, the first entry in iteration is the least recently used
                    // one.
                    val eldest = dirCache.entries.iterator()
                    if (eldest.hasNext()) {
                        eldest.next()
                        eldest.remove()
                    }
                }
                dirCache[cacheKey] = resolved
            }
        }
        return resolved
    }

    /**
     * Drops all cached resolutions; otherwise entries leave only when exists() fails or the size
     * cap trims them.
     */
    fun invalidateDirCache() {
        synchronized(dirCache) { dirCache.clear() }
    }

    /**
     * Verzeichniskette von [baseTreeUri]-Root bis [folderUri].
     */
    fun folderStackUnderTree(ctx: Context, baseTreeUri: Uri, folderUri: Uri): List<DocumentFile>? {
        // Walks the relative document-ID path one segment at a time from the root, so the result
        // lists the root first and the target last.
        val root = DocumentFile.fromTreeUri(ctx, baseTreeUri) ?: return null
        val targetId = documentIdOf(folderUri) ?: return null
        val rootId = try {
            DocumentsContract.getTreeDocumentId(baseTreeUri)
        } catch (_: Exception) {
            return null
        }
        // A target that is the root itself yields a one-element list.
        if (idsEqual(targetId, rootId)) return listOf(root)
        // null when the target's ID is not the root's ID or below it; root ID "R" and target ID
        // "R/A/B" give the segments ["A", "B"].
        val relPath = relativePathSegments(rootId, targetId) ?: return null
        val stack = ArrayList<DocumentFile>(relPath.size + 1)
        stack.add(root)
        var current = root
        for (rawSeg in relPath) {
            val seg = Uri.decode(rawSeg)
            val next = try {
                // Each segment is compared raw and percent-decoded against the raw and decoded
                // child name, covering IDs stored in either form.
                current.listFiles().firstOrNull { f ->
                    f.isDirectory &&
                        (f.name == rawSeg || f.name == seg || Uri.decode(f.name ?: "") == seg)
                }
            } catch (_: Exception) {
                // A listing error and a missing segment both end the walk with null.
                null
            } ?: return null
            current = next
            stack.add(current)
        }
        return stack
    }

    /**
     * DocumentsContract-URI eines Ordners unter dem Baum (für createDocument / openOutputStream).
     */
    fun resolveTreeDocumentUri(ctx: Context, folderUri: Uri): Uri? {
        // Without a stored base tree there is nothing to build the document URI against.
        val baseUri = FolderPrefs.getBaseUri(ctx) ?: return null
        val targetId = documentIdOf(folderUri) ?: return null
        val rootId = try {
            DocumentsContract.getTreeDocumentId(baseUri)
        } catch (_: Exception) {
            return null
        }
        // When the target ID is neither the root nor below it, the folder is searched under the
        // base tree and its own document ID is used instead.
        if (targetId != rootId && !targetId.startsWith("$rootId/")) {
            val dir = findFolderUnderTree(ctx, baseUri, folderUri) ?: return null
            return try {
                // Rebuilt as a document URI under baseUri; if the ID cannot be read, the found
                // folder's URI is returned unchanged.
                DocumentsContract.buildDocumentUriUsingTree(baseUri, DocumentsContract.getDocumentId(dir.uri))
            } catch (_: Exception) {
                dir.uri
            }
        }
        // Example: root ID "R" and target ID "R/A" give the document URI for "R/A" inside the base
        // tree.
        return DocumentsContract.buildDocumentUriUsingTree(baseUri, targetId)
    }

    /**
     * A document URI yields its document ID; for a plain tree URI getDocumentId throws, and the
     * tree's root ID is used instead. null only when both calls fail.
     */
    private fun documentIdOf(uri: Uri): String? {
        try {
            return DocumentsContract.getDocumentId(uri)
        } catch (_: Exception) {
        }
        return try {
            DocumentsContract.getTreeDocumentId(uri)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Findet [folderUri] unter [baseTreeUri].
     * Priorität: Pfad über Dokumenten-IDs, dann documentId-Scan; ohne Dokumenten-ID Suche per URI.
     */
    private fun findFolderUnderTree(ctx: Context, baseTreeUri: Uri, folderUri: Uri): DocumentFile? {
        val root = DocumentFile.fromTreeUri(ctx, baseTreeUri) ?: return null
        // Without any document ID the folder can only be matched by URI string in a breadth-first
        // scan.
        val targetId = documentIdOf(folderUri) ?: return findFolderInTreeByUri(root, folderUri)
        // A base URI that is not a tree URI gives no root ID, which skips the path walk.
        val rootId = try {
            DocumentsContract.getTreeDocumentId(baseTreeUri)
        } catch (_: Exception) {
            null
        }
        if (rootId != null) {
            if (idsEqual(targetId, rootId)) return root
            val relPath = relativePathSegments(rootId, targetId)
            if (relPath != null) {
                // A path walk costs one listing per segment, far fewer than a breadth-first scan.
                val byPath = navigatePath(root, relPath)
                if (byPath != null) return byPath
            }
        }
        // The scan skips the archive folder directly under the root, so nothing inside the archive
        // is found this way.
        return findFolderInTreeByDocumentId(root, targetId, folderUri, FolderPrefs.getArchiveFolderName(ctx))
    }

    /**
     * Compares raw and percent-decoded forms, so "a%20b" equals "a b".
     */
    private fun idsEqual(a: String, b: String): Boolean =
        a == b || Uri.decode(a) == Uri.decode(b)

    /**
     * Returns the decoded segments from rootId down to targetId. Equal IDs give an empty list, a
     * target outside the root gives null, and empty segments from doubled slashes are dropped.
     */
    private fun relativePathSegments(rootId: String, targetId: String): List<String>? {
        val rootDecoded = Uri.decode(rootId)
        val targetDecoded = Uri.decode(targetId)
        if (targetDecoded == rootDecoded) return emptyList()
        // The trailing slash keeps a sibling such as "R2/x" from matching the root "R".
        val prefix = "$rootDecoded/"
        if (!targetDecoded.startsWith(prefix)) return null
        return targetDecoded.removePrefix(prefix).split('/').filter { it.isNotEmpty() }
    }

    /**
     * Same per-segment matching as folderStackUnderTree, but only the final folder is kept; any
     * missing segment or listing error gives null.
     */
    private fun navigatePath(root: DocumentFile, segments: List<String>): DocumentFile? {
        var current = root
        for (segment in segments) {
            val decoded = Uri.decode(segment)
            current = try {
                current.listFiles().firstOrNull { f ->
                    f.isDirectory &&
                        (f.name == segment || f.name == decoded || Uri.decode(f.name ?: "") == decoded)
                }
            } catch (_: Exception) {
                null
            } ?: return null
        }
        return current
    }

    /**
     * Breadth-first search over directories that visits at most 400 nodes; each node matches by
     * document ID or by exact URI string.
     */
    private fun findFolderInTreeByDocumentId(
        root: DocumentFile,
        targetId: String,
        folderUri: Uri,
        /** Direkter Unterordner der Wurzel mit diesem Namen wird nicht durchsucht. */
        skipRootChildName: String? = null,
    ): DocumentFile? {
        val queue = ArrayDeque<DocumentFile>()
        queue.add(root)
        var visited = 0
        val folderUriString = folderUri.toString()
        val skipChild = skipRootChildName?.trim().orEmpty()
        while (queue.isNotEmpty() && visited < 400) {
            val current = queue.removeFirst()
            visited++
            try {
                // IDs are compared with idsEqual, so a percent-encoded and a plain ID of the same
                // folder match.
                if (idsEqual(DocumentsContract.getDocumentId(current.uri), targetId)) return current
                if (current.uri.toString() == folderUriString) return current
            } catch (_: Exception) {
                // When the node's ID cannot be read, the URI string comparison decides alone.
                if (current.uri.toString() == folderUriString) return current
            }
            try {
                for (child in current.listFiles()) {
                    if (!child.isDirectory) continue
                    // Only direct children of the root are skipped by name; deeper folders with
                    // the same name are still searched.
                    if (current.uri == root.uri && skipChild.isNotEmpty() &&
                        child.name.equals(skipChild, ignoreCase = true)
                    ) continue
                    queue.add(child)
                }
            } catch (_: Exception) {
            }
        }
        // Also reached when the 400-node budget runs out before the target is found.
        return null
    }

    /**
     * Same breadth-first scan with a larger budget of 2000 nodes, matching only on the exact URI
     * string and skipping no folder.
     */
    private fun findFolderInTreeByUri(root: DocumentFile, folderUri: Uri): DocumentFile? {
        val target = folderUri.toString()
        val queue = ArrayDeque<DocumentFile>()
        queue.add(root)
        var visited = 0
        while (queue.isNotEmpty() && visited < 2000) {
            val current = queue.removeFirst()
            visited++
            if (current.uri.toString() == target) return current
            try {
                for (child in current.listFiles()) {
                    if (child.isDirectory) queue.add(child)
                }
            } catch (_: Exception) {
            }
        }
        return null
    }

    /** JPEG-Bytes im Ordner speichern. */
    fun saveJpegToFolder(ctx: Context, folderUri: Uri, fileName: String, bytes: ByteArray): Boolean =
        saveBytesToFolder(ctx, folderUri, fileName, bytes) == null

    /** Foto von [sourceUri] in den Ordner kopieren. */
    fun savePhotoFromUri(ctx: Context, folderUri: Uri, sourceUri: Uri, fileName: String = newPhotoFileName()): Boolean {
        // Reads the whole source into memory before writing. Any error, including a null input
        // stream, gives false, and the error text from saveBytesToFolder is dropped.
        return try {
            val input = ctx.contentResolver.openInputStream(sourceUri) ?: return false
            val bytes = input.use { it.readBytes() }
            saveBytesToFolder(ctx, folderUri, fileName, bytes) == null
        } catch (_: Exception) {
            false
        }
    }

    /** Foto aus einer lokalen Datei in den Ordner kopieren; null bei Erfolg, sonst Fehlertext. */
    fun savePhotoFromFile(
        ctx: Context,
        folderUri: Uri,
        cacheFile: File,
        fileName: String = newPhotoFileName(),
    ): String? {
        // A missing file returns an empty string; it is non-null, so a caller that checks against
        // null still sees a failure.
        if (!cacheFile.exists()) return ""
        var settleMs = 0
        // Waits up to 20 polls of 50 ms (about one second) for a zero-length file to receive
        // content; an interrupt ends the wait early.
        while (cacheFile.length() <= 0L && settleMs < 20) {
            try {
                Thread.sleep(50)
            } catch (_: InterruptedException) {
                break
            }
            settleMs++
        }
        // Still empty after waiting counts as a failure instead of writing an empty image.
        if (cacheFile.length() <= 0L) return "Leere Datei"
        return try {
            FileInputStream(cacheFile).use { input ->
                saveBytesToFolder(ctx, folderUri, fileName, input.readBytes())
            }
        } catch (e: Exception) {
            // Exception messages are cut to 40 characters; without a message the text is
            // "Kopierfehler".
            e.message?.take(40) ?: "Kopierfehler"
        }
    }

    /**
     * Returns null on success and otherwise a short German reason text.
     */
    private fun saveBytesToFolder(ctx: Context, folderUri: Uri, fileName: String, bytes: ByteArray): String? {
        // The .jpg or .jpeg suffix is removed from the name, and the document is created with MIME
        // type image/jpeg.
        val baseName = imageDisplayName(fileName)
        val target = createImageInFolder(ctx, folderUri, baseName)
        if (target == null) {
            val baseUri = FolderPrefs.getBaseUri(ctx)
            // The reason is chosen afterwards by repeating the resolution steps; it only selects
            // the message and does not retry the creation.
            val reason = when {
                baseUri == null -> "kein Fotospeicher"
                resolveTreeDocumentUri(ctx, folderUri) == null && resolveWritableDir(ctx, folderUri) == null ->
                    "Ordner nicht im Fotospeicher"
                else -> "createDocument fehlgeschlagen"
            }
            return "Nicht schreibbar ($reason)"
        }
        return try {
            // The output stream is closed by use; a null stream returns "Schreiben fehlgeschlagen"
            // from inside the try.
            ctx.contentResolver.openOutputStream(target)?.use { out ->
                out.write(bytes)
                out.flush()
            } ?: return "Schreiben fehlgeschlagen"
            // null signals success to saveJpegToFolder, savePhotoFromUri and savePhotoFromFile.
            null
        } catch (_: SecurityException) {
            "Keine Schreibberechtigung"
        } catch (e: Exception) {
            // Same 40-character cut and fallback text as savePhotoFromFile.
            e.message?.take(40) ?: "Kopierfehler"
        }
    }

    /**
     * Each suffix removal runs once in the listed order, so "a.jpg" gives "a", while a mixed-case
     * ending such as ".Jpg" is kept.
     */
    private fun imageDisplayName(fileName: String): String {
        val raw = sanitizeFolderName(fileName)
        val stem = raw
            .removeSuffix(".jpg")
            .removeSuffix(".jpeg")
            .removeSuffix(".JPG")
            .removeSuffix(".JPEG")
        // A name that is empty after sanitizing and stripping, such as ".jpg", becomes IMG_ plus
        // the current milliseconds.
        return stem.ifEmpty { "IMG_${System.currentTimeMillis()}" }
    }

    /**
     * Tries several ways to create the image document and returns the first URI that works, else
     * null.
     */
    private fun createImageInFolder(ctx: Context, folderUri: Uri, displayName: String): Uri? {
        val baseUri = FolderPrefs.getBaseUri(ctx)

        if (baseUri != null) {
            // First attempt: createDocument under the document URI resolved in the base tree.
            val treeDocUri = resolveTreeDocumentUri(ctx, folderUri)
            if (treeDocUri != null) {
                tryCreateDocument(ctx, treeDocUri, displayName)?.let { return it }
            }
        }

        resolveWritableDir(ctx, folderUri)?.let { dir ->
            try {
                // Second attempt: DocumentFile.createFile, first without and then with the .jpg
                // extension.
                dir.createFile("image/jpeg", displayName)?.uri?.let { return it }
            } catch (_: Exception) {
            }
            try {
                dir.createFile("image/jpeg", "$displayName.jpg")?.uri?.let { return it }
            } catch (_: Exception) {
            }
            // Third attempt: the resolved folder rebuilt as a document URI under baseUri, passed
            // directly to createDocument.
            val parentUri = if (baseUri != null) {
                try {
                    DocumentsContract.buildDocumentUriUsingTree(baseUri, DocumentsContract.getDocumentId(dir.uri))
                } catch (_: Exception) {
                    dir.uri
                }
            } else {
                dir.uri
            }
            tryCreateDocument(ctx, parentUri, displayName)?.let { return it }
        }

        // Last attempt: a document URI built from the folder's own ID under baseUri, without any
        // lookup.
        if (baseUri != null) {
            try {
                val docId = documentIdOf(folderUri) ?: return null
                val parentUri = DocumentsContract.buildDocumentUriUsingTree(baseUri, docId)
                tryCreateDocument(ctx, parentUri, displayName)?.let { return it }
            } catch (_: Exception) {
            }
        }
        return null
    }

    /**
     * The second createDocument call with ".jpg" runs only when the first returns null; an
     * exception from either call gives null.
     */
    private fun tryCreateDocument(ctx: Context, parentDocumentUri: Uri, displayName: String): Uri? =
        try {
            DocumentsContract.createDocument(
                ctx.contentResolver,
                parentDocumentUri,
                "image/jpeg",
                displayName,
            ) ?: DocumentsContract.createDocument(
                ctx.contentResolver,
                parentDocumentUri,
                "image/jpeg",
                "$displayName.jpg",
            )
        } catch (_: Exception) {
            null
        }

    /** Schreibt [meta] als netdate-meta.json in den Ordner (vorhandene Datei wird überschrieben). */
    fun writeObjectMeta(ctx: Context, folder: DocumentFile, meta: ObjectMeta) {
        try {
            // Eine Einzel-URI (fromSingleUri) kann keine Kinder auflisten; sie wird über den Baum aufgelöst.
            val children = runCatching { folder.listFiles() }.getOrNull()
            // When listing fails, the folder is resolved through the tree again, and that folder's
            // own listing is used to find the file.
            val dir = if (children != null) folder else resolveWritableDir(ctx, folder.uri) ?: return
            val file = (children ?: dir.listFiles()).firstOrNull { it.name == META_FILE }
                ?: dir.createFile("application/json", META_FILE) ?: return
            // "wt" truncates the file, so a shorter JSON leaves no old bytes at the end. All
            // exceptions are swallowed, so the caller cannot tell whether the write happened.
            ctx.contentResolver.openOutputStream(file.uri, "wt")?.bufferedWriter(Charsets.UTF_8)?.use {
                it.write(meta.toJson().toString())
            }
        } catch (_: Exception) {
        }
    }

    /** Wie [writeObjectMeta] für eine Ordner-URI. */
    fun writeObjectMeta(ctx: Context, folderUri: Uri, meta: ObjectMeta) {
        // Falls back to a single-document wrapper; the other overload then handles its failing
        // listing by resolving it again.
        val dir = resolveWritableDir(ctx, folderUri) ?: DocumentFile.fromSingleUri(ctx, folderUri) ?: return
        writeObjectMeta(ctx, dir, meta)
    }

    /**
     * Deletes only the first entry named META_FILE; errors are ignored.
     */
    fun deleteObjectMetaFile(folder: DocumentFile) {
        try {
            folder.listFiles().firstOrNull { it.name == META_FILE }?.delete()
        } catch (_: Exception) {
        }
    }

    /**
     * A listing error and a missing metadata file both return null.
     */
    fun readObjectMeta(ctx: Context, folder: DocumentFile): ObjectMeta? {
        val meta = try {
            folder.listFiles().firstOrNull { it.name == META_FILE }
        } catch (_: Exception) {
            null
        } ?: return null
        // The folder's name serves as workName when the JSON has no workName key.
        return readObjectMetaFromFile(ctx, meta, folder.name.orEmpty())
    }

    /** Metadaten-Datei mit bereits bekanntem DocumentFile lesen (ohne Kindliste). */
    fun readObjectMetaFromFile(ctx: Context, file: DocumentFile, fallbackWorkName: String): ObjectMeta? {
        // Unreadable, empty or malformed JSON gives null.
        return try {
            val text = ctx.contentResolver.openInputStream(file.uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                ?: return null
            ObjectMeta.fromJson(JSONObject(text), fallbackWorkName)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Works only for folders that resolveWritableDir can resolve; otherwise null.
     */
    fun readObjectMeta(ctx: Context, folderUri: Uri): ObjectMeta? {
        val dir = resolveWritableDir(ctx, folderUri) ?: return null
        return readObjectMeta(ctx, dir)
    }

    /** Metadaten aus Ordnernamen ableiten. */
    fun inferMetaFromNames(workFolderName: String, dayFolderName: String?, projectHint: String?): ObjectMeta {
        // The project comes from projectHint, else from the day folder name after its second
        // underscore: "240315_FTTH_Nord_Ost" gives "Nord_Ost". Fewer than three parts or an empty
        // remainder gives "Projekt".
        val projectFromDay = projectHint?.trim()?.ifEmpty { null }
            ?: dayFolderName?.takeIf { it.isNotBlank() }?.split('_')?.let { parts ->
                if (parts.size >= 3) parts.drop(2).joinToString("_") else "Projekt"
            }?.ifEmpty { null }
            ?: "Projekt"
        // Text before the first dash becomes anschluss and the rest the street label:
        // "AG7-Hauptstr 5" gives "AG7" and "Hauptstr 5". With no dash, or a leading one, anschluss
        // stays empty.
        val dash = workFolderName.indexOf('-')
        return if (dash > 0) {
            ObjectMeta(
                workName = workFolderName,
                project = projectFromDay,
                anschluss = workFolderName.substring(0, dash).trim(),
                streetLabel = workFolderName.substring(dash + 1).trim(),
            )
        } else {
            ObjectMeta(
                workName = workFolderName,
                project = projectFromDay,
                anschluss = "",
                streetLabel = workFolderName,
            )
        }
    }

    fun takePersistablePermission(ctx: Context, uri: Uri, flags: Int) {
        // Only the read and write bits of flags are kept, since takePersistableUriPermission
        // accepts only those.
        val mask = flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        try {
            // A SecurityException, raised when no persistable grant exists, is ignored.
            ctx.contentResolver.takePersistableUriPermission(uri, mask)
        } catch (_: SecurityException) {
        }
    }

    fun buildDocumentUriFromTree(treeUri: Uri, documentId: String): Uri =
        DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId)

    /**
     * getTreeDocumentId throws for a URI that is not a tree URI, and that is not caught here.
     */
    fun treeRootDocumentUri(treeUri: Uri): Uri =
        DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri))

    private fun resolveDoc(ctx: Context, uri: Uri): DocumentFile? =
        DocumentFile.fromSingleUri(ctx, uri) ?: DocumentFile.fromTreeUri(ctx, uri)

    /**
     * Creates each missing level in turn. An empty sanitized segment or a failed create returns
     * null, possibly after earlier levels were already made.
     */
    private fun ensureNestedPath(parent: DocumentFile, vararg segments: String): DocumentFile? {
        var current = parent
        for (segment in segments) {
            val safe = sanitizeFolderName(segment)
            if (safe.isEmpty()) return null
            val existing = findChildFolder(current, safe)
            current = existing ?: (current.createDirectory(safe) ?: return null)
        }
        return current
    }

    /**
     * Objektordner sortiert ins Archiv (Projekt/Anschluss), kompletter Leaf-Ordner.
     * Zielordnername aus [buildArchiveLeafName].
     */
    fun archiveObjectSorted(
        ctx: Context,
        source: DocumentFile,
        archiveRoot: DocumentFile,
        meta: ObjectMeta,
        preferredYymmdd: String? = null,
        fallbackYymmdd: String = todayYymmdd(),
    ): ArchiveResult {
        // The source is resolved through the tree, so that listing and deleting use a tree-backed
        // DocumentFile when one can be found.
        val sourceDir = resolveWritableDir(ctx, source.uri) ?: source
        if (!sourceDir.isDirectory) return ArchiveResult(source.name.orEmpty(), ArchiveStatus.FAILED)
        // Named by buildArchiveLeafName, the same rule findArchivedObject uses to look it up.
        val archiveName = buildArchiveLeafName(meta, preferredYymmdd, fallbackYymmdd)
        val project = sanitizeFolderName(meta.project).ifEmpty { "Projekt" }
        val anschluss = sanitizeFolderName(meta.anschluss).ifEmpty { NO_ANSCHLUSS }
        // The target is archiveRoot/project/anschluss, created as needed; blank values become
        // "Projekt" and NO_ANSCHLUSS.
        val anschlussFolder = ensureNestedPath(archiveRoot, project, anschluss)
            ?: return ArchiveResult(archiveName, ArchiveStatus.FAILED)

        // Bereits im Archiv (gleicher Leaf-Name unter Projekt/Anschluss): Inhalt mergen,
        // Quelle nur bei vollständigem Merge leeren.
        findChildFolder(anschlussFolder, archiveName)?.let { existing ->
            if (!mergeDirectoryContents(ctx, sourceDir, existing)) return ArchiveResult(archiveName, ArchiveStatus.FAILED)
            // The source is deleted only after every entry was merged. Files already present by
            // name in the target are kept and not overwritten.
            return if (deleteRecursive(sourceDir)) {
                ArchiveResult(archiveName, ArchiveStatus.ALREADY_IN_ARCHIVE, archivedUri = existing.uri, movedCount = 1)
            } else {
                ArchiveResult(
                    archiveName,
                    ArchiveStatus.MOVED_STEM_REMNANT,
                    archivedUri = existing.uri,
                    movedCount = 1,
                    remnantCount = 1,
                )
            }
        }

        // Komplett per Bytestream kopieren.
        if (!copyDirectoryRecursive(ctx, sourceDir, anschlussFolder, archiveName)) {
            // Teilkopie vermeiden: Archivordner wieder entfernen, wenn kein Bild drin ist.
            findChildFolder(anschlussFolder, archiveName)?.let { partial ->
                if (!hasAnyImage(partial)) deleteRecursive(partial)
            }
            // After a failed copy the source is left untouched.
            return ArchiveResult(archiveName, ArchiveStatus.FAILED)
        }
        // Looked up again because copyDirectoryRecursive does not return the folder it created; a
        // null here leaves archivedUri null.
        val archivedUri = findChildFolder(anschlussFolder, archiveName)?.uri
        // If deleting the source fails after a full copy, the result is MOVED_STEM_REMNANT with
        // one remnant.
        return if (deleteRecursive(sourceDir)) {
            ArchiveResult(archiveName, ArchiveStatus.MOVED, archivedUri = archivedUri, movedCount = 1)
        } else {
            ArchiveResult(
                archiveName,
                ArchiveStatus.MOVED_STEM_REMNANT,
                archivedUri = archivedUri,
                movedCount = 1,
                remnantCount = 1,
            )
        }
    }

    /**
     * Stammordner oder Tagesordner eines Bautags:
     * 1) enthaltene Objekte einzeln sortiert,
     * 2) lose Dateien am Tagesordner löschen,
     * 3) leeren Tagesordner entfernen.
     * Sonst wird der Ordner als einzelnes Objekt archiviert.
     */
    fun archiveStemEntrySorted(
        ctx: Context,
        baseTreeUri: Uri,
        folderName: String,
        archiveFolderName: String = "Archiv",
        projectHint: String? = null,
    ): ArchiveResult {
        val safeName = sanitizeFolderName(folderName)
        val archiveName = sanitizeFolderName(archiveFolderName).ifEmpty { "Archiv" }
        if (safeName.isEmpty()) return ArchiveResult(safeName, ArchiveStatus.NOT_FOUND)
        // The archive folder itself is never archived; the comparison ignores case.
        if (safeName.equals(archiveName, ignoreCase = true)) {
            return ArchiveResult(safeName, ArchiveStatus.FAILED)
        }
        val base = DocumentFile.fromTreeUri(ctx, baseTreeUri) ?: return ArchiveResult(safeName, ArchiveStatus.FAILED)
        if (!base.canWrite()) return ArchiveResult(safeName, ArchiveStatus.FAILED)
        val rawStem = findChildFolder(base, safeName)
            ?: return ArchiveResult(safeName, ArchiveStatus.NOT_FOUND)
        val stem = resolveWritableDir(ctx, rawStem.uri) ?: rawStem
        // The archive root is created on demand under the base tree.
        val archiveRoot = ensureChildDirectory(base, archiveName)?.first?.let { resolveWritableDir(ctx, it.uri) ?: it }
            ?: return ArchiveResult(safeName, ArchiveStatus.FAILED)

        // Only subdirectories count as objects; a listing error is treated as having none.
        val children = try {
            stem.listFiles().filter { it.isDirectory }
        } catch (_: Exception) {
            emptyList()
        }
        // Six leading digits and an underscore mark a day folder, e.g. "240315_FTTH_Nord" gives
        // datePrefix "240315".
        val datePrefix = Regex("^(\\d{6})_").find(safeName)?.groupValues?.getOrNull(1)
        // Any name with a date prefix qualifies, because a match already implies an underscore in
        // the name.
        val isStamm = datePrefix != null && (children.isNotEmpty() || safeName.contains('_'))

        if (isStamm && children.isNotEmpty()) {
            var moved = 0
            var partial = 0
            for (child in children) {
                val childName = child.name ?: continue
                // Metadata comes from the child's JSON, or, when that is missing, is inferred from
                // the child and day folder names.
                val meta = readObjectMeta(ctx, child)
                    ?: inferMetaFromNames(childName, safeName, projectHint)
                // Each child is archived on its own, with the day's date preferred for its leaf
                // name.
                when (archiveObjectSorted(ctx, child, archiveRoot, meta, preferredYymmdd = datePrefix).status) {
                    ArchiveStatus.MOVED -> moved++
                    ArchiveStatus.MOVED_STEM_REMNANT -> { moved++; partial++ }
                    // ALREADY_IN_ARCHIVE and TARGET_EXISTS count as moved; FAILED and the other
                    // statuses add nothing.
                    ArchiveStatus.ALREADY_IN_ARCHIVE, ArchiveStatus.TARGET_EXISTS -> moved++
                    else -> {}
                }
            }
            // Loose files in the day folder are deleted whatever the children's results were.
            try {
                for (file in stem.listFiles()) {
                    if (!file.isDirectory) file.delete()
                }
            } catch (_: Exception) {
            }
            // -1 on a listing error keeps the day folder in place.
            val remainingDirs = try {
                stem.listFiles().count { it.isDirectory }
            } catch (_: Exception) {
                -1
            }
            if (remainingDirs == 0) {
                deleteRecursive(stem)
            }
            // Example: three children, two MOVED and one MOVED_STEM_REMNANT, give moved 3, partial
            // 1 and status MOVED_STEM_REMNANT.
            return ArchiveResult(
                safeName,
                when {
                    moved > 0 && partial > 0 -> ArchiveStatus.MOVED_STEM_REMNANT
                    moved > 0 -> ArchiveStatus.MOVED
                    else -> ArchiveStatus.FAILED
                },
                movedCount = moved,
                remnantCount = partial,
            )
        }

        // A dated folder without subfolders is deleted outright, together with any loose files it
        // holds.
        if (isStamm && children.isEmpty()) {
            return if (deleteRecursive(stem)) {
                ArchiveResult(safeName, ArchiveStatus.EMPTY_DAY)
            } else {
                ArchiveResult(safeName, ArchiveStatus.FAILED)
            }
        }

        // A folder without a date prefix is archived as one object, its date taken from
        // objectCreated or otherwise today.
        val meta = readObjectMeta(ctx, stem)
        return archiveObjectSorted(
            ctx,
            stem,
            archiveRoot,
            meta ?: inferMetaFromNames(safeName, null, projectHint),
        )
    }

    /** Ordner direkt unter dem Fotospeicher-Root mit Präfix, sortiert nach Name. */
    fun listChildFoldersStartingWith(
        ctx: Context,
        baseTreeUri: Uri,
        prefix: String,
    ): List<String> {
        // Case-sensitive prefix match on direct children, sorted in natural string order; listing
        // errors are not caught here.
        val base = DocumentFile.fromTreeUri(ctx, baseTreeUri) ?: return emptyList()
        val needle = prefix.trim()
        // A blank prefix returns nothing rather than every folder.
        if (needle.isEmpty()) return emptyList()
        return base.listFiles()
            .filter { it.isDirectory }
            .filter { it.name.orEmpty().startsWith(needle) }
            .mapNotNull { it.name }
            .sorted()
    }

    /** Einsatztag-Ordner nach Datums-Präfix YYMMDD gruppiert (ein Ordner optional ausgeblendet). */
    fun listDayFolderGroups(
        ctx: Context,
        baseTreeUri: Uri,
        excludeName: String? = null,
    ): List<DayFolderGroup> {
        val base = DocumentFile.fromTreeUri(ctx, baseTreeUri) ?: return emptyList()
        val exclude = excludeName?.trim().orEmpty()
        val dayRegex = Regex("^(\\d{6})_.+$")
        val byDay = mutableMapOf<String, MutableList<String>>()
        for (folder in base.listFiles()) {
            if (!folder.isDirectory) continue
            val name = folder.name ?: continue
            if (exclude.isNotEmpty() && name.equals(exclude, ignoreCase = true)) continue
            // Only names of the form six digits, underscore, at least one character are grouped;
            // "240315_A" and "240315_B" share the group "240315".
            val day = dayRegex.matchEntire(name)?.groupValues?.get(1) ?: continue
            byDay.getOrPut(day) { mutableListOf() }.add(name)
        }
        // Groups are sorted newest first by the string order of yymmdd, which matches date order
        // within one century; names in a group are sorted ascending.
        return byDay.entries
            .map { (day, names) -> DayFolderGroup(day, names.sorted()) }
            .sortedByDescending { it.yymmdd }
    }

    /**
     * Result of an archive call. movedCount counts archived objects, remnantCount those whose
     * source was not fully deleted, and archivedUri is set only by archiveObjectSorted.
     */
    data class ArchiveResult(
        val folderName: String,
        val status: ArchiveStatus,
        val archivedUri: Uri? = null,
        val movedCount: Int = 0,
        val remnantCount: Int = 0,
    )

    /**
     * MOVED: copied and source deleted. MOVED_STEM_REMNANT: archived but source left behind.
     * ALREADY_IN_ARCHIVE: merged into an existing leaf. EMPTY_DAY: an empty day folder was
     * removed.
     */
    enum class ArchiveStatus {
        MOVED,
        MOVED_STEM_REMNANT,
        ALREADY_IN_ARCHIVE,
        NOT_FOUND,
        TARGET_EXISTS,
        FAILED,
        EMPTY_DAY,
    }

    /**
     * Recursive: true when any file at any depth has an image MIME type or a .jpg, .jpeg, .png or
     * .webp name; listing errors count as no image.
     */
    private fun hasAnyImage(dir: DocumentFile): Boolean =
        try {
            dir.listFiles().any { child ->
                if (child.isDirectory) hasAnyImage(child)
                else {
                    val n = child.name.orEmpty().lowercase(Locale.ROOT)
                    val t = child.type.orEmpty().lowercase(Locale.ROOT)
                    t.startsWith("image/") || n.endsWith(".jpg") || n.endsWith(".jpeg") ||
                        n.endsWith(".png") || n.endsWith(".webp")
                }
            }
        } catch (_: Exception) {
            false
        }

    /** [source] in [dest] mergen; false, wenn etwas nicht übernommen wurde. */
    fun mergeFolders(ctx: Context, source: DocumentFile, dest: DocumentFile): Boolean {
        // Returns false if any entry could not be merged; files already present in dest are kept.
        return mergeDirectoryContents(ctx, source, dest)
    }

    /**
     * The result only tells whether doc itself was deleted; child deletions are attempted but
     * their results ignored.
     */
    fun deleteFolderRecursive(doc: DocumentFile): Boolean = deleteRecursive(doc)

    /** Inhalte von [source] in [dest] mergen; bei Namenskonflikt bleibt der in [dest]. False, wenn etwas fehlschlug. */
    private fun mergeDirectoryContents(ctx: Context, source: DocumentFile, dest: DocumentFile): Boolean {
        val srcDir = resolveWritableDir(ctx, source.uri) ?: source
        val dstDir = resolveWritableDir(ctx, dest.uri) ?: dest
        // Target names are read once; source files with any of these names are skipped, so the
        // target copy wins. Subfolders bypass this set and merge recursively.
        val existingNames = try {
            HashSet(dstDir.listFiles().mapNotNull { it.name })
        } catch (_: Exception) {
            HashSet()
        }
        var ok = true
        try {
            for (child in srcDir.listFiles()) {
                val name = child.name ?: continue
                if (child.isDirectory) {
                    // An existing subfolder of the same name is merged into; otherwise one is
                    // created.
                    val nested = findChildFolder(dstDir, name) ?: dstDir.createDirectory(name)
                    if (nested == null || !mergeDirectoryContents(ctx, child, nested)) ok = false
                } else if (name !in existingNames) {
                    if (!copySingleFile(ctx, child, dstDir)) ok = false
                }
            }
        } catch (_: Exception) {
            // A listing exception returns false even if some entries were already copied.
            return false
        }
        return ok
    }

    /**
     * Vollständiger Ordnerbaum per Bytestream-Kopie (Inhalt identisch klonen).
     * Teilkopien bleiben; doppelte Dateien (gleicher Name in Ziel) werden übersprungen.
     */
    private fun copyDirectoryRecursive(
        ctx: Context,
        source: DocumentFile,
        targetParent: DocumentFile,
        destName: String? = null,
    ): Boolean {
        val srcDir = resolveWritableDir(ctx, source.uri) ?: source
        val parentDir = resolveWritableDir(ctx, targetParent.uri) ?: targetParent
        // Only the top-level call passes destName; nested calls keep each subfolder's own name.
        val folderName = destName ?: srcDir.name ?: return false
        // An existing target folder is reused, so running again adds missing files into it.
        val dest = findChildFolder(parentDir, folderName) ?: parentDir.createDirectory(folderName) ?: return false
        val children = try {
            srcDir.listFiles().toList()
        } catch (_: Exception) {
            return false
        }
        // An empty source still leaves an empty target folder and counts as success.
        if (children.isEmpty()) return true
        // Keeps going after failures so that as much as possible is copied, and reports success
        // only when nothing failed.
        var fail = 0
        for (child in children) {
            val copied = if (child.isDirectory) {
                copyDirectoryRecursive(ctx, child, dest)
            } else {
                copySingleFile(ctx, child, dest)
            }
            if (!copied) fail++
        }
        return fail == 0
    }

    private fun copySingleFile(ctx: Context, sourceFile: DocumentFile, destDir: DocumentFile): Boolean {
        val name = sourceFile.name ?: return false
        try {
            // A same-named file in the target counts as copied without comparing content; a
            // listing error falls through to creating.
            if (destDir.listFiles().any { it.name == name }) return true
        } catch (_: Exception) {
        }
        // The source's own MIME type is preferred, with the extension table as fallback.
        val mime = sourceFile.type?.takeIf { it.isNotBlank() } ?: mimeFromName(name)
        // The stem is used only for the createFile fallback, which receives the MIME type
        // separately; e.g. "a.jpg" gives "a", while "plan.pdf" keeps its name because .pdf is not
        // stripped.
        val stem = name
            .removeSuffix(".jpg").removeSuffix(".jpeg").removeSuffix(".png").removeSuffix(".webp")
            .removeSuffix(".json").removeSuffix(".txt")
            .ifEmpty { name }
        var target: Uri? = try {
            // createDocument with the full name is tried first, against destDir.uri.
            DocumentsContract.createDocument(ctx.contentResolver, destDir.uri, mime, name)
        } catch (_: Exception) {
            null
        }
        if (target == null) {
            target = try {
                destDir.createFile(mime, stem)?.uri
            } catch (_: Exception) {
                null
            }
        }
        val outUri = target ?: return false
        return try {
            // A null output stream returns false from the method.
            ctx.contentResolver.openInputStream(sourceFile.uri)?.use { inp ->
                ctx.contentResolver.openOutputStream(outUri)?.use { out ->
                    inp.copyTo(out)
                    out.flush()
                } ?: return false
            }
            true
        } catch (_: Exception) {
            // Die halbe Kopie entfernen, sonst gilt die Datei beim nächsten Lauf als schon vorhanden.
            try {
                DocumentsContract.deleteDocument(ctx.contentResolver, outUri)
            } catch (_: Exception) {
            }
            // The partial target was removed above before false is returned.
            false
        }
    }

    /**
     * Case-insensitive lookup by file extension; unknown endings give application/octet-stream.
     */
    private fun mimeFromName(name: String): String {
        val lower = name.lowercase(Locale.ROOT)
        return when {
            lower.endsWith(".jpg") || lower.endsWith(".jpeg") -> "image/jpeg"
            lower.endsWith(".png") -> "image/png"
            lower.endsWith(".webp") -> "image/webp"
            lower.endsWith(".gif") -> "image/gif"
            lower.endsWith(".pdf") -> "application/pdf"
            lower.endsWith(".json") -> "application/json"
            lower.endsWith(".txt") -> "text/plain"
            lower.endsWith(".csv") -> "text/csv"
            lower.endsWith(".xml") -> "application/xml"
            lower.endsWith(".zip") -> "application/zip"
            lower.endsWith(".doc") -> "application/msword"
            lower.endsWith(".docx") -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            lower.endsWith(".xls") -> "application/vnd.ms-excel"
            lower.endsWith(".xlsx") -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            else -> "application/octet-stream"
        }
    }

    /**
     * Importiert Dateien aus [sourceUris] in einen Objektordner. Bei Namensgleichheit wird ein eindeutiger
     * Name vergeben; App-eigene Dateien (Metadaten, Notiz, Checkliste) werden ausgelassen.
     * Liefert (Erfolge, Fehler).
     */
    fun importUrisIntoFolder(ctx: Context, folderUri: Uri, sourceUris: List<Uri>): Pair<Int, Int> {
        // A target that cannot be resolved counts every source as a failure.
        val target = resolveWritableDir(ctx, folderUri) ?: return 0 to sourceUris.size
        // Lowercased names already present plus those chosen during this call, so two imports
        // named "a.jpg" become "a.jpg" and "a_2.jpg".
        val existingLower = try {
            target.listFiles().mapNotNull { it.name?.lowercase(Locale.GERMANY) }.toMutableSet()
        } catch (_: Exception) {
            mutableSetOf()
        }
        // Sources named like the app's own files are counted as failures instead of being renamed.
        val skipLower = setOf(META_FILE.lowercase(Locale.GERMANY), "notiz.txt", "checkliste.json")
        var ok = 0
        var fail = 0
        for (uri in sourceUris) {
            try {
                val rawName = displayNameFromUri(ctx, uri)?.trim().orEmpty()
                // A source without any name gets "Datei_" plus the current milliseconds, and
                // "Datei" if that is blank after sanitizing.
                val desired = sanitizeFolderName(rawName.ifBlank { "Datei_${System.currentTimeMillis()}" })
                    .ifBlank { "Datei" }
                val desiredLower = desired.lowercase(Locale.GERMANY)
                if (desiredLower in skipLower) {
                    fail++
                    continue
                }
                val fileName = uniqueFileName(desired, existingLower)
                // Reserved before copying, so even a failed copy blocks the name for later sources
                // in this call.
                existingLower.add(fileName.lowercase(Locale.GERMANY))
                // The resolver's MIME type is preferred, with the extension table as fallback.
                val mime = ctx.contentResolver.getType(uri)?.takeIf { it.isNotBlank() }
                    ?: mimeFromName(fileName)
                val created = try {
                    DocumentsContract.createDocument(ctx.contentResolver, target.uri, mime, fileName)
                } catch (_: Exception) {
                    null
                }
                // createFile receives the name without its last extension because the MIME type is
                // passed separately; "a.jpg" becomes "a".
                val outUri = created
                    ?: target.createFile(mime, fileName.substringBeforeLast('.', fileName).ifBlank { fileName })?.uri
                if (outUri == null) {
                    fail++
                    continue
                }
                val stream = ctx.contentResolver.openInputStream(uri)
                if (stream == null) {
                    fail++
                    continue
                }
                // Both streams are closed by use; a null output stream counts as a failure.
                val copied = stream.use { inp ->
                    ctx.contentResolver.openOutputStream(outUri)?.use { out ->
                        inp.copyTo(out)
                        out.flush()
                        true
                    } ?: false
                }
                if (copied) ok++ else fail++
            } catch (_: Exception) {
                fail++
            }
        }
        return ok to fail
    }

    /**
     * Prefers DISPLAY_NAME from the resolver. Otherwise the last path segment is used, cut after
     * its last slash, so a segment "dir/a.jpg" gives "a.jpg".
     */
    private fun displayNameFromUri(ctx: Context, uri: Uri): String? {
        try {
            ctx.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIdx >= 0 && cursor.moveToFirst()) {
                    return cursor.getString(nameIdx)
                }
            }
        } catch (_: Exception) {
        }
        return uri.lastPathSegment?.substringAfterLast('/')
    }

    /**
     * Adds _2 up to _999 before the extension: with "a.jpg" taken the result is "a_2.jpg", then
     * "a_3.jpg". A leading dot as in ".hidden" counts as no extension, and after 998 taken
     * candidates a millisecond timestamp is used.
     */
    private fun uniqueFileName(desired: String, existingLower: Set<String>): String {
        val lower = desired.lowercase(Locale.GERMANY)
        if (lower !in existingLower) return desired
        val dot = desired.lastIndexOf('.')
        val stem = if (dot > 0) desired.substring(0, dot) else desired
        val ext = if (dot > 0) desired.substring(dot) else ""
        for (i in 2..999) {
            val candidate = "${stem}_$i$ext"
            if (candidate.lowercase(Locale.GERMANY) !in existingLower) return candidate
        }
        return "${stem}_${System.currentTimeMillis()}$ext"
    }

    /**
     * Deletes children first, ignoring their results; the return value is only whether doc itself
     * was deleted.
     */
    private fun deleteRecursive(doc: DocumentFile): Boolean {
        if (doc.isDirectory) {
            try {
                for (child in doc.listFiles()) {
                    deleteRecursive(child)
                }
            } catch (_: Exception) {
            }
        }
        return try {
            doc.delete()
        } catch (_: Exception) {
            false
        }
    }
}
