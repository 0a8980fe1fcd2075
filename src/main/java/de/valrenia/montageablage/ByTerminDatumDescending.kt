package de.valrenia.montageablage

/** Newest appointment date first. */
class ByTerminDatumDescending<T> : Comparator<T> { override fun compare(a: T, b: T): Int { return compareValues((b as NetDateAppointmentMapper.Appointment).terminDatum, (a as NetDateAppointmentMapper.Appointment).terminDatum) } }
