package de.valrenia.montageablage

/** Tie-break by id. */
class ThenById<T>(private val otherComparator: Comparator<T>) : Comparator<T> { override fun compare(a: T, b: T): Int { val cmp = otherComparator.compare(a, b); if (cmp != 0) return cmp; return compareValues((a as NetDateAbsenceMapper.Absence).id, (b as NetDateAbsenceMapper.Absence).id) } }
