package de.valrenia.montageablage

import java.util.Locale

class JobTitleComparator<T> : Comparator<T> {

    /**
     * Both items are cast to JobItem, so any other element type throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues(
            (a as JobItem).title.lowercase(Locale.GERMANY),
            (b as JobItem).title.lowercase(Locale.GERMANY)
    )

}
