/*
 * Builds job lists and day summaries for a photo folder tree opened through the Storage Access
 * Framework: day folders whose names start with a yyMMdd stamp and an underscore hold one
 * subfolder per object, and an archive folder holds project, anschluss and object folders. The
 * listing functions walk these folders with DocumentFile, count photos through one shared image
 * filter, and merge day-folder jobs with archived ones by a lowercase leaf-name key. Archive data
 * comes from a loaded ArchiveIndex snapshot when one exists and from a live walk of the archive
 * folder otherwise. Listing errors are swallowed and give zero, null or shorter results rather
 * than exceptions.
 */
package de.valrenia.montageablage

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ObjectJobs {

    /**
     * Extensions are compared against names already lowercased, so upper-case files such as
     * IMG_1.JPG still match.
     */
    private val IMAGE_EXT = setOf("jpg", "jpeg", "png", "webp", "gif", "heic", "heif")
    /**
     * Captures the six digits before the first underscore, e.g. "240315_Halle" gives "240315". The
     * digits are not checked as a real date.
     */
    private val ARCHIVE_DAY_PREFIX = Regex("""^(\d{6})_""")

    /**
     * Returns 0 when the folder URI cannot be resolved to a directory, the same result as an empty
     * folder.
     */
    fun countImages(ctx: Context, folderUri: Uri): Int {
        val dir = FolderHelper.resolveWritableDir(ctx, folderUri) ?: return 0
        return countImagesInDir(dir)
    }

    fun countImagesInDir(folder: DocumentFile): Int {
        // Any exception while listing also counts as 0 images, so callers cannot tell an
        // unreadable folder from an empty one.
        return try {
            folder.listFiles().count { f -> isImageFile(f) }
        } catch (_: Exception) {
            0
        }
    }

    private fun isImageFile(f: DocumentFile): Boolean {
        // Directories are rejected first, so a subfolder named like an image is never counted.
        if (!f.isFile) return false
        val name = (f.name ?: "").lowercase(Locale.ROOT)
        // Metadata, checklist and note files live next to the photos but are never images
        if (name == "netdate-meta.json" || name == "checkliste.json" ||
            name == "notiz.txt") return false
        val mime = (f.type ?: "").lowercase(Locale.ROOT)
        // The MIME type is checked before the extension, so a file with a null or unknown type can
        // still match by its name.
        if (mime.startsWith("image/")) return true
        return IMAGE_EXT.any { name.endsWith(".$it") }
    }

    /**
     * Picks the image with the largest lastModified value. It returns null for an unresolvable
     * URI, a folder without images or a listing error.
     */
    fun findNewestImageUri(ctx: Context, folderUri: Uri): Uri? {
        val dir = FolderHelper.resolveWritableDir(ctx, folderUri) ?: return null
        return try {
            dir.listFiles()
                .filter { isImageFile(it) }
                .maxByOrNull { it.lastModified() }
                ?.uri
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Uses only day folders, because includeArchive keeps its default of false here.
     */
    fun listTodayJobs(ctx: Context): List<JobItem> {
        val base = FolderPrefs.getBaseUri(ctx) ?: return emptyList()
        return listJobsForDay(ctx, base, FolderHelper.todayYymmdd())
    }

    fun listJobsForDay(
        ctx: Context,
        baseUri: Uri,
        yymmdd: String,
        includeArchive: Boolean = false
    ): List<JobItem> {
        // Keyed by a dedupe key so that one object found in several day folders, or in the archive
        // as well, appears only once.
        val merged = LinkedHashMap<String, JobItem>()

        listStemJobsForDay(ctx, baseUri, yymmdd).forEach { keyed ->
            val existing = merged[keyed.second]
            // Among day-folder duplicates the entry with more photos is kept. On a tie the first
            // one seen stays, e.g. counts 2 then 2 keep the first, and 2 then 5 keep the second.
            if (existing == null || keyed.first.photoCount > existing.photoCount) {
                merged[keyed.second] = keyed.first
            }
        }

        if (includeArchive) {
            listArchiveJobsForDay(ctx, baseUri, yymmdd).forEach { keyed ->
                val existing = merged[keyed.second]
                // An archived entry with a new key is always added. For a key that is already
                // present, it replaces the existing entry only under the condition below.
                if (existing == null) {
                    merged[keyed.second] = keyed.first
                } else if (existing.parentDayFolder.isNullOrBlank() &&
                    keyed.first.photoCount > existing.photoCount
                ) {
                    // A job still in a day folder always wins over its archived copy
                    merged[keyed.second] = keyed.first
                }
            }
        }

        // The result is ordered by title alone. sortedBy is stable, so titles that differ only in
        // case keep their merge order.
        return merged.values.sortedBy { it.title.lowercase(Locale.GERMANY) }
    }

    /**
     * Day-folder jobs are keyed by the archive leaf name their metadata would produce for this
     * day, so they collide with the archived copy whose folder has that leaf name.
     */
    private fun stemDedupeKey(meta: FolderHelper.ObjectMeta, yymmdd: String): String =
        FolderHelper.buildArchiveLeafName(meta, yymmdd).lowercase(Locale.GERMANY)

    /**
     * Trimmed and lowercased so that small differences in case or whitespace between index entries
     * and folder names still match.
     */
    private fun archiveDedupeKey(leafName: String): String =
        leafName.trim().lowercase(Locale.GERMANY)

    private fun listStemJobsForDay(
        ctx: Context,
        baseUri: Uri,
        yymmdd: String
    ): List<Pair<JobItem, String>> {
        val archiveName = FolderPrefs.getArchiveFolderName(ctx)
        // Only folders starting with the stamp and an underscore count, and a folder whose name
        // equals the archive folder name in any case is skipped even if it carries the prefix.
        val dayFolderNames = FolderHelper
            .listChildFoldersStartingWith(ctx, baseUri, "${yymmdd}_")
            .filter { !it.equals(archiveName, ignoreCase = true) }
        val dayRoot = DocumentFile.fromTreeUri(ctx, baseUri) ?: return emptyList()

        // An unreadable day folder gives an empty array, so it contributes no jobs while the other
        // day folders are still listed.
        return dayFolderNames.flatMap { dayFolderName ->
            val dayFolder = FolderHelper.findChildFolder(dayRoot, dayFolderName)
                ?: return@flatMap emptyList<Pair<JobItem, String>>()
            val children = try {
                dayFolder.listFiles()
            } catch (_: Exception) {
                emptyArray<DocumentFile>()
            }
            children.filter { it.isDirectory }.mapNotNull { objFolder ->
                val objectFolderName = objFolder.name ?: return@mapNotNull null
                // Guards against a directory carrying the metadata file's name being treated as an
                // object folder.
                if (objectFolderName == "netdate-meta.json") return@mapNotNull null
                val dirChildren = try {
                    objFolder.listFiles()
                } catch (_: Exception) {
                    emptyArray<DocumentFile>()
                }
                val count = dirChildren.count { isImageFile(it) }
                val metaFile = dirChildren.firstOrNull {
                    it.isFile && it.name == "netdate-meta.json"
                }
                // A metadata file that exists but cannot be read falls back to values inferred
                // from the folder names, so every day-folder job gets an ObjectMeta.
                val objectMeta = if (metaFile != null) {
                    FolderHelper.readObjectMetaFromFile(ctx, metaFile, objectFolderName)
                        ?: FolderHelper.inferMetaFromNames(objectFolderName, dayFolderName, null)
                } else {
                    FolderHelper.inferMetaFromNames(objectFolderName, dayFolderName, null)
                }
                val displayTitle = FolderHelper.displayObjectTitle(objectMeta, objectFolderName)
                val job = JobItem(
                    displayTitle,
                    objFolder.uri,
                    count,
                    dayFolderName,
                    yymmdd,
                    dayFolderName,
                    objectMeta
                )
                // The JobItem passes dayFolderName twice, once as the parent label and once in the
                // slot the archive paths leave null.
                job to stemDedupeKey(objectMeta, yymmdd)
            }
        }
    }

    private fun listArchiveJobsForDay(
        ctx: Context,
        baseUri: Uri,
        yymmdd: String
    ): List<Pair<JobItem, String>> {
        // When a snapshot loads, the index is the only source and the archive folder is not
        // walked, so folders missing from the index are not listed.
        val indexed = ArchiveIndex.load(ctx)
        if (indexed != null) {
            return listArchiveJobsFromIndex(ctx, indexed, yymmdd)
        }
        return listArchiveJobsLiveScan(ctx, baseUri, yymmdd)
    }

    private fun listArchiveJobsFromIndex(
        ctx: Context,
        snap: ArchiveIndex.Snapshot,
        yymmdd: String
    ): List<Pair<JobItem, String>> {
        return snap.forDay(yymmdd).map { entry ->
            val uri = Uri.parse(entry.uri)
            // If the stored URI no longer resolves, the job is still listed with 0 photos and null
            // metadata.
            val objectFolder = FolderHelper.resolveWritableDir(ctx, uri)
            val count = objectFolder?.let { countImagesInDir(it) } ?: 0
            val objectMeta =
                objectFolder?.let { FolderHelper.readObjectMeta(ctx, it) }

            val displayTitle = FolderHelper.displayObjectTitle(
                objectMeta,
                entry.title.ifBlank { ArchiveSearch.stripDatePrefix(entry.leafName) },
                entry.anschluss
            )
            // The same "Archiv · project · anschluss" label is built by the live scan, so both
            // sources look alike in the UI.
            val parentLabel = "Archiv · ${entry.project} · ${entry.anschluss}"
            JobItem(
                displayTitle,
                uri,
                count,
                parentLabel,
                yymmdd,
                null,
                objectMeta
            ) to archiveDedupeKey(entry.leafName)
        }
    }

    private fun listArchiveJobsLiveScan(
        ctx: Context,
        baseUri: Uri,
        yymmdd: String
    ): List<Pair<JobItem, String>> {
        val archiveName = FolderPrefs.getArchiveFolderName(ctx)
        // The walk is fixed at three levels below the archive root: project, anschluss, then
        // object folders.
        val archiveRoot = ArchiveSearch.resolveArchive(ctx, baseUri, archiveName) ?: return emptyList()
        val prefix = "${yymmdd}_"
        val out = ArrayList<Pair<JobItem, String>>()

        // One try covers the whole walk, so an exception at any level ends the scan and returns
        // only the jobs collected before it.
        try {
            archiveRoot.listFiles().filter { it.isDirectory }.forEach { projectDir ->
                val project = projectDir.name ?: return@forEach
                projectDir.listFiles().filter { it.isDirectory }.forEach { anschlussDir ->
                    val anschluss = anschlussDir.name ?: return@forEach
                    anschlussDir.listFiles().filter { it.isDirectory }.forEach { objFolderEntry ->
                        val objectFolderName = objFolderEntry.name ?: return@forEach
                        if (!objectFolderName.startsWith(prefix)) return@forEach
                        val dirChildren = try {
                            objFolderEntry.listFiles()
                        } catch (_: Exception) {
                            emptyArray<DocumentFile>()
                        }
                        val count = dirChildren.count { isImageFile(it) }
                        val metaFile = dirChildren.firstOrNull {
                            it.isFile && it.name == "netdate-meta.json"
                        }
                        // Unlike the day-folder path, nothing is inferred here: missing or
                        // unreadable metadata leaves objectMeta null.
                        val objectMeta = metaFile?.let {
                            FolderHelper.readObjectMetaFromFile(ctx, it, objectFolderName)
                        }
                        val displayTitle = FolderHelper.displayObjectTitle(
                            objectMeta,
                            ArchiveSearch.stripDatePrefix(objectFolderName),
                            anschluss
                        )
                        val job = JobItem(
                            displayTitle,
                            objFolderEntry.uri,
                            count,
                            "Archiv · $project · $anschluss",
                            yymmdd,
                            null,
                            objectMeta
                        )
                        out.add(job to archiveDedupeKey(objectFolderName))
                    }
                }
            }
        } catch (_: Exception) {
        }
        return out
    }

    /**
     * Home shows exactly today's day-folder jobs.
     */
    fun listHomeJobs(ctx: Context): List<JobItem> = listTodayJobs(ctx)

    fun listDaysWithJobs(ctx: Context): Set<String> {
        val base = FolderPrefs.getBaseUri(ctx) ?: return emptySet()
        val archiveName = FolderPrefs.getArchiveFolderName(ctx)
        val root = DocumentFile.fromTreeUri(ctx, base) ?: return emptySet()
        val out = mutableSetOf<String>()

        // A day counts only if at least one of its folders holds a subdirectory. Image files are
        // not checked, so a day of empty object folders still counts.
        FolderHelper.listDayFolderGroups(ctx, base, archiveName).forEach { group ->
            val hasObjects = group.folderNames.any { dayFolderName ->
                val dayFolder = FolderHelper.findChildFolder(root, dayFolderName) ?: return@any false
                try {
                    dayFolder.listFiles().any { it.isDirectory }
                } catch (_: Exception) {
                    false
                }
            }
            if (hasObjects) out.add(group.yymmdd)
        }

        // Archive days are added from the index when it loads and from a folder walk otherwise, so
        // a day can appear through either source.
        val indexSnap = ArchiveIndex.load(ctx)
        if (indexSnap != null) {
            out.addAll(indexSnap.days())
        } else {
            collectArchiveDays(ctx, base, archiveName, out)
        }
        return out
    }

    private fun collectArchiveDays(
        ctx: Context,
        baseUri: Uri,
        archiveName: String,
        out: MutableSet<String>
    ) {
        val archiveRoot = ArchiveSearch.resolveArchive(ctx, baseUri, archiveName) ?: return
        try {
            archiveRoot.listFiles().filter { it.isDirectory }.forEach { projectDir ->
                projectDir.listFiles().filter { it.isDirectory }.forEach { anschlussDir ->
                    anschlussDir.listFiles().filter { it.isDirectory }.forEach { objFolderEntry ->
                        val objectFolderName = objFolderEntry.name ?: return@forEach
                        // Object folder names without a six-digit prefix and an underscore are
                        // skipped. Because the result is a set, repeated days are stored once.
                        ARCHIVE_DAY_PREFIX.find(objectFolderName)?.groupValues?.getOrNull(1)?.let(out::add)
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * SimpleDateFormat uses the default time zone, so the day shown depends on the device setting.
     */
    fun yymmddFromEpochMillis(ms: Long): String =
        SimpleDateFormat("yyMMdd", Locale.GERMANY).format(Date(ms))

    fun epochMillisFromYymmdd(yymmdd: String): Long =
        try {
            // Returns 0L when parsing fails. Callers cannot tell this from the epoch itself.
            SimpleDateFormat("yyMMdd", Locale.GERMANY).parse(yymmdd)?.time ?: 0L
        } catch (_: Exception) {
            0L
        }

    /**
     * E.g. "240315" becomes "15.03.2024". Input that cannot be parsed is returned unchanged.
     */
    fun formatYymmddDe(yymmdd: String): String =
        try {
            SimpleDateFormat("yyMMdd", Locale.GERMANY)
                .parse(yymmdd)
                ?.let { SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(it) }
                ?: yymmdd
        } catch (_: Exception) {
            yymmdd
        }

    /**
     * A job counts as done once it has at least one photo. Photo counts 0, 2 and 5 give (2, 3),
     * and an empty list gives (0, 0).
     */
    fun completionForJobs(jobs: List<JobItem>): Pair<Int, Int> {
        val done = jobs.count { it.photoCount > 0 }
        return done to jobs.size
    }

    fun completionForToday(ctx: Context): Pair<Int, Int> =
        completionForJobs(listTodayJobs(ctx))

    /**
     * Summarises one day stamp across all its day folders: objectCount counts every object
     * subfolder and withPhotos only those holding at least one image.
     */
    data class PendingArchiveDay(
        val yymmdd: String,
        val folderNames: List<String>,
        val objectCount: Int,
        val withPhotos: Int
    ) {
        // listPendingArchiveDays adds only days with withPhotos above 0, so each day it returns
        // has ready set to true.
        val ready: Boolean get() = withPhotos > 0
    }

    fun listPendingArchiveDays(ctx: Context): List<PendingArchiveDay> {
        val base = FolderPrefs.getBaseUri(ctx) ?: return emptyList()
        val archiveName = FolderPrefs.getArchiveFolderName(ctx)
        val root = DocumentFile.fromTreeUri(ctx, base) ?: return emptyList()
        val out = ArrayList<PendingArchiveDay>()

        FolderHelper.listDayFolderGroups(ctx, base, archiveName).forEach { group ->
            var withPhotos = 0
            var objectCount = 0
            // Counts are summed over every folder of the group. E.g. two folders with 3 and 1
            // objects, 2 of them with images, give objectCount 4 and withPhotos 2.
            group.folderNames.forEach { dayFolderName ->
                val dayFolder = FolderHelper.findChildFolder(root, dayFolderName) ?: return@forEach
                val objects = try {
                    dayFolder.listFiles().filter { it.isDirectory }
                } catch (_: Exception) {
                    emptyList()
                }
                objects.forEach { obj ->
                    objectCount++
                    val n = try {
                        // An unreadable object folder still counts toward objectCount but never
                        // toward withPhotos.
                        obj.listFiles().count { isImageFile(it) }
                    } catch (_: Exception) {
                        0
                    }
                    if (n > 0) withPhotos++
                }
            }
            // Days where no object has an image are left out entirely, even if they contain object
            // folders.
            if (withPhotos > 0) {
                out.add(
                    PendingArchiveDay(
                        yymmdd = group.yymmdd,
                        folderNames = group.folderNames,
                        objectCount = objectCount,
                        withPhotos = withPhotos
                    )
                )
            }
        }
        return out
    }

    /**
     * Reports every stem day group from FolderHelper.listDayFolderGroups, whether or not its
     * folders contain objects.
     */
    fun listStemDayStamps(ctx: Context): Set<String> {
        val base = FolderPrefs.getBaseUri(ctx) ?: return emptySet()
        val archiveName = FolderPrefs.getArchiveFolderName(ctx)
        return FolderHelper.listDayFolderGroups(ctx, base, archiveName)
            .map { it.yymmdd }
            .toSet()
    }
}
