/*
 * Builds the name and initials shown for a user. displayName returns an empty string when both
 * inputs are null or blank, and initials turns that into "?".
 */
package de.valrenia.montageablage

object UserDisplayHelper {

    /** Anzeigename: voller Name, Fallback Benutzername. */
    fun displayName(fullName: String?, username: String?): String {
        val full = fullName?.trim().orEmpty()
        if (full.isNotEmpty()) return full
        return username?.trim().orEmpty()
    }

    /** Initialen: Max Mustermann → MM */
    fun initials(displayName: String): String {
        // Splits on runs of whitespace and keeps at most two first letters, e.g. " anna  maria
        // schmidt " gives "AM".
        val parts = displayName.trim().split(Regex("""\s+""")).filter { it.isNotEmpty() }
        if (parts.isEmpty()) return "?"
        val letters = parts.mapNotNull { it.firstOrNull()?.uppercaseChar() }
        return letters.joinToString("").take(2).ifEmpty { "?" }
    }
}
