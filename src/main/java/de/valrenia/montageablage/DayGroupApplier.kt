/*
 * Creates day/project folder trees under the user-chosen storage tree from grouped appointment
 * items, and prunes object folders that are no longer expected for a given day prefix. Both apply
 * and pruneStemToExpected first run the groups through filterOutAlreadyArchived, so archived
 * objects are neither recreated nor treated as expected. apply asks FolderHelper to build each day
 * tree, records every resulting object in FolderPrefs, and returns totals that statusMessage turns
 * into one user-facing string. Pruning hands image-holding folders to
 * FolderHelper.archiveObjectSorted, deletes image-free ones, drops emptied day folders and
 * invalidates the directory cache only when something was removed.
 */
package de.valrenia.montageablage

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import java.util.Locale

/**
 * Gemeinsame Ordner-Erstellung für Tagesgruppen.
 */
object DayGroupApplier {

    /**
     * Totals summed over all successfully built day groups; apply sets objectCount to the same
     * value as subCount, and lastDayFolderName is empty when no group produced a tree.
     */
    data class Result(
        val created: Int,
        val existed: Int,
        val subCount: Int,
        val lastDayFolderName: String,
        val objectCount: Int,
        val skippedArchived: Int = 0,
        val skippedArchivedNames: List<String> = emptyList(),
    )

    /**
     * Counts from one prune run; removedObjects includes archived folders as well as deleted ones,
     * so it is at least archivedWithPhotos whenever every archived folder is gone afterwards.
     */
    data class PruneResult(
        val removedObjects: Int,
        val archivedWithPhotos: Int,
        val removedDayFolders: Int,
    )

    /**
     * skippedArchived counts every dropped item, while skippedNames is deduplicated and omits
     * blank titles, so the count can exceed the list size.
     */
    data class FilteredGroups(
        val groups: List<NetDateAppointmentMapper.DayGroup>,
        val skippedArchived: Int,
        val skippedNames: List<String>,
    )

    /** Entfernt Objekte, die bereits im Archiv abgelegt sind (kein Wiederanlegen). */
    fun filterOutAlreadyArchived(
        ctx: Context,
        groups: List<NetDateAppointmentMapper.DayGroup>,
    ): FilteredGroups {
        /**
         * Without a base URI nothing can be checked, so the input passes through unchanged with
         * zero skipped.
         */
        val base = FolderPrefs.getBaseUri(ctx) ?: return FilteredGroups(groups, 0, emptyList())
        var skipped = 0
        val archiveFolderName = FolderPrefs.getArchiveFolderName(ctx)
        val skippedNames = mutableListOf<String>()
        /**
         * Groups left with no items are dropped entirely: a group of three items with one archived
         * stays with two and adds 1 to skipped, while a group with all three archived disappears.
         */
        val filteredGroups = groups.mapNotNull { group ->
            val filteredItems = group.items.filter { meta ->
                if (FolderHelper.isObjectAlreadyArchived(ctx, base, meta, group.day, archiveFolderName)) {
                    skipped++
                    val name = FolderHelper.displayObjectTitle(meta, meta.workName).ifBlank { meta.workName }
                    if (name.isNotBlank()) skippedNames.add(name)
                    false
                } else {
                    true
                }
            }
            if (filteredItems.isEmpty()) null else group.copy(items = filteredItems)
        }
        return FilteredGroups(filteredGroups, skipped, skippedNames.distinct())
    }

    fun apply(ctx: Context, groups: List<NetDateAppointmentMapper.DayGroup>): Result? {
        // Null means nothing could be attempted (no base URI or no groups), unlike a Result with
        // zero counts.
        val base = FolderPrefs.getBaseUri(ctx) ?: return null
        if (groups.isEmpty()) return null

        val filtered = filterOutAlreadyArchived(ctx, groups)
        // Every item was archived, so no folder work happens; this zero Result makes statusMessage
        // pick its all-archived text.
        if (filtered.groups.isEmpty()) {
            return Result(
                created = 0,
                existed = 0,
                subCount = 0,
                lastDayFolderName = "",
                objectCount = 0,
                skippedArchived = filtered.skippedArchived,
                skippedArchivedNames = filtered.skippedNames,
            )
        }

        var totalCreated = 0
        var totalExisted = 0
        var totalSubs = 0
        var lastDayFolder = ""

        for (group in filtered.groups) {
            val dayFolderName = FolderHelper.buildDayProjectFolderName(group.day, group.prefix, group.project)
            val result = FolderHelper.ensureDayProjectTree(
                ctx,
                base,
                dayFolderName,
                group.items,
                group.project,
            ) ?: continue

            totalCreated += result.createdCount
            totalExisted += result.existedCount
            totalSubs += result.subCount
            lastDayFolder = result.dayFolderName

            result.objects.forEach { obj ->
                val st = if (obj.newlyCreated) ctx.getString(R.string.status_created) else ctx.getString(R.string.status_exists)
                FolderPrefs.addCreated(ctx, obj.name, obj.uri, st)
                FolderPrefs.addRecent(ctx, obj.name, obj.uri)
            }
            // Runs per group, so after the loop the active photo target is the last object of the
            // last successful group.
            result.objects.lastOrNull()?.let { last ->
                FolderPrefs.setActivePhotoTarget(ctx, last.name, last.uri)
            }
        }

        // Keeps the previously stored folder name when no group succeeded.
        if (lastDayFolder.isNotEmpty()) {
            FolderPrefs.setLastFolderName(ctx, lastDayFolder)
        }
        FolderHelper.invalidateDirCache()
        return Result(
            created = totalCreated,
            existed = totalExisted,
            subCount = totalSubs,
            lastDayFolderName = lastDayFolder,
            objectCount = totalSubs,
            skippedArchived = filtered.skippedArchived,
            skippedArchivedNames = filtered.skippedNames,
        )
    }

    /**
     * Löscht Objektordner in den Tagesordnern von [yymmdd], die laut [groups] nicht mehr erwartet werden.
     * Ordner mit Fotos werden vorher ins Archiv verschoben; leere Tagesordner werden entfernt.
     */
    fun pruneStemToExpected(
        ctx: Context,
        yymmdd: String,
        groups: List<NetDateAppointmentMapper.DayGroup>,
    ): PruneResult {
        val base = FolderPrefs.getBaseUri(ctx) ?: return PruneResult(0, 0, 0)
        val rootDoc = DocumentFile.fromTreeUri(ctx, base) ?: return PruneResult(0, 0, 0)
        if (!rootDoc.canWrite()) return PruneResult(0, 0, 0)

        val filtered = filterOutAlreadyArchived(ctx, groups)
        val expectedByFolder = mutableMapOf<String, MutableSet<String>>()
        filtered.groups.forEach { group ->
            val folderName = FolderHelper.buildDayProjectFolderName(group.day, group.prefix, group.project)
            val key = folderName.lowercase(Locale.GERMANY)
            val names = expectedByFolder.getOrPut(key) { mutableSetOf() }
            group.items.forEach { meta ->
                val safe = FolderHelper.sanitizeFolderName(meta.workName)
                if (safe.isNotEmpty()) names.add(safe.lowercase(Locale.GERMANY))
            }
        }

        val archiveFolderName = FolderPrefs.getArchiveFolderName(ctx)
        // Only top-level folders named like "240315_…" for yymmdd "240315" are examined, and the
        // archive folder is excluded even if its name matches.
        val prefix = "${yymmdd}_"
        val dayFolders = try {
            rootDoc.listFiles().filter { doc ->
                doc.isDirectory && (doc.name ?: "").startsWith(prefix) &&
                    !(doc.name ?: "").equals(archiveFolderName, ignoreCase = true)
            }
        } catch (_: Exception) {
            // A listing failure leaves nothing to prune, giving a zero result apart from the
            // archive root lookup.
            emptyList()
        }

        // Looked up once before the loop; null here means image-holding folders cannot be archived
        // this run.
        val archiveRoot = ensureArchiveRoot(ctx, rootDoc, archiveFolderName)

        var removedObjects = 0
        var archivedWithPhotos = 0
        var removedDayFolders = 0

        for (dayFolder in dayFolders) {
            val dayName = dayFolder.name ?: continue
            val dayDir = FolderHelper.resolveWritableDir(ctx, dayFolder.uri) ?: dayFolder
            // A day folder with no matching group gets an empty set, making every subfolder in it
            // a removal candidate.
            val expected = expectedByFolder[dayName.lowercase(Locale.GERMANY)] ?: emptySet()

            val subDirs = try {
                dayDir.listFiles().filter { it.isDirectory }
            } catch (_: Exception) {
                emptyList()
            }

            for (sub in subDirs) {
                val subName = sub.name ?: continue
                if (subName.equals("netdate-meta.json", ignoreCase = true)) continue
                val subKey = FolderHelper.sanitizeFolderName(subName).lowercase(Locale.GERMANY)
                if (subKey.isEmpty()) continue
                if (subKey in expected) continue

                val subDir = FolderHelper.resolveWritableDir(ctx, sub.uri) ?: sub
                // A positive count decides between archiving and plain deletion.
                val images = ObjectJobs.countImagesInDir(subDir)
                var removed = false
                // Folders with images go to the archive only when an archive root exists.
                // Otherwise, or when archiving fails, a folder is deleted only if it holds no images.
                if (images > 0 && archiveRoot != null) {
                    val meta = FolderHelper.readObjectMeta(ctx, subDir)
                        ?: FolderHelper.inferMetaFromNames(subName, dayName, null)
                    // The day prefix is passed so the archiver can relate the folder to this day.
                    val result = FolderHelper.archiveObjectSorted(ctx, subDir, archiveRoot, meta, yymmdd)
                    val archived = result.status == FolderHelper.ArchiveStatus.MOVED ||
                        result.status == FolderHelper.ArchiveStatus.ALREADY_IN_ARCHIVE ||
                        result.status == FolderHelper.ArchiveStatus.MOVED_STEM_REMNANT
                    if (archived) {
                        archivedWithPhotos++
                        if (result.status == FolderHelper.ArchiveStatus.MOVED_STEM_REMNANT) {
                            FolderHelper.deleteFolderRecursive(subDir)
                        }
                        removed = true
                    } else if (ObjectJobs.countImagesInDir(subDir) == 0) {
                        FolderHelper.deleteFolderRecursive(subDir)
                    }
                } else if (images == 0) {
                    removed = FolderHelper.deleteFolderRecursive(subDir)
                }
                // Counts folders that are gone even when the delete call did not report success.
                if (removed || !subDir.exists()) {
                    removedObjects++
                }
            }

            // -1 on a listing error keeps the day folder, since only exactly zero subdirectories
            // triggers its deletion.
            val remaining = try {
                dayDir.listFiles().count { it.isDirectory }
            } catch (_: Exception) {
                -1
            }
            if (remaining == 0 && FolderHelper.deleteFolderRecursive(dayDir)) {
                removedDayFolders++
            }
        }

        if (removedObjects > 0 || removedDayFolders > 0) {
            FolderHelper.invalidateDirCache()
        }
        return PruneResult(removedObjects, archivedWithPhotos, removedDayFolders)
    }

    private fun ensureArchiveRoot(ctx: Context, base: DocumentFile, folderName: String): DocumentFile? {
        // Falls back to "Archiv" when sanitizing leaves nothing of the configured name.
        val safe = FolderHelper.sanitizeFolderName(folderName).ifEmpty { "Archiv" }
        val pair = FolderHelper.ensureChildDirectory(base, safe) ?: return null
        return FolderHelper.resolveWritableDir(ctx, pair.first.uri) ?: pair.first
    }

    /**
     * Branch order matters: created=0, existed=0, skipped=2 gives the all-archived text; 0/0 with
     * no skips gives the pruned text; created=3, existed=0 falls through to the generic done text.
     */
    fun statusMessage(ctx: Context, result: Result): String {
        val base = when {
            result.created == 0 && result.existed == 0 && result.skippedArchived > 0 ->
                ctx.getString(R.string.status_day_all_archived, result.skippedArchived)
            result.created > 0 && result.existed > 0 ->
                ctx.getString(R.string.status_day_sync_mixed, result.created, result.existed, result.subCount)
            result.existed > 0 && result.created == 0 ->
                ctx.getString(R.string.status_day_sync_updated, result.existed, result.subCount)
            result.created <= 0 && result.existed <= 0 ->
                ctx.getString(R.string.appt_sync_day_pruned)
            else ->
                ctx.getString(R.string.status_day_done, result.created, result.existed, result.subCount)
        }
        // The skipped note is added only when something was created or existed, because the
        // all-archived text already carries that count.
        val archiveNote = if (result.skippedArchived > 0 && (result.created != 0 || result.existed != 0)) {
            " " + ctx.getString(R.string.status_day_skipped_archive, result.skippedArchived)
        } else {
            ""
        }
        return base + archiveNote
    }
}
