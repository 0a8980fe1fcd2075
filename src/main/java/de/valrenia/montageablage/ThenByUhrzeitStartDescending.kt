package de.valrenia.montageablage

/** Tie-break by start time, latest first. */
class ThenByUhrzeitStartDescending<T>(private val otherComparator: Comparator<T>) : Comparator<T> { override fun compare(a: T, b: T): Int { val cmp = otherComparator.compare(a, b); if (cmp != 0) return cmp; return compareValues((b as NetDateAppointmentMapper.Appointment).uhrzeitStart, (a as NetDateAppointmentMapper.Appointment).uhrzeitStart) } }
