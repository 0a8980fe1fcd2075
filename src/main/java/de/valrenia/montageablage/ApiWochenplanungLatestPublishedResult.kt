/*
 * Holds optional year, week and timestamp; seenKey joins them into one key, or null if year or
 * week is missing.
 */
package de.valrenia.montageablage

data class ApiWochenplanungLatestPublishedResult(
    val success: Boolean,
    val year: Int? = null,
    val week: Int? = null,
    val publishedAt: String? = null,
    val error: String? = null,
) {
    fun seenKey(): String? {
        val yy = year ?: return null
        val ww = week ?: return null
        val stamp = publishedAt.orEmpty()
        return "$yy-$ww:$stamp"
    }
}
