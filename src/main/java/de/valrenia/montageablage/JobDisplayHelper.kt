/*
 * Builds display strings for a job. The project name and the anschlussgebiet each come from the
 * first non-empty source in a fixed order, and labeledLine formats label/value lines with a bold
 * label.
 */
package de.valrenia.montageablage

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import org.json.JSONObject

object JobDisplayHelper {
    /** Projekt: meta, sonst Zusatz-Eintrag, sonst Uploader-Ordner / Archiv-Subtitle. */
    fun projectName(job: JobItem, zusatzEntry: JSONObject? = null): String {
        // The literal placeholder "Projekt", in any letter case, is skipped like an empty value.
        job.meta?.project?.trim()?.takeIf { it.isNotEmpty() && !it.equals("Projekt", ignoreCase = true) }?.let { return it }
        zusatzEntry?.optString("project_name")?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        projectFromDayFolder(job.parentDayFolder)?.let { return it }
        archiveSubtitlePart(job.subtitle, 1)?.let { return it }
        return ""
    }

    fun anschlussgebiet(job: JobItem, zusatzEntry: JSONObject? = null): String {
        job.meta?.anschluss?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val fromZusatz = zusatzEntry?.optString("anschlussgebiet", "")?.trim().orEmpty()
        // A lone "-" in the extra entry counts as no value.
        if (fromZusatz.isNotEmpty() && fromZusatz != "-") return fromZusatz
        archiveSubtitlePart(job.subtitle, 2)?.let { return it }
        return ""
    }

    fun labeledLine(label: String, value: String): CharSequence {
        val line = "$label $value"
        return SpannableString(line).apply {
            // Only the label characters are bold; the separating space and the value stay normal.
            setSpan(StyleSpan(Typeface.BOLD), 0, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private fun projectFromDayFolder(dayFolder: String?): String? {
        val folder = dayFolder?.trim().orEmpty()
        if (folder.isEmpty()) return null
        // Splits on single spaces and drops the first two tokens, so "YYMMDD Name Haus Nord" gives
        // "Haus_Nord"; fewer than three tokens gives null.
        val parts = folder.split(' ')
        if (parts.size < 3) return null
        return parts.drop(2).joinToString("_").trim().takeIf { it.isNotEmpty() }
    }

    private fun archiveSubtitlePart(subtitle: String, index: Int): String? {
        // Needs at least three '·'-separated parts, the first being "Archiv"; "Archiv · P1 · Nord"
        // gives P1 for index 1 and Nord for index 2.
        val parts = subtitle.split('·').map { it.trim() }
        if (parts.size < 3 || !parts[0].equals("Archiv", ignoreCase = true)) return null
        return parts.getOrNull(index)?.takeIf { it.isNotEmpty() }
    }
}
