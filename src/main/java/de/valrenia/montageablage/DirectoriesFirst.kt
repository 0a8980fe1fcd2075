/*
 * Compares b's isDirectory before a's, so true sorts before false.
 */
package de.valrenia.montageablage

class DirectoriesFirst<T> : Comparator<T> { override fun compare(a: T, b: T): Int { return compareValues((b as MainActivity.ExplorerRow).isDirectory, (a as MainActivity.ExplorerRow).isDirectory) } }
