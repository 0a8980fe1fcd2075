package de.valrenia.montageablage

/** Absences that have not ended before [today] come first. */
class VacationActiveComparator<T>(private val today: String) : Comparator<T> { override fun compare(a: T, b: T): Int { return compareValues((if ((b as NetDateAbsenceMapper.Absence).endDate.trim().take(10) >= today) 1 else 0), (if (((a as NetDateAbsenceMapper.Absence).endDate.trim().take(10) >= today)) 1 else 0)) } }
