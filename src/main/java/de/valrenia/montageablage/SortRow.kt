/*
 * Bundles a TermineListItem with a date, time and rank; data class equality compares all four.
 */
package de.valrenia.montageablage

data class SortRow(val date: String, val time: String, val rank: Int, val item: TermineListItem)
