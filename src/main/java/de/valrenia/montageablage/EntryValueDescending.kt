/*
 * Orders map entries by their Int value, largest first: 5 before 2.
 */
package de.valrenia.montageablage

class EntryValueDescending<T> : Comparator<T> { override fun compare(a: T, b: T): Int { return compareValues((b as Map.Entry<*, *>).value as Int, (a as Map.Entry<*, *>).value as Int) } }
