/*
 * Orders map entries by their String value lowercased under Locale.GERMANY; the comparison itself
 * is plain String ordering.
 */
package de.valrenia.montageablage

import java.util.Locale

class GermanValueComparator<T> : Comparator<T> { override fun compare(a: T, b: T): Int { return compareValues(((a as Map.Entry<*, *>).value as String).lowercase(Locale.GERMANY), ((b as Map.Entry<*, *>).value as String).lowercase(Locale.GERMANY)) } }
