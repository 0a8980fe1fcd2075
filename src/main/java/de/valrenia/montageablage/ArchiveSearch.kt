/*
 * Lists and searches a three-level folder archive of projects, connection areas and object folders
 * inside a storage-access document tree. Every public list or search call first asks
 * ArchiveIndex.load for a snapshot. Only when that returns null does it walk the folders live
 * through resolveArchive. Queries and the texts they are checked against both go through
 * normalizeQuery, so matching ignores case, umlauts and punctuation. Both search paths apply the
 * project and area filters without regard to case, stop at limit, and sort the hits by label, then
 * project, then area.
 */
package de.valrenia.montageablage

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

/**
 * Archiv-Suche nach Projekt → Anschlussgebiet → Projektobjekt.
 * Nutzt ArchiveIndex wenn vorhanden, sonst Live-Fallback.
 */
object ArchiveSearch {

    /**
     * Lowercases first so capital umlauts fold too, then turns each run of other characters into
     * one space; for example "  Müller-Straße 5 " becomes "muller strasse 5", and characters such
     * as "é" become separators.
     */
    fun normalizeQuery(raw: String): String {
        return raw.trim().lowercase()
            .replace("ä", "a")
            .replace("ö", "o")
            .replace("ü", "u")
            .replace("ß", "ss")
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")
    }

    /**
     * Each query token must occur as a substring in the joined, normalized haystacks, in any
     * order, so "str 5" matches "Muller Strasse 5". An empty query gives false, which is why the
     * search paths test q.isNotEmpty() before calling.
     */
    fun matches(queryNorm: String, vararg haystacks: String): Boolean {
        if (queryNorm.isEmpty()) return false
        val tokens = queryNorm.split(' ').filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return false
        val blob = normalizeQuery(haystacks.joinToString(" "))
        return tokens.all { blob.contains(it) }
    }

    fun resolveArchive(ctx: Context, baseTreeUri: Uri, archiveFolderName: String): DocumentFile? {
        val base = DocumentFile.fromTreeUri(ctx, baseTreeUri) ?: return null
        // A name that sanitizes to empty falls back to "Archiv". The method returns null when the
        // tree cannot be opened or that folder is absent.
        val archiveName = FolderHelper.sanitizeFolderName(archiveFolderName).ifEmpty { "Archiv" }
        return FolderHelper.findChildFolder(base, archiveName)
    }

    fun listProjects(ctx: Context, baseTreeUri: Uri, archiveFolderName: String): List<String> {
        // In the live path, direct subfolder names are trimmed, blank ones dropped, duplicates
        // removed and the rest sorted without regard to case.
        ArchiveIndex.load(ctx)?.let { return it.projects() }
        val archive = resolveArchive(ctx, baseTreeUri, archiveFolderName) ?: return emptyList()
        return archive.listFiles().filter { it.isDirectory }
            .mapNotNull { it.name?.trim()?.takeIf(String::isNotEmpty) }
            .distinct()
            .sortedBy { it.lowercase() }
    }

    fun listAnschlussgebiete(
        ctx: Context,
        baseTreeUri: Uri,
        archiveFolderName: String,
        projectFilter: String? = null
    ): List<String> {
        ArchiveIndex.load(ctx)?.let { return it.anschlussgebiete(projectFilter) }
        val archive = resolveArchive(ctx, baseTreeUri, archiveFolderName) ?: return emptyList()
        // A set, so areas with the same name under several projects appear once.
        val ags = mutableSetOf<String>()
        archive.listFiles().filter { it.isDirectory }.forEach { pd ->
            val pn = pd.name ?: return@forEach
            // A null or blank filter keeps every project; otherwise the untrimmed folder name must
            // equal it, ignoring case.
            if (!projectFilter.isNullOrBlank() && !pn.equals(projectFilter, ignoreCase = true)) return@forEach
            pd.listFiles().filter { it.isDirectory }.forEach { ad ->
                ad.name?.trim()?.takeIf(String::isNotEmpty)?.let(ags::add)
            }
        }
        return ags.sortedBy { it.lowercase() }
    }

    fun searchArchive(
        ctx: Context,
        baseTreeUri: Uri,
        archiveFolderName: String,
        query: String,
        projectFilter: String? = null,
        anschlussFilter: String? = null,
        limit: Int = 120
    ): List<ArchiveHit> {
        val q = normalizeQuery(query)
        val hasStructure = !projectFilter.isNullOrBlank() || !anschlussFilter.isNullOrBlank()
        // With neither a query nor a filter nothing is returned, but a filter alone with an empty
        // query lists every object under it, up to limit.
        if (q.isEmpty() && !hasStructure) return emptyList()

        ArchiveIndex.load(ctx)?.let { snap ->
            return searchFromIndex(snap, q, projectFilter, anschlussFilter, limit)
        }
        return searchLive(ctx, baseTreeUri, archiveFolderName, q, projectFilter, anschlussFilter, limit)
    }

    private fun searchFromIndex(
        snap: ArchiveIndex.Snapshot,
        q: String,
        projectFilter: String?,
        anschlussFilter: String?,
        limit: Int
    ): List<ArchiveHit> {
        val out = mutableListOf<ArchiveHit>()
        for (e in snap.entries) {
            // The limit is checked before filtering and sorting, so the kept hits are the first
            // matches in snapshot order, not the first alphabetically.
            if (out.size >= limit) break
            if (!projectFilter.isNullOrBlank() && !e.project.equals(projectFilter, ignoreCase = true)) continue
            if (!anschlussFilter.isNullOrBlank() && !e.anschluss.equals(anschlussFilter, ignoreCase = true)) continue
            // Project and area names are part of the matched text, so a query naming a project
            // finds all of its objects.
            if (q.isNotEmpty() && !matches(q, e.title, e.leafName, e.workName, e.anschluss, e.project)) continue
            out.add(
                ArchiveHit(
                    project = e.project,
                    anschluss = e.anschluss,
                    leafName = e.leafName,
                    addressLabel = e.title,
                    folderUri = Uri.parse(e.uri),
                    pathLabel = "${e.project} · ${e.anschluss}"
                )
            )
        }
        // Ties on the lowercased label are broken by project, then by area.
        return out.sortedWith(compareBy({ it.addressLabel.lowercase() }, { it.project.lowercase() }, { it.anschluss.lowercase() }))
    }

    private fun searchLive(
        ctx: Context,
        baseTreeUri: Uri,
        archiveFolderName: String,
        q: String,
        projectFilter: String?,
        anschlussFilter: String?,
        limit: Int
    ): List<ArchiveHit> {
        val archive = resolveArchive(ctx, baseTreeUri, archiveFolderName) ?: return emptyList()
        val out = mutableListOf<ArchiveHit>()
        for (pd in archive.listFiles().filter { it.isDirectory }) {
            val pn = pd.name ?: continue
            if (!projectFilter.isNullOrBlank() && !pn.equals(projectFilter, ignoreCase = true)) continue
            for (ad in pd.listFiles().filter { it.isDirectory }) {
                val an = ad.name ?: continue
                if (!anschlussFilter.isNullOrBlank() && !an.equals(anschlussFilter, ignoreCase = true)) continue
                for (id in ad.listFiles().filter { it.isDirectory }) {
                    // Reaching limit ends the whole walk at once and returns the hits in folder
                    // order, without the sort at the end.
                    if (out.size >= limit) return out
                    val leaf = id.name ?: continue
                    // One metadata read per visited object folder, so the live search grows with
                    // the number of object folders it visits.
                    val meta = FolderHelper.readObjectMeta(ctx, id)
                    val title = FolderHelper.displayObjectTitle(
                        meta,
                        stripDatePrefix(leaf),
                        an
                    )
                    val workName = meta?.workName ?: ""
                    // Same match fields as the index path, with an empty workName when no metadata
                    // exists.
                    if (q.isNotEmpty() && !matches(q, title, leaf, workName, an, pn)) continue
                    out.add(
                        ArchiveHit(
                            project = pn,
                            anschluss = an,
                            leafName = leaf,
                            addressLabel = title,
                            folderUri = id.uri,
                            pathLabel = "$pn · $an"
                        )
                    )
                }
            }
        }
        return out.sortedWith(compareBy({ it.addressLabel.lowercase() }, { it.project.lowercase() }, { it.anschluss.lowercase() }))
    }

    fun stripDatePrefix(leafName: String): String {
        // "240315_Hauptstr 4" yields "Hauptstr 4"; a name without exactly six leading digits and
        // an underscore is returned as given, untrimmed.
        val m = Regex("^(\\d{6})_(.+)$").matchEntire(leafName.trim())
        return m?.groupValues?.get(2)?.trim() ?: leafName
    }
}
