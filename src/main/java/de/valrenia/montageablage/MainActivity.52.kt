/*
 * Binds list tiles for appointments, absences and holidays inside an inner adapter of
 * MainActivity. Each bind method reuses a recycled row only if it already holds the expected card
 * view, and otherwise inflates the matching layout. It then applies shared card chrome through
 * AppointmentTileStyle and fills in texts, colours, chips and badges. The appointment binder reads
 * the activity's appointmentsSubPanel to decide which extras, chips and highlights appear, and it
 * asks TodayZusatzdatenStore for stored extra data only when that field is 0.
 */
package de.valrenia.montageablage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {

    /**
     * Selects which parts of the tile bindAppointmentView applies. A value of 0 enables the
     * TodayZusatzdatenStore lookup, the next-appointment hint and the Zusatz chip. A value of 1
     * also shows the Zusatz chip, 3 forces live styling, and 0, 1 and 5 allow the navigation chip.
     * The field is read on every bind, so a change shows only after rows are bound again.
     */
    private var appointmentsSubPanel = 0

    private inner class AppointmentAdapter : BaseAdapter() {

        /**
         * ListView keeps a separate recycling pool for each view type, so getItemViewType must
         * return values from 0 to 3. The binders still check what convertView contains before
         * reusing it.
         */
        override fun getViewTypeCount(): Int = 4

        private fun bindAbsenceView(
            absence: NetDateAbsenceMapper.Absence,
            convertView: View?,
            parent: ViewGroup
        ): View {
            // A recycled row is reused only when it contains absenceTileCard. A row inflated from
            // the appointment layout lacks that view and falls through to a fresh inflate, so the
            // findViewById calls below never hit a missing id.
            val view = if (convertView?.findViewById<View>(R.id.absenceTileCard) != null) {
                convertView
            } else {
                LayoutInflater.from(this@MainActivity)
                    .inflate(R.layout.item_absence_tile, parent, false)
            }
            // Team absences get the warning colour and all others the accent colour. This single
            // value drives the chrome, the strip, the chip text and outline, and the badge tint.
            val accentColor = ContextCompat.getColor(
                this@MainActivity,
                if (absence.isTeamAbsence()) R.color.nd_warn else R.color.nd_accent
            )
            val density = resources.displayMetrics.density
            // The last argument is always true here, whereas appointment tiles pass !appt.isDone.
            AppointmentTileStyle.applyCardChrome(
                view.findViewById(R.id.absenceTileCard),
                view.findViewById(R.id.absenceTileShell),
                accentColor,
                ContextCompat.getColor(this@MainActivity, R.color.nd_card),
                ContextCompat.getColor(this@MainActivity, R.color.nd_border),
                density,
                true
            )
            view.findViewById<View>(R.id.absenceAccentStrip).setBackgroundColor(accentColor)
            view.findViewById<TextView>(R.id.txtAbsenceKind).apply {
                // The team check runs first, so an absence that is both a team absence and the
                // user's own gets the team chip label.
                text = when {
                    absence.isTeamAbsence() -> getString(R.string.absence_chip_team)
                    absence.isOwn() -> absenceOwnKindLabel(absence)
                    else -> getString(R.string.absence_chip_user)
                }
                setTextColor(accentColor)
                background = AppointmentTileStyle.chipBackground(accentColor, density)
            }
            view.findViewById<TextView>(R.id.txtAbsenceTitle).text = absence.label
            view.findViewById<TextView>(R.id.txtAbsenceDates).text = absence.dateRangeLabelDe()
            // Visibility is set in both branches because a recycled row may still show a previous
            // absence's note.
            view.findViewById<TextView>(R.id.txtAbsenceNote).apply {
                if (!absence.note.isNullOrBlank()) {
                    visibility = View.VISIBLE
                    text = absence.note
                } else {
                    visibility = View.GONE
                }
            }
            view.findViewById<TextView>(R.id.txtAbsenceBadge).apply {
                text = getString(R.string.absence_badge)
                // mutate() gives this view its own drawable state, so setTint does not recolour
                // the shared badge drawable used by other rows.
                background = ContextCompat.getDrawable(this@MainActivity, R.drawable.bg_badge_pill)
                    ?.mutate()
                    ?.also { it.setTint(accentColor) }
            }
            return view
        }

        private fun bindHolidayView(
            holiday: NetDateAbsenceMapper.Holiday,
            convertView: View?,
            parent: ViewGroup
        ): View {
            // Holidays use the same layout as absences, so recycled absence and holiday rows are
            // interchangeable.
            val view = if (convertView?.findViewById<View>(R.id.absenceTileCard) != null) {
                convertView
            } else {
                LayoutInflater.from(this@MainActivity)
                    .inflate(R.layout.item_absence_tile, parent, false)
            }
            val accentColor = ContextCompat.getColor(this@MainActivity, R.color.nd_photo)
            val density = resources.displayMetrics.density
            AppointmentTileStyle.applyCardChrome(
                view.findViewById(R.id.absenceTileCard),
                view.findViewById(R.id.absenceTileShell),
                accentColor,
                ContextCompat.getColor(this@MainActivity, R.color.nd_card),
                ContextCompat.getColor(this@MainActivity, R.color.nd_border),
                density,
                true
            )
            view.findViewById<View>(R.id.absenceAccentStrip).setBackgroundColor(accentColor)
            view.findViewById<TextView>(R.id.txtAbsenceKind).apply {
                text = getString(R.string.holiday_chip)
                setTextColor(accentColor)
                background = AppointmentTileStyle.chipBackground(accentColor, density)
            }
            view.findViewById<TextView>(R.id.txtAbsenceTitle).text = holiday.name
            view.findViewById<TextView>(R.id.txtAbsenceDates).text = holiday.dateLabelDe()
            // Unlike absences, the note line is always visible and always overwritten with the
            // federal or regional scope text, so no stale note survives recycling.
            view.findViewById<TextView>(R.id.txtAbsenceNote).apply {
                visibility = View.VISIBLE
                text = getString(
                    if (holiday.isFederal) R.string.holiday_scope_federal
                    else R.string.holiday_scope_regional
                )
            }
            view.findViewById<TextView>(R.id.txtAbsenceBadge).apply {
                text = getString(R.string.holiday_badge)
                background = ContextCompat.getDrawable(this@MainActivity, R.drawable.bg_badge_pill)
                    ?.mutate()
                    ?.also { it.setTint(accentColor) }
            }
            return view
        }

        private fun bindAppointmentView(
            appt: NetDateAppointmentMapper.Appointment,
            convertView: View?,
            parent: ViewGroup
        ): View {
            // The same reuse check applies, this time against the appointment layout's card id.
            val view = if (convertView?.findViewById<View>(R.id.apptTileCard) != null) {
                convertView
            } else {
                LayoutInflater.from(this@MainActivity)
                    .inflate(R.layout.item_appointment_tile, parent, false)
            }
            val isToday = appointmentsSubPanel == 0
            val isFuture = appointmentsSubPanel == 1
            val isHistory = appointmentsSubPanel == 5
            val isLiveTab = appointmentsSubPanel == 3
            // Stored extras are looked up only when the sub-panel is 0. On other panels this is
            // null, and every fallback below uses only the appointment's own fields.
            val todayZusatz = if (isToday) TodayZusatzdatenStore.findForAppointment(this@MainActivity, appt) else null
            // Only the appointment whose id matches nextTodayAppointmentId, and only while it is
            // not done, gets the countdown hint and the warning-coloured chip outlines.
            val isNextToday = isToday && !appt.isDone && appt.id == nextTodayAppointmentId()
            val isLive = isLiveTab || NetDateAppointmentMapper.isLiveNowAppointment(appt)
            val timeLabel = formatAppointmentStartTime(appt)
            // Falls back to the stored extra data when the appointment has no connection area; "-" counts as empty
            val anschlussGebiet = appt.anschlussOrEmpty().ifBlank {
                todayZusatz?.optString("anschlussgebiet", "")?.trim().orEmpty().let { if (it == "-") "" else it }
            }
            // The appointment's projectColor is parsed as hex, and the accent colour is passed as
            // the fallback value.
            val accentColor = AppointmentTileStyle.parseHexColor(
                appt.projectColor,
                ContextCompat.getColor(this@MainActivity, R.color.nd_accent)
            )
            // The colour is derived from the area text, with the photo colour passed as the
            // fallback.
            val anschlussColor = AppointmentTileStyle.colorForAnschluss(
                anschlussGebiet,
                ContextCompat.getColor(this@MainActivity, R.color.nd_photo)
            )
            val mutedColor = ContextCompat.getColor(this@MainActivity, R.color.nd_muted)
            val cardColor = ContextCompat.getColor(this@MainActivity, R.color.nd_card)
            val borderColor = ContextCompat.getColor(this@MainActivity, R.color.nd_border)
            val textColor = ContextCompat.getColor(this@MainActivity, R.color.nd_text)
            val density = resources.displayMetrics.density
            // Done appointments pass false as the last argument, so their chrome differs from that
            // of open tiles.
            AppointmentTileStyle.applyCardChrome(
                view.findViewById(R.id.apptTileCard),
                view.findViewById(R.id.apptTileShell),
                accentColor,
                cardColor,
                borderColor,
                density,
                !appt.isDone
            )
            // The top strip uses the area colour only when an area is known; the bottom strip
            // always shows the project accent.
            val stripTop = if (anschlussGebiet.isNotEmpty()) anschlussColor else accentColor
            view.findViewById<View>(R.id.apptAccentStripTop).setBackgroundColor(stripTop)
            view.findViewById<View>(R.id.apptAccentStripBottom).setBackgroundColor(accentColor)
            val txtDate = view.findViewById<TextView>(R.id.txtApptDate)
            val txtTimeTile = view.findViewById<TextView>(R.id.txtApptTime)
            val txtStartHint = view.findViewById<TextView>(R.id.txtApptStartHint)
            val dzStroke = if (isNextToday) {
                ContextCompat.getColor(this@MainActivity, R.color.nd_warn)
            } else {
                accentColor
            }
            txtDate.background = AppointmentTileStyle.chipBackground(dzStroke, density)
            txtTimeTile.background = AppointmentTileStyle.chipBackground(dzStroke, density)
            txtDate.text = appt.dateLabelDe()
            txtDate.setTextColor(
                AppointmentTileStyle.readableLabelColor(accentColor, textColor)
            )
            // On live tiles the mapper's own timeLabel() takes precedence. If it is blank, the
            // formatted start time is used, as on all other tiles.
            txtTimeTile.text = if (isLive) appt.timeLabel().ifBlank { timeLabel } else timeLabel
            txtTimeTile.setTextColor(
                AppointmentTileStyle.readableLabelColor(accentColor, textColor)
            )
            if (isNextToday) {
                txtStartHint.visibility = View.VISIBLE
                txtStartHint.text = formatAppointmentCountdown(appt)
                val startMs = appointmentStartMillis(appt)
                // Highlighted when the start is at most 30 minutes away
                val nearStart = startMs != null &&
                    startMs - System.currentTimeMillis() in 1..1_800_000L
                // Example: a start 20 minutes ahead gives 1_200_000 ms, which is inside the range,
                // so the hint turns to the warning colour. A start that has already passed gives 0
                // or less, and a null start also stays muted.
                txtStartHint.setTextColor(
                    ContextCompat.getColor(
                        this@MainActivity,
                        if (nearStart) R.color.nd_warn else R.color.nd_muted
                    )
                )
                // This runs after the readable colours are set above, so the warning colour
                // overrides them. Because those colours are reset on every bind, a recycled row
                // does not keep a stale warning colour.
                if (nearStart) {
                    txtDate.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.nd_warn))
                    txtTimeTile.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.nd_warn))
                }
            } else {
                txtStartHint.visibility = View.GONE
            }
            view.findViewById<TextView>(R.id.txtApptTitle).text = appt.displayTitle
            // A stored project_name is preferred. A blank value, or a null todayZusatz on other
            // panels, falls back to appt.projectName.
            val projectDisplay = todayZusatz?.optString("project_name", "")?.trim()
                ?.ifBlank { appt.projectName.trim() }
                ?: appt.projectName.trim()
            // The literal "Projekt", in any letter case, is treated as having no project, so the
            // tile shows "–" in the muted colour.
            val projectForUi = if (projectDisplay.equals("Projekt", ignoreCase = true)) {
                ""
            } else {
                projectDisplay
            }
            val projectTextColor = AppointmentTileStyle.readableLabelColor(
                accentColor,
                textColor
            )
            val anschlussTextColor = AppointmentTileStyle.readableLabelColor(
                anschlussColor,
                textColor
            )
            view.findViewById<TextView>(R.id.txtApptProject).text =
                AppointmentTileStyle.labeledDotValue(
                    "Projekt:",
                    projectForUi.ifBlank { "–" },
                    if (projectForUi.isNotEmpty()) projectTextColor else mutedColor,
                    mutedColor
                )
            view.findViewById<TextView>(R.id.txtApptAnschluss).text =
                AppointmentTileStyle.labeledDotValue(
                    "Anschlussgebiet:",
                    anschlussGebiet.ifBlank { "–" },
                    if (anschlussGebiet.isNotEmpty()) anschlussTextColor else mutedColor,
                    mutedColor
                )
            // The helper may return null or blank. The row is then hidden and its text cleared so
            // a recycled row shows nothing stale.
            val wegeLabel = WeGeDisplayHelper.fromAppointment(appt, todayZusatz)
            view.findViewById<TextView>(R.id.txtApptWeGe).apply {
                if (!wegeLabel.isNullOrBlank()) {
                    visibility = View.VISIBLE
                    text = AppointmentTileStyle.labeledDotValue(
                        "WE/GE:",
                        wegeLabel,
                        textColor,
                        mutedColor
                    )
                } else {
                    visibility = View.GONE
                    text = ""
                }
            }
            // The parts are the team name, the live members (only on live tiles) and the address,
            // unless the address equals the title ignoring case. They are joined with " · ", so
            // team "A" plus address "B" gives "A · B", and an empty result hides the row.
            val meta = buildList {
                if (!appt.teamName.isNullOrBlank()) add(appt.teamName)
                if (isLive) {
                    val live = NetDateAppointmentMapper.liveMembersLabel(appt)
                    if (!live.isNullOrBlank()) add(live)
                }
                if (!appt.address.isNullOrBlank() && !appt.address.equals(appt.displayTitle, true)) {
                    add(appt.address)
                }
            }.joinToString(" · ")
            view.findViewById<TextView>(R.id.txtApptMeta).apply {
                if (meta.isNotEmpty()) {
                    visibility = View.VISIBLE
                    text = meta
                } else {
                    visibility = View.GONE
                }
            }
            // The legend dots reuse the same colours as the project and area lines, so they fall
            // back to muted exactly when those values are empty.
            view.findViewById<TextView>(R.id.txtLegendProject).text =
                AppointmentTileStyle.legendDotLabel("P", projectTextColor)
            view.findViewById<TextView>(R.id.txtLegendAnschluss).text =
                AppointmentTileStyle.legendDotLabel(
                    "A",
                    if (anschlussGebiet.isNotEmpty()) anschlussTextColor else mutedColor
                )
            // The listener is cleared when the chip is hidden so a recycled row never keeps a
            // click handler bound to a previous appointment.
            view.findViewById<TextView>(R.id.txtApptZusatzChip).apply {
                visibility = if (isToday || isFuture) View.VISIBLE else View.GONE
                if (visibility == View.VISIBLE) {
                    setOnClickListener { openZusatzdatenForAppointmentTile(appt) }
                } else {
                    setOnClickListener(null)
                }
            }
            view.findViewById<TextView>(R.id.txtApptNavChip).apply {
                // The navigation chip needs both an allowed sub-panel and appt.hasMapNavigation();
                // either condition alone hides it.
                visibility = if ((isToday || isFuture || isHistory) && appt.hasMapNavigation()) View.VISIBLE else View.GONE
                if (visibility == View.VISIBLE) {
                    setOnClickListener { openAppointmentNavigation(appt) }
                } else {
                    setOnClickListener(null)
                }
            }
            view.findViewById<TextView>(R.id.txtApptBadge).apply {
                // Live is checked before done, so a live appointment that is also done shows the
                // live badge. Text and colour follow the same order and therefore always match.
                val badgeColor = ContextCompat.getColor(
                    this@MainActivity,
                    when {
                        isLive -> R.color.nd_ok
                        appt.isDone -> R.color.nd_muted
                        else -> R.color.nd_warn
                    }
                )
                text = getString(
                    when {
                        isLive -> R.string.appt_badge_live
                        appt.isDone -> R.string.appt_badge_done
                        else -> R.string.appt_badge_open
                    }
                )
                background = ContextCompat.getDrawable(this@MainActivity, R.drawable.bg_badge_pill)
                    ?.mutate()
                    ?.also { it.setTint(badgeColor) }
            }
            // The listener is replaced on every bind so the menu opens for the appointment this
            // recycled row currently shows.
            view.findViewById<ImageButton>(R.id.btnApptMore).setOnClickListener {
                showAppointmentMenu(appt)
            }
            return view
        }
    }
}
