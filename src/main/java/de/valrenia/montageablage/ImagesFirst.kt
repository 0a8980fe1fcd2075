/*
 * Only when keyComparator ties does it compare outerType.isImage with b before a, so rows reported
 * as images come first.
 */
package de.valrenia.montageablage

class ImagesFirst<T>(private val keyComparator: Comparator<T>, private val outerType: MainActivity) : Comparator<T> { override fun compare(a: T, b: T): Int { val keyCmp = keyComparator.compare(a, b); if (keyCmp != 0) return keyCmp; return compareValues(outerType.isImage(b as MainActivity.ExplorerRow), outerType.isImage(a as MainActivity.ExplorerRow)) } }
