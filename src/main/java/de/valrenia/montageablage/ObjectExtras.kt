/*
 * Stores per-object extras in storage-access-framework folders: a plain-text note read and
 * rewritten through the content resolver, and ZIP snapshots of a day's object folders or of the
 * archive tree written to the app cache. Folder lookup goes through FolderHelper and FolderPrefs.
 * Both export paths share addDirToZip, which walks a DocumentFile tree recursively and streams
 * each file into an already open ZipOutputStream. Read, write and zip failures are caught and
 * returned as an empty string, false or null, and a failed export deletes its partial ZIP.
 */
package de.valrenia.montageablage

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Einmal-Extras eines Objekts:
 *   - freie Notiz (notiz.txt im Objektordner)
 *   - Checkliste  (checkliste.json im Objektordner)
 *   - PC-Export   (ZIP des Tages bzw. des Archivs)
 *
 * Zugriffe auf einen Objektordner laufen über [FolderHelper.resolveWritableDir].
 */
object ObjectExtras {

    const val CHECKLIST_FILE = "checkliste.json"
    const val NOTE_FILE = "notiz.txt"

    // ── Notiz ────────────────────────────────────────────────────────────────

    fun readNote(ctx: Context, folderUri: Uri): String {
        val dir = FolderHelper.resolveWritableDir(ctx, folderUri) ?: return ""
        // Only the first child named exactly NOTE_FILE is read; with no such file the note is an
        // empty string.
        val f = dir.listFiles().firstOrNull { it.name == NOTE_FILE } ?: return ""
        return try {
            ctx.contentResolver.openInputStream(f.uri)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        } catch (e: Exception) { "" }
    }

    /** Leere Notiz → vorhandene Datei wird gelöscht. True bei Erfolg. */
    fun writeNote(ctx: Context, folderUri: Uri, text: String): Boolean {
        val dir = FolderHelper.resolveWritableDir(ctx, folderUri) ?: return false
        return try {
            // The old note is deleted first, so empty text leaves no file and new text goes into a
            // freshly created file rather than the old one.
            dir.listFiles().firstOrNull { it.name == NOTE_FILE }?.delete()
            // Whitespace-only text counts as empty, and stored text is trimmed, so "  abc \n" is
            // saved as "abc".
            if (text.trim().isEmpty()) return true
            val f = dir.createFile("text/plain", NOTE_FILE) ?: return false
            ctx.contentResolver.openOutputStream(f.uri)
                ?.use { it.write(text.trim().toByteArray(Charsets.UTF_8)) } ?: return false
            true
        } catch (e: Exception) { false }
    }

    // ── PC-Export (ZIP des gesamten Tages, nur eigene Objektordner) ─────────────────

    /**
     * ZIP-Snapshot aller Objektordner eines Tages.
     * Das ZIP ist ein Schnappschuss (kein Live-Ordner) und liegt im App-Cache.
     * Gibt null zurück, wenn der Tag keine Objektordner hat (der Archivordner zählt nicht).
     */
    fun exportDayZip(ctx: Context, yymmdd: String): File? {
        val base = FolderPrefs.getBaseUri(ctx) ?: return null
        val archiveName = FolderPrefs.getArchiveFolderName(ctx)

        // Only folders named with the date and an underscore match, e.g. "240315_x" for yymmdd
        // "240315"; the archive folder is dropped case-insensitively even if it matches.
        val folders = FolderHelper.listChildFoldersStartingWith(ctx, base, "${yymmdd}_")
            .filter { !it.equals(archiveName, ignoreCase = true) }
        if (folders.isEmpty()) return null

        val baseDoc = DocumentFile.fromTreeUri(ctx, base) ?: return null
        val dir = File(ctx.cacheDir, "export").apply { mkdirs() }
        // The name depends only on the day, so a new export of that day replaces the earlier ZIP.
        val zip = File(dir, "NetDate_$yymmdd.zip").apply { if (exists()) delete() }

        return try {
            ZipOutputStream(BufferedOutputStream(FileOutputStream(zip))).use { out ->
                for (folderName in folders) {
                    // A listed folder that findChildFolder cannot resolve is skipped without
                    // failing the export.
                    val folderDoc = FolderHelper.findChildFolder(baseDoc, folderName) ?: continue
                    addDirToZip(ctx, out, folderDoc, folderName)
                }
            }
            if (zip.exists() && zip.length() > 0) zip else null
        } catch (e: Exception) {
            // On any exception the partial ZIP is removed so no broken archive stays in the cache.
            zip.delete(); null
        }
    }

    // ── PC-Export des gesamten Archivs als EIN ZIP (Batch) ─────────────────────

    /** Listet alle Leaf-Ordner über 3 Ordnerebenen unterhalb des Archivs. */
    fun listArchiveLeaves(archiveRoot: DocumentFile): List<Pair<String, DocumentFile>> {
        val result = mutableListOf<Pair<String, DocumentFile>>()
        // The walk has exactly three levels; files and unnamed entries are skipped at each level,
        // and only third-level directories become leaves, keyed "year/time/objName".
        for (yearDoc in archiveRoot.listFiles()) {
            if (!yearDoc.isDirectory) continue
            val year = yearDoc.name ?: continue
            for (timeDoc in yearDoc.listFiles()) {
                if (!timeDoc.isDirectory) continue
                val time = timeDoc.name ?: continue
                for (objDoc in timeDoc.listFiles()) {
                    if (!objDoc.isDirectory) continue
                    val objName = objDoc.name ?: continue
                    result.add("$year/$time/$objName" to objDoc)
                }
            }
        }
        return result
    }

    /**
     * skippedAlreadySynced plus the size of leafPaths always equals totalLeaves.
     */
    data class ArchiveExport(
        val zip: File,
        val leafPaths: List<String>,   // welche Leaves im ZIP landen
        val skippedAlreadySynced: Int,
        val totalLeaves: Int
    )

    /**
     * EIN ZIP des gesamten Archivs. Pfade im ZIP: `Ebene1/Ebene2/Ebene3/FILE`.
     *
     * [onlyUnsynced] = true (Default): nur Leaves, die noch nicht als
     * PC-synchronisiert vermerkt sind ([FolderPrefs.getPcSyncedArchiveLeaves]).
     */
    fun exportArchiveZip(ctx: Context, onlyUnsynced: Boolean = true): ArchiveExport? {
        val base = FolderPrefs.getBaseUri(ctx) ?: return null
        val baseDoc = DocumentFile.fromTreeUri(ctx, base) ?: return null
        val archiveName = FolderPrefs.getArchiveFolderName(ctx)
        val archiveRoot = FolderHelper.findChildFolder(baseDoc, archiveName) ?: return null

        val all = listArchiveLeaves(archiveRoot)
        if (all.isEmpty()) return null

        val synced = FolderPrefs.getPcSyncedArchiveLeaves(ctx)
        /**
         * Example: 5 leaves with 2 recorded as synced gives 3 to export and skipped = 2.
         */
        val leaves = if (onlyUnsynced) all.filter { it.first !in synced } else all
        val skipped = all.size - leaves.size
        /**
         * Here zip points at the export directory, not an archive, and leafPaths is empty, so
         * callers must check leafPaths before using zip.
         */
        if (leaves.isEmpty()) return ArchiveExport(File(ctx.cacheDir, "export"), emptyList(), skipped, all.size)

        val dir = File(ctx.cacheDir, "export").apply { mkdirs() }
        /**
         * The timestamp gives each batch export its own file name.
         */
        val zip = File(dir, "NetDate_Archiv_${System.currentTimeMillis()}.zip").apply {
            if (exists()) delete()
        }
        return try {
            ZipOutputStream(BufferedOutputStream(FileOutputStream(zip))).use { out ->
                for ((leafPath, leafDoc) in leaves) {
                    // The leaf key is also the ZIP path prefix, so entries land at
                    // year/time/objName/file.
                    addDirToZip(ctx, out, leafDoc, leafPath)
                }
            }
            if (zip.exists() && zip.length() > 0)
                ArchiveExport(zip, leaves.map { it.first }, skipped, all.size)
            else null
        } catch (e: Exception) {
            zip.delete(); null
        }
    }

    /**
     * Subfolders are mirrored into "/"-joined entry paths, and unnamed children are skipped. If a
     * file's stream cannot be opened, its entry is still created empty because closeEntry runs
     * anyway.
     */
    private fun addDirToZip(ctx: Context, out: ZipOutputStream, dir: DocumentFile, pathPrefix: String) {
        for (child in dir.listFiles()) {
            val name = child.name ?: continue
            val entryPath = "$pathPrefix/$name"
            if (child.isDirectory) {
                addDirToZip(ctx, out, child, entryPath)
            } else {
                out.putNextEntry(ZipEntry(entryPath))
                ctx.contentResolver.openInputStream(child.uri)?.use {
                    // copyTo writes into the current entry; only the input stream is closed here,
                    // and out stays open for the caller.
                    BufferedInputStream(it).copyTo(out)
                }
                out.closeEntry()
            }
        }
    }
}
