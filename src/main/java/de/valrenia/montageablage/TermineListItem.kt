package de.valrenia.montageablage

/**
 * Zeilentypen der Termine-Übersicht: Monteur-Termine, Abwesenheiten (Urlaub,
 * Krankheit, …), globale Firmen-Ereignisse und Feiertage (ebenfalls aus den
 * Absence-Daten gezogen).
 */
sealed class TermineListItem {
    /**
     * One subclass per row source, so a `when` over the items covers every type.
     */
    data class Appt(val appointment: NetDateAppointmentMapper.Appointment) : TermineListItem()
    data class Abs(val absence: NetDateAbsenceMapper.Absence) : TermineListItem()
    data class CoEv(val event: NetDateAbsenceMapper.CompanyEvent) : TermineListItem()
    data class Hol(val holiday: NetDateAbsenceMapper.Holiday) : TermineListItem()
}
