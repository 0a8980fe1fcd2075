/*
 * Orders map entries by their String value lowercased with Locale.GERMANY; a non-String value
 * throws ClassCastException.
 */
package de.valrenia.montageablage

import java.util.Locale

class TeamGermanValueComparator<T> : Comparator<T> { override fun compare(a: T, b: T): Int { return compareValues(((a as Map.Entry<*, *>).value as String).lowercase(Locale.GERMANY), ((b as Map.Entry<*, *>).value as String).lowercase(Locale.GERMANY)) } }
