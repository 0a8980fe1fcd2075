/*
 * Draws a month calendar of appointments, absences, holidays and company events into a GridLayout,
 * and keeps a bottom-navigation badge that counts unseen company events. The cached lists are the
 * shared state: renderApptMonthGrid reads them through date-set helpers to choose each cell's
 * fill, dots and corner marker. Tapping a cell stores its ISO date as the selection, redraws the
 * whole grid and then calls loadApptCalendarDay for that day. Dates are always compared as the
 * first ten characters of a trimmed string, so a yyyy-MM-dd prefix of a longer timestamp still
 * matches.
 */
package de.valrenia.montageablage

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import de.valrenia.montageablage.NetDateAppointmentMapper.Appointment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Displayed year and month drive renderApptMonthGrid; the month is Calendar's zero-based
     * value, as passed straight to Calendar.set.
     */
    private var apptCalDisplayYear = Calendar.getInstance().get(Calendar.YEAR)
    private var apptCalDisplayMonth = Calendar.getInstance().get(Calendar.MONTH)
    /**
     * Starts on today so the current day is highlighted before any tap.
     */
    private var selectedApptCalIso: String = NetDateAppointmentMapper.todayIso()

    private lateinit var txtApptMonthTitle: TextView
    private lateinit var gridApptMonthDays: GridLayout
    private lateinit var bottomNav: BottomNavigationView

    private val appointmentAllCached = mutableListOf<Appointment>()
    /**
     * Second appointment source: appointmentsForIsoDate uses it only when the filtered cache has
     * nothing for a day, while projectColorsByDate always adds it to the colour counts.
     */
    private val appointmentDayExtras = mutableListOf<Appointment>()
    private val holidayAllCached = mutableListOf<NetDateAbsenceMapper.Holiday>()
    private val companyEventAllCached = mutableListOf<NetDateAbsenceMapper.CompanyEvent>()

    /** Sort keys for company events: eventDate, then uhrzeitStart. */
    private fun NetDateAbsenceMapper.CompanyEvent.sortKeyDate(): String =
        eventDate.trim().take(10)

    /**
     * Only the first five characters (HH:mm) are kept, and a blank start time becomes "00:00", so
     * events without a time sort first within their day under string comparison.
     */
    private fun NetDateAbsenceMapper.CompanyEvent.sortKeyTime(): String =
        uhrzeitStart.trim().take(5).ifBlank { "00:00" }

    /** Unread BetriebsInfos for nav badge */
    private fun unseenCompanyEventCount(): Int {
        // An active event counts as unseen when its id is missing from the stored set.
        val seen = FolderPrefs.getSeenCompanyEventIds(this)
        return activeCompanyEvents().count { it.id !in seen }
    }

    private fun applyCompanyEventBadge() {
        // bottomNav is lateinit, so reading it before assignment would throw; an early call simply
        // does nothing.
        if (!::bottomNav.isInitialized) return
        val count = unseenCompanyEventCount()
        for (navId in listOf(
            R.id.nav_appointments,
            R.id.nav_hub_termine,
        )) {
            // Items absent from the current menu are skipped, so no badge is created for them.
            bottomNav.menu.findItem(navId) ?: continue
            if (count > 0) {
                val badge = bottomNav.getOrCreateBadge(navId)
                badge.isVisible = true
                badge.number = count
                badge.backgroundColor = ContextCompat.getColor(this, R.color.nd_company)
            } else {
                // A count of zero removes the badge instead of showing "0".
                bottomNav.removeBadge(navId)
            }
        }
    }

    private fun markActiveCompanyEventsSeen() {
        val ids = activeCompanyEvents().map { it.id }
        // With no active events there is nothing to store, so preferences and the badge are left
        // untouched.
        if (ids.isEmpty()) return
        FolderPrefs.markCompanyEventsSeen(this, ids)
        // Recounting right away hides the badge as soon as the events are marked seen.
        applyCompanyEventBadge()
    }

    private fun appointmentsForIsoDate(iso: String): List<Appointment> {
        // Cutting to ten characters reduces a value with a time suffix to its yyyy-MM-dd part.
        val day = iso.trim().take(10)
        // Fall back to the day extras only when the filtered cache has nothing for this day.
        val fromCache = filteredAppointmentCache().filter { it.terminDatum.trim().take(10) == day }
        if (fromCache.isNotEmpty()) return fromCache
        // Extras are checked against matchesAppointmentFilter here, while the cache entries come
        // from filteredAppointmentCache.
        return appointmentDayExtras.filter {
            it.terminDatum.trim().take(10) == day && matchesAppointmentFilter(it)
        }
    }

    /** Projektfarbe pro Tag im Terminkalender */
    private fun projectColorsByDate(): Map<String, List<Int>> {
        // Used when parseHexColor cannot read an appointment's projectColor.
        val fallback = ContextCompat.getColor(this, R.color.nd_accent)
        // The outer map keeps days in first-seen order; each inner map counts how many
        // appointments of that day use each colour.
        val byDay = linkedMapOf<String, MutableMap<Int, Int>>()
        fun absorb(list: List<Appointment>) {
            for (appt in list) {
                if (!matchesAppointmentFilter(appt)) continue
                val day = appt.terminDatum.trim().take(10)
                // Dates shorter than yyyy-MM-dd cannot match a cell and are skipped.
                if (day.length < 10) continue
                val color = AppointmentTileStyle.parseHexColor(appt.projectColor, fallback)
                val counts = byDay.getOrPut(day) { mutableMapOf() }
                counts[color] = (counts[color] ?: 0) + 1
            }
        }
        absorb(appointmentAllCached)
        absorb(appointmentDayExtras)
        // Colours are ordered by count, most frequent first: counts A=2, B=1 give [A, B]. The
        // stable sort keeps first-seen order on ties, and apptDayCell fills the cell with the
        // first colour.
        return byDay.mapValues { (_, counts) ->
            counts.entries.sortedByDescending { it.value }.map { it.key }
        }
    }

    /** ISO dates covered by the filtered absences. */
    private fun absenceDaysSet(): Set<String> {
        val set = mutableSetOf<String>()
        for (a in filteredAbsenceCache()) {
            val s = a.startDate.trim().take(10)
            val e = a.endDate.trim().take(10)
            // An absence missing either full date is left out entirely.
            if (s.length < 10 || e.length < 10) continue
            try {
                val fmt = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                val cal = java.util.Calendar.getInstance()
                // A null parse result skips this absence with continue.
                cal.time = fmt.parse(s) ?: continue
                val end = fmt.parse(e) ?: continue
                // The range is inclusive: equal start and end add one day, and an end before the
                // start adds none.
                while (!cal.time.after(end)) {
                    set.add(fmt.format(cal.time))
                    cal.add(java.util.Calendar.DAY_OF_MONTH, 1)
                }
            } catch (_: Exception) {
                // If parsing throws, only the start day is marked.
                set.add(s)
            }
        }
        return set
    }

    /**
     * Holidays mark single days only, with no range expansion.
     */
    private fun holidayDaysSet(): Set<String> =
        holidayAllCached.map { it.date.trim().take(10) }.filter { it.length >= 10 }.toSet()

    private fun companyEventDaysSet(): Set<String> =
        companyEventAllCached.map { it.eventDate.trim().take(10) }.filter { it.length >= 10 }.toSet()

    private fun renderApptMonthGrid() {
        // Rendering before the views are bound is a no-op.
        if (!::gridApptMonthDays.isInitialized) return
        val titleFmt = SimpleDateFormat("MMMM yyyy", Locale.GERMANY)
        // Only the date fields are set, so the title shows the displayed month whatever the
        // current time.
        val titleCal = Calendar.getInstance().apply { set(apptCalDisplayYear, apptCalDisplayMonth, 1) }
        txtApptMonthTitle.text = titleFmt.format(titleCal.time)

        val projectColors = projectColorsByDate()
        val vacationDays = absenceDaysSet()
        val holidayDays = holidayDaysSet()
        val companyEventDays = companyEventDaysSet()
        val warn = ContextCompat.getColor(this, R.color.nd_warn)
        val photoAccent = ContextCompat.getColor(this, R.color.nd_photo)
        val companyAccent = ContextCompat.getColor(this, R.color.nd_company)
        val todayIso = NetDateAppointmentMapper.todayIso()
        // Clearing first keeps a redraw from appending a second month after the first.
        gridApptMonthDays.removeAllViews()

        // Setting noon keeps the instant well inside the day when reading the weekday.
        val cal = Calendar.getInstance().apply {
            set(apptCalDisplayYear, apptCalDisplayMonth, 1, 12, 0, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Converts Calendar's Sunday=1 to Saturday=7 into a Monday-first offset: Monday 2 gives
        // (2+5)%7=0 and Sunday 1 gives 6 leading blanks.
        val firstDow = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7
        val daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        // 30 dp converted to pixels.
        val cellH = (30 * resources.displayMetrics.density).toInt()

        repeat(firstDow) { gridApptMonthDays.addView(emptyApptDayCell(cellH)) }

        for (day in 1..daysInMonth) {
            val dayCal = Calendar.getInstance().apply {
                set(apptCalDisplayYear, apptCalDisplayMonth, day, 12, 0, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val iso = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(dayCal.time)
            // A mutable copy lets a fallback marker colour be added without touching the shared
            // map.
            val dots = (projectColors[iso] ?: emptyList()).toMutableList()
            val hasVacation = iso in vacationDays
            val hasHoliday = iso in holidayDays
            val hasCompanyEvent = iso in companyEventDays
            // A day without appointments gets one colour by priority company event, holiday,
            // vacation; apptDayCell then fills the cell with it as if it were a project colour.
            if (dots.isEmpty()) {
                when {
                    hasCompanyEvent -> dots.add(companyAccent)
                    hasHoliday -> dots.add(photoAccent)
                    hasVacation -> dots.add(warn)
                }
            }
            val selected = iso == selectedApptCalIso
            val isToday = iso == todayIso
            val hasAbsence = hasVacation || hasHoliday || hasCompanyEvent
            gridApptMonthDays.addView(
                apptDayCell(
                    day = day,
                    iso = iso,
                    projectColors = dots,
                    selected = selected,
                    isToday = isToday,
                    cellH = cellH,
                    hasAbsence = hasAbsence,
                )
            )
        }

        // Pads the last row to seven cells: offset 3 plus 31 days is 34, 34%7=6, so 1 blank
        // follows; a full last row gives (7-0)%7=0.
        val trailing = (7 - ((firstDow + daysInMonth) % 7)) % 7
        repeat(trailing) { gridApptMonthDays.addView(emptyApptDayCell(cellH)) }
    }

    /**
     * Same layout params as a day cell, so blanks take up a column exactly like real days.
     */
    private fun emptyApptDayCell(cellH: Int): View =
        View(this).apply {
            layoutParams = GridLayout.LayoutParams().apply {
                width = 0
                height = cellH
                // Width 0 with weight 1 shares the row width equally among the columns.
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                setMargins(1, 1, 1, 1)
            }
        }

    private fun apptDayCell(
        day: Int,
        iso: String,
        projectColors: List<Int>,
        selected: Boolean,
        isToday: Boolean,
        cellH: Int,
        hasAbsence: Boolean = false,
    ): View {
        val pad = resources.displayMetrics.density
        return FrameLayout(this).apply {
            layoutParams = GridLayout.LayoutParams().apply {
                width = 0
                height = cellH
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                setMargins(1, 1, 1, 1)
            }
            // The most frequent colour, or the absence marker colour, becomes the cell fill.
            val solidColor = projectColors.firstOrNull()
            val hasProject = solidColor != null
            addView(TextView(this@MainActivity).apply {
                layoutParams = FrameLayout.LayoutParams(-1, -1)
                text = day.toString()
                gravity = Gravity.CENTER
                textSize = 12f
                setTextColor(
                    ContextCompat.getColor(
                        context,
                        when {
                            // White text stays readable on any filled background.
                            selected || hasProject -> android.R.color.white
                            else -> R.color.nd_text
                        }
                    )
                )
                // Background priority is selected, then project colour, then today's outline, else
                // none; a selected day without colour is filled with nd_accent and ringed with
                // nd_text.
                background = when {
                    selected -> GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 6f * pad
                        setColor(solidColor ?: ContextCompat.getColor(context, R.color.nd_accent))
                        setStroke(
                            (2f * pad).toInt(),
                            ContextCompat.getColor(context, R.color.nd_text),
                        )
                    }
                    hasProject -> GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 6f * pad
                        // hasProject is true only when solidColor is non-null, so the assertion
                        // holds.
                        setColor(solidColor!!)
                    }
                    isToday -> GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 6f * pad
                        setStroke((1.2f * pad).toInt(), ContextCompat.getColor(context, R.color.nd_accent))
                        setColor(ContextCompat.getColor(context, R.color.nd_bg))
                    }
                    else -> null
                }
            })
            // Days with several colours show up to three outlined dots along the bottom; colours
            // beyond the third are not drawn.
            if (projectColors.size > 1) {
                addView(LinearLayout(this@MainActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    layoutParams = FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply {
                        bottomMargin = (3f * pad).toInt()
                    }
                    for (c in projectColors.take(3)) {
                        addView(View(this@MainActivity).apply {
                            val sz = (5f * pad).toInt()
                            layoutParams = LinearLayout.LayoutParams(sz, sz).apply {
                                marginStart = (1.5f * pad).toInt()
                                marginEnd = (1.5f * pad).toInt()
                            }
                            background = GradientDrawable().apply {
                                shape = GradientDrawable.OVAL
                                setColor(Color.WHITE)
                                setStroke((1.2f * pad).toInt(), c)
                            }
                        })
                    }
                })
            } else if (hasAbsence && hasProject) {
                // A single-colour day with any absence also gets a small nd_warn dot at the bottom
                // corner; this includes days whose only colour is the absence marker itself.
                addView(View(this@MainActivity).apply {
                    val sz = (6f * pad).toInt()
                    layoutParams = FrameLayout.LayoutParams(sz, sz, Gravity.BOTTOM or Gravity.END).apply {
                        bottomMargin = (3f * pad).toInt()
                        marginEnd = bottomMargin
                    }
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(ContextCompat.getColor(context, R.color.nd_warn))
                    }
                })
            }
            // The selection is stored before redrawing so the new grid highlights the tapped day,
            // and the day's appointments are loaded afterwards.
            setOnClickListener {
                selectedApptCalIso = iso
                renderApptMonthGrid()
                loadApptCalendarDay(iso, fetchIfMissing = true)
            }
        }
    }

}
