package de.valrenia.montageablage

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

/**
 * Aufraeumwerkzeuge:
 * 1) Objekt-Ordner im Tagesordner, deren Archivname schon im Index steht
 * 2) doppelte Archiv-Eintraege (gleicher Archivname mehrfach im Index)
 */
object CleanupTools {

    /**
     * Noch vorhandener Objekt-Ordner im Tagesordner, zu dem es im Index einen Eintrag
     * mit gleichem Archivnamen gibt.
     * [stemUri] ist der Objekt-Ordner im Tagesordner (zum Loeschen),
     * [archiveUri] der zugehoerige Archiv-Eintrag.
     */
    data class StemRemnant(
        val dayFolder: String,
        val objectName: String,
        val leafName: String,
        val stemUri: Uri,
        val archiveLabel: String,
        val archiveUri: Uri
    )

    data class ArchiveCopy(
        val project: String,
        val anschluss: String,
        val uri: Uri,
        val photoCount: Int
    )

    data class DuplicateLeaf(
        val leafName: String,
        val title: String,
        val copies: List<ArchiveCopy> // sortiert nach photoCount absteigend
    )

    data class Report(
        val remnants: List<StemRemnant>,
        val duplicates: List<DuplicateLeaf>,
        val indexEntries: Int
    )

    fun scan(ctx: Context): Report {
        /**
         * Without a base folder or index, an empty report is returned.
         */
        val baseUri = FolderPrefs.getBaseUri(ctx) ?: return Report(emptyList(), emptyList(), 0)
        val basePath = FolderPrefs.getArchiveFolderName(ctx)
        val idx = ArchiveIndex.rebuild(ctx) ?: return Report(emptyList(), emptyList(), 0)

        /**
         * Index entries are grouped by their trimmed, lowercased archive name, so names differing
         * only in case count as the same archive.
         */
        val byTitle = idx.entries.groupBy { it.leafName.trim().lowercase() }

        // --- 1) Tagesordner gegen Index: Objekt-Ordner, deren Archivname im Index steht ---
        val remnants = mutableListOf<StemRemnant>()
        val baseDoc = DocumentFile.fromTreeUri(ctx, baseUri)
        if (baseDoc != null) {
            for (g in FolderHelper.listDayFolderGroups(ctx, baseUri, basePath)) {
                for (name in g.folderNames) {
                    val dayDoc = FolderHelper.findChildFolder(baseDoc, name) ?: continue
                    // A day folder that cannot be listed is treated as having no object folders.
                    val stems = try { dayDoc.listFiles().filter { it.isDirectory } } catch (_: Exception) { emptyList() }
                    for (obj in stems) {
                        val stem = obj.name ?: continue
                        val meta = FolderHelper.readObjectMeta(ctx, obj)
                            ?: FolderHelper.inferMetaFromNames(stem, name, null)
                        val leaf = FolderHelper.buildArchiveLeafName(meta, g.yymmdd)
                        val entries = byTitle[leaf.lowercase()].orEmpty()
                        if (entries.isEmpty()) continue // Objekt steht gar nicht im Index -> nicht anfassen
                        // Only the first index entry in the group is shown as the archive target,
                        // even if duplicates exist.
                        val best = entries.first()
                        remnants += StemRemnant(
                            dayFolder = name,
                            objectName = stem,
                            leafName = leaf,
                            stemUri = obj.uri,
                            archiveLabel = "${best.project} · ${best.anschluss}",
                            archiveUri = Uri.parse(best.uri)
                        )
                    }
                }
            }
        }

        // --- 2) Index nach Archivnamen gruppieren, doppelte mit >=2 Eintraegen ---
        val duplicates = byTitle.values
            .filter { it.size > 1 }
            .map { group ->
                DuplicateLeaf(
                    leafName = group.first().leafName,
                    title = group.first().title,
                    copies = group.map { e ->
                        val dir = FolderHelper.resolveWritableDir(ctx, Uri.parse(e.uri))
                        ArchiveCopy(
                            project = e.project,
                            anschluss = e.anschluss,
                            uri = Uri.parse(e.uri),
                            photoCount = dir?.let(ObjectJobs::countImagesInDir) ?: 0
                        )
                    }.sortedByDescending { it.photoCount }
                )
            }
            .sortedBy { it.title.lowercase() }

        /**
         * indexEntries counts all index entries, not only duplicates.
         */
        return Report(remnants, duplicates, idx.entries.size)
    }

    /**
     * Loescht die Objekt-Ordner aus dem Tagesordner. Tagesordner, die dadurch keine
     * Unterordner mehr haben, werden ebenfalls entfernt. Danach wird der Index neu aufgebaut.
     */
    fun deleteStemRemnants(ctx: Context, remnants: List<StemRemnant>): Int {
        // An empty list returns 0 at once, without rebuilding the index.
        if (remnants.isEmpty()) return 0
        var ok = 0
        val dayFolders = mutableSetOf<String>()
        for (r in remnants) {
            // Folders that cannot be resolved are skipped and not counted in the result.
            val dir = FolderHelper.resolveWritableDir(ctx, r.stemUri) ?: continue
            if (FolderHelper.deleteFolderRecursive(dir)) {
                ok++
                dayFolders += r.dayFolder
            }
        }
        // Leere Tagesordner gleich mit aufraeumen
        val baseUri = FolderPrefs.getBaseUri(ctx)
        if (baseUri != null && dayFolders.isNotEmpty()) {
            val baseDoc = DocumentFile.fromTreeUri(ctx, baseUri)
            for (name in dayFolders) {
                val dayDoc = baseDoc?.let { FolderHelper.findChildFolder(it, name) } ?: continue
                // -1 on a listing failure keeps the day folder, because only an exact 0 leads to
                // deletion.
                val remaining = try { dayDoc.listFiles().count { it.isDirectory } } catch (_: Exception) { -1 }
                if (remaining == 0) FolderHelper.deleteFolderRecursive(dayDoc)
            }
        }
        // Caches are cleared before the rebuild, so the new index no longer sees the deleted
        // folders.
        FolderHelper.invalidateDirCache()
        ArchiveIndex.invalidate(ctx)
        ArchiveIndex.rebuild(ctx)
        return ok
    }

    /**
     * Fuehrt doppelte Archiv-Eintraege derselben Gruppe zusammen: der erste Eintrag bleibt,
     * die uebrigen werden in seinen Ordner gemergt und, wenn alles uebernommen wurde, geloescht.
     */
    fun mergeDuplicateLeaves(ctx: Context, groups: List<DuplicateLeaf>): Int {
        if (groups.isEmpty()) return 0
        var merged = 0
        for (g in groups) {
            if (g.copies.size < 2) continue
            // The first copy is kept because scan sorts copies by photoCount descending, so the
            // folder with the most images receives the others.
            val keep = g.copies.first()
            val keepDir = FolderHelper.resolveWritableDir(ctx, keep.uri) ?: continue
            var allRemoved = true
            for (c in g.copies.drop(1)) {
                val dupDir = FolderHelper.resolveWritableDir(ctx, c.uri) ?: continue
                if (!FolderHelper.mergeFolders(ctx, dupDir, keepDir) || !FolderHelper.deleteFolderRecursive(dupDir)) {
                    allRemoved = false
                }
            }
            // A group counts as merged only if every resolved duplicate folder was merged whole and
            // deleted; copies whose folder cannot be resolved are skipped.
            if (allRemoved) merged++
        }
        FolderHelper.invalidateDirCache()
        ArchiveIndex.invalidate(ctx)
        ArchiveIndex.rebuild(ctx)
        return merged
    }
}
