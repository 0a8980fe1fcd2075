/*
 * Orders appointments by uhrzeitStart ascending, using that field's natural ordering.
 */
package de.valrenia.montageablage

class ByUhrzeitStart<T> : Comparator<T> { override fun compare(a: T, b: T): Int { return compareValues((a as NetDateAppointmentMapper.Appointment).uhrzeitStart, (b as NetDateAppointmentMapper.Appointment).uhrzeitStart) } }
