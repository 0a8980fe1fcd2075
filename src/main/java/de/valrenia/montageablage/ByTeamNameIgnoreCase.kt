package de.valrenia.montageablage

import java.util.Locale

/** Sorts appointments by team name, ignoring case. */
class ByTeamNameIgnoreCase<T> : Comparator<T> { override fun compare(a: T, b: T): Int { return compareValues((a as NetDateAppointmentMapper.Appointment).teamName.lowercase(Locale.ROOT), (b as NetDateAppointmentMapper.Appointment).teamName.lowercase(Locale.ROOT)) } }
