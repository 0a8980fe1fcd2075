/*
 * Runs keyComparator first. Only on a tie does it compare ExplorerRow titles lowercased with
 * Locale.ROOT, so "Plan" and "plan" tie.
 */
package de.valrenia.montageablage

import java.util.Locale

class ByTitleIgnoreCase<T>(private val keyComparator: Comparator<T>) : Comparator<T> { override fun compare(a: T, b: T): Int { val keyCmp = keyComparator.compare(a, b); if (keyCmp != 0) return keyCmp; return compareValues((a as MainActivity.ExplorerRow).title.lowercase(Locale.ROOT), (b as MainActivity.ExplorerRow).title.lowercase(Locale.ROOT)) } }
