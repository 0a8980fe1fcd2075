package de.valrenia.montageablage

import java.util.Locale

class ThenByJobTitleComparator<T> (private val previous: Comparator<T>): Comparator<T> {

    override fun compare(a: T, b: T): Int {
        // The title only breaks ties; any nonzero result from previous is returned unchanged.
        return previous.compare(a, b).takeIf { it != 0 } ?: compareValues(
            (a as JobItem).title.lowercase(Locale.GERMANY),
            (b as JobItem).title.lowercase(Locale.GERMANY)
        )
    }
}
