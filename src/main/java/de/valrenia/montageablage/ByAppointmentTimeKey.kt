/*
 * Orders JobItems by the key MainActivity.sortJobsByAppointmentTimeKey builds for each one from
 * dayAppts; any other element type throws ClassCastException.
 */
package de.valrenia.montageablage

class ByAppointmentTimeKey<T>(private val dayAppts: List<*>, private val outerType: MainActivity) : Comparator<T> { override fun compare(a: T, b: T): Int { return compareValues(MainActivity.sortJobsByAppointmentTimeKey(this.dayAppts, this.outerType, a as JobItem), MainActivity.sortJobsByAppointmentTimeKey(this.dayAppts, this.outerType, b as JobItem)) } }
