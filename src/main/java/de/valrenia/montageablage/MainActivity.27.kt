/*
 * Draws a Monday-first month calendar that marks days with job folders and days awaiting
 * archiving, and lists the jobs of the chosen day. setupCalendar wires the job list and the month
 * buttons, and sets the shown month and selection to today. renderMonthGrid rebuilds every cell
 * from daysWithJobs, daysPendingArchive and the selected day. Tapping a cell stores the selection,
 * redraws the grid and calls loadCalendarDay. That method reads the day's jobs on one background
 * thread and posts them back to calendarJobs, and a generation counter drops any result that a
 * newer tap has overtaken.
 */
package de.valrenia.montageablage

import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    /**
     * A single worker runs the background day loads one at a time, in the order they were
     * submitted.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Holds the jobs that back calendarAdapter, and the click handlers index into it by position.
     * It is only rewritten on the UI thread, in place, so the adapter keeps seeing the same list.
     */
    private val calendarJobs = ArrayList<JobItem>()
    private lateinit var calendarAdapter: HomeJobAdapter
    /** Tage mit Job-Ordner (für Kalender-Markierung). */
    private val daysWithJobs = LinkedHashSet<String>()
    /** Tage, deren Archivierung noch aussteht. */
    private val daysPendingArchive = LinkedHashSet<String>()
    /**
     * A YYMMDD key, the same format as the entries in the two day sets. renderMonthGrid compares
     * each cell's key with it to pick the highlighted day.
     */
    private var selectedCalendarYymmdd: String = FolderHelper.todayYymmdd()

    private var calendarDisplayYear = Calendar.getInstance().get(Calendar.YEAR)
    private var calendarDisplayMonth = Calendar.getInstance().get(Calendar.MONTH)
    /**
     * Each loadCalendarDay raises this number, and a finished background load is applied only if
     * the number has not changed since it started.
     */
    private var calendarRefreshGen = 0

    private lateinit var txtMonthTitle: TextView
    private lateinit var txtCalendarDayStatus: TextView
    private lateinit var txtCalendarMarked: TextView
    private lateinit var btnMonthPrev: com.google.android.material.button.MaterialButton
    private lateinit var btnMonthNext: com.google.android.material.button.MaterialButton
    private lateinit var gridMonthDays: GridLayout
    private lateinit var listCalendarJobs: ListView
    private lateinit var rowWeekdays: LinearLayout

    /**
     * Uri.EMPTY serves as the marker for a job with no folder. The active photo target is set
     * before the camera is launched into that URI.
     */
    private fun openJobCamera(job: JobItem) {
        val uri = job.uri
        if (uri == Uri.EMPTY) {
            toast(getString(R.string.err_no_photo_target))
            return
        }
        setActivePhotoTarget(job.title, uri)
        launchCameraInto(uri, job.title)
    }

    // --- Kalender (Tagesüberblick) ---

    private fun setupCalendar() {
        calendarAdapter = HomeJobAdapter(calendarJobs)
        listCalendarJobs.adapter = calendarAdapter
        // getOrNull ignores a click whose position no longer exists in the list.
        listCalendarJobs.setOnItemClickListener { _, _, pos, _ ->
            val job = calendarJobs.getOrNull(pos) ?: return@setOnItemClickListener
            openFolderUri(job.uri, job.title)
        }
        listCalendarJobs.setOnItemLongClickListener { _, _, pos, _ ->
            val job = calendarJobs.getOrNull(pos) ?: return@setOnItemLongClickListener true
            showHomeJobMenu(job)
            true
        }
        btnMonthPrev.setOnClickListener {
            // The month wraps across the year, for example January 2024 back to December 2023. The
            // year changes together with the month.
            if (calendarDisplayMonth == Calendar.JANUARY) {
                calendarDisplayMonth = Calendar.DECEMBER
                calendarDisplayYear--
            } else {
                calendarDisplayMonth--
            }
            renderMonthGrid()
        }
        btnMonthNext.setOnClickListener {
            if (calendarDisplayMonth == Calendar.DECEMBER) {
                calendarDisplayMonth = Calendar.JANUARY
                calendarDisplayYear++
            } else {
                calendarDisplayMonth++
            }
            renderMonthGrid()
        }
        // This resets the view to the current month and today. It neither renders the grid nor
        // loads a day itself.
        setupWeekdayHeaders()
        val cal = Calendar.getInstance()
        calendarDisplayYear = cal.get(Calendar.YEAR)
        calendarDisplayMonth = cal.get(Calendar.MONTH)
        selectedCalendarYymmdd = FolderHelper.todayYymmdd()
    }

    private fun setupWeekdayHeaders() {
        rowWeekdays.removeAllViews()
        val days = listOf("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So")
        for (label in days) {
            val cell = TextView(this).apply {
                // A width of 0 with weight 1 gives each of the seven labels an equal share of the
                // row.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                text = label
                gravity = Gravity.CENTER
                setTextColor(ContextCompat.getColor(this@MainActivity, R.color.nd_muted))
                textSize = 12f
            }
            rowWeekdays.addView(cell)
        }
    }

    private fun renderMonthGrid() {
        // Locale.GERMANY yields German month names in the title, e.g. "März 2024".
        val sdf = SimpleDateFormat("MMMM yyyy", Locale.GERMANY)
        val titleCal = Calendar.getInstance().apply {
            set(calendarDisplayYear, calendarDisplayMonth, 1)
        }
        txtMonthTitle.text = sdf.format(titleCal.time)

        val grid = gridMonthDays
        grid.removeAllViews()

        // Setting the time to 12:00 keeps the timestamp inside the intended day, so small clock
        // shifts cannot move it to a neighbouring date. DAY_OF_WEEK runs from Sunday=1 to
        // Saturday=7, so (dow+5)%7 maps Monday to 0 and Sunday to 6. A month starting on Wednesday
        // (4) gets 2 empty cells.
        val first = Calendar.getInstance().apply {
            set(calendarDisplayYear, calendarDisplayMonth, 1, 12, 0, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Leerzellen vor dem Monatsersten, Woche beginnt am Montag
        val offset = (Calendar.getInstance().apply { timeInMillis = first.timeInMillis }
            .get(Calendar.DAY_OF_WEEK) + 5) % 7
        // The actual maximum handles month lengths, including February in leap years.
        val daysInMonth = first.getActualMaximum(Calendar.DAY_OF_MONTH)
        // Converts 40 dp into pixels for the cell height.
        val cellH = (40f * resources.displayMetrics.density).toInt()
        val todayYymmdd = FolderHelper.todayYymmdd()

        for (i in 0 until offset) {
            grid.addView(emptyDayCell(cellH))
        }
        for (day in 1..daysInMonth) {
            val cal = Calendar.getInstance().apply {
                set(calendarDisplayYear, calendarDisplayMonth, day, 12, 0, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // The key comes from the noon timestamp, so it matches the YYMMDD keys stored in
            // daysWithJobs and daysPendingArchive.
            val yymmdd = ObjectJobs.yymmddFromEpochMillis(cal.timeInMillis)
            val hasJob = yymmdd in daysWithJobs
            val pendingArchive = yymmdd in daysPendingArchive
            grid.addView(
                dayCell(
                    day = day,
                    yymmdd = yymmdd,
                    hasJobs = hasJob,
                    pendingArchive = pendingArchive,
                    selected = yymmdd == selectedCalendarYymmdd,
                    isToday = yymmdd == todayYymmdd,
                    cellH = cellH
                )
            )
        }
        val usedCells = offset + daysInMonth
        // Pads the last row to a full week. For example, 2 + 31 = 33 cells gives 33 % 7 = 5, so 2
        // trailing cells are added. The outer % 7 turns a full row (0 remainder) into 0 padding
        // rather than 7.
        val trailing = (7 - usedCells % 7) % 7
        for (i in 0 until trailing) {
            grid.addView(emptyDayCell(cellH))
        }
        updateCalendarMarkedHint()
    }

    private fun emptyDayCell(cellH: Int): View =
        View(this).apply {
            layoutParams = GridLayout.LayoutParams().apply {
                // Zero width with column weight 1 lets empty cells take the same width as day
                // cells.
                width = 0
                height = cellH
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                setMargins(2, 2, 2, 2)
            }
        }

    private fun dayCell(
        day: Int,
        yymmdd: String,
        hasJobs: Boolean,
        pendingArchive: Boolean,
        selected: Boolean,
        isToday: Boolean,
        cellH: Int
    ): TextView =
        TextView(this).apply {
            layoutParams = GridLayout.LayoutParams().apply {
                width = 0
                height = cellH
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                setMargins(2, 2, 2, 2)
            }
            text = day.toString()
            gravity = Gravity.CENTER
            textSize = 14f
            // Any filled background gets white text. A today-only cell is just outlined and keeps
            // the normal text colour.
            setTextColor(
                ContextCompat.getColor(
                    this@MainActivity,
                    if (selected || pendingArchive || hasJobs) android.R.color.white else R.color.nd_text
                )
            )
            // The first matching case wins: selected, then pending archive, then has jobs, then
            // today. A selected day with jobs therefore shows only the accent colour.
            background = when {
                selected -> GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 8f * resources.displayMetrics.density
                    setColor(ContextCompat.getColor(this@MainActivity, R.color.nd_accent))
                }
                pendingArchive -> GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 8f * resources.displayMetrics.density
                    setColor(ContextCompat.getColor(this@MainActivity, R.color.nd_warn))
                }
                hasJobs -> GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 8f * resources.displayMetrics.density
                    setColor(ContextCompat.getColor(this@MainActivity, R.color.nd_photo))
                }
                isToday -> GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 8f * resources.displayMetrics.density
                    setStroke(
                        (1.5f * resources.displayMetrics.density).toInt(),
                        ContextCompat.getColor(this@MainActivity, R.color.nd_accent)
                    )
                    setColor(ContextCompat.getColor(this@MainActivity, R.color.nd_bg))
                }
                else -> null
            }
            // Redrawing the whole grid moves the highlight off the previous day before the jobs of
            // the new day are loaded.
            setOnClickListener {
                selectedCalendarYymmdd = yymmdd
                renderMonthGrid()
                loadCalendarDay(yymmdd)
            }
        }

    private fun updateCalendarMarkedHint() {
        // Builds the YYMM prefix of the shown month, e.g. March 2024 gives "2403". Locale.US keeps
        // the digits ASCII so they match the stored keys.
        val ym = String.format(Locale.US, "%02d%02d", calendarDisplayYear % 100, calendarDisplayMonth + 1)
        val stems = daysPendingArchive.filter { it.startsWith(ym) }.sorted()
        // Pending-archive days in this month take precedence: when any exist, the job days are not
        // listed.
        if (stems.isNotEmpty()) {
            val list = stems.joinToString(", ") { ObjectJobs.formatYymmddDe(it) }
            txtCalendarMarked.text = getString(R.string.calendar_stem_pending, list)
            return
        }
        // When no day has jobs at all, the month filter is skipped.
        if (daysWithJobs.isEmpty()) {
            txtCalendarMarked.setText(R.string.calendar_marked_none)
            return
        }
        val inMonth = daysWithJobs.filter { it.startsWith(ym) }.sorted()
        if (inMonth.isEmpty()) {
            txtCalendarMarked.text = getString(R.string.calendar_marked_none)
        } else {
            val list = inMonth.joinToString(", ") { ObjectJobs.formatYymmddDe(it) }
            txtCalendarMarked.text = getString(R.string.calendar_marked, list)
        }
    }

    private fun loadCalendarDay(yymmdd: String) {
        selectedCalendarYymmdd = yymmdd
        // Incrementing before capturing gives every call a new number. An older background run
        // then sees a mismatch and is discarded.
        val gen = ++calendarRefreshGen
        // Placeholder shown until the background result arrives.
        txtCalendarDayStatus.text = "…"
        ioExecutor.execute {
            // A missing base folder, or any exception while listing, yields an empty list. The day
            // then shows the empty-day message instead of failing.
            val jobs = try {
                val base = FolderPrefs.getBaseUri(this)
                if (base != null) {
                    ObjectJobs.listJobsForDay(this, base, yymmdd, true)
                } else {
                    emptyList()
                }
            } catch (_: Exception) {
                emptyList()
            }
            val nextcloudEnabled = NextcloudDokuSync.isUiEnabled(this)
            val statusByUri = if (nextcloudEnabled) {
                jobs.associate { job ->
                    job.uri.toString() to try {
                        NextcloudDokuSync.statusForJob(this, job)
                    } catch (_: Exception) {
                        NextcloudDokuSync.FolderCloudStatus(0, 0)
                    }
                }
            } else {
                emptyMap()
            }
            // View and adapter changes have to run on the UI thread.
            runOnUiThread {
                // Ergebnis einer überholten Anfrage verwerfen
                if (gen != calendarRefreshGen) return@runOnUiThread
                calendarJobs.clear()
                calendarJobs.addAll(jobs)
                calendarAdapter.notifyDataSetChanged()
                val dateLabel = ObjectJobs.formatYymmddDe(yymmdd)
                txtCalendarDayStatus.text = if (jobs.isEmpty()) {
                    getString(R.string.status_day_empty, dateLabel)
                } else {
                    // The plural form is chosen by jobs.size. The count is also the first format
                    // argument and the date label is the second.
                    resources.getQuantityString(R.plurals.status_day_jobs, jobs.size, jobs.size, dateLabel)
                }
            }
        }
    }
}
