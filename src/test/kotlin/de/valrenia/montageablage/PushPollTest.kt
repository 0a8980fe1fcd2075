/*
 * Tests PushPollWorker, which posts up to three notifications. Their ids, as the assertions show,
 * are 4101 for unread messages, 4102 for upcoming company events and 4103 for a newly published
 * week plan. Each test starts NetDateStandIn, completes setup and installs the test WorkManager.
 * Logging in enqueues the unique periodic work "netdate_push_poll". The first test lets the
 * WorkManager test driver run that work. The second calls doWork directly, step by step, to check
 * that only changes notify. The third calls the application's onCreate again to check scheduling
 * at start.
 */
package de.valrenia.montageablage

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import de.valrenia.montageablage.Harness.app
import de.valrenia.stubs.netdate.NetDateStandIn
import de.valrenia.stubs.start.AppRunner
import java.time.LocalDate
import java.time.temporal.IsoFields
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The push poll worker — scheduled after login and at app start — and its notifications and their taps. */
@RunWith(AppRunner::class)
class PushPollTest {
    private lateinit var s: NetDateStandIn
    /**
     * The getter fetches the NotificationManager shadow afresh on every use.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun up() {
        s = NetDateStandIn().start()
        Harness.completeSetup()
        WorkManagerTestInitHelper.initializeTestWorkManager(app) // the test WorkManager runs enqueued work synchronously
    }

    @After
    fun down() { Harness.settle(); s.stop() }

    private fun str(id: Int, vararg a: Any) = app.getString(id, *a)

    private fun login(user: String = "monteur", pass: String = "montage123"): MainActivity {
        val main = Harness.launchLoggedIn(s, user, pass)
        Harness.latestDialog()?.let { Harness.clickPositive(it) } // hub tour
        return main
    }

    /**
     * This name must match the unique work name the app enqueues, or pollWork finds nothing.
     */
    private fun pollWork(): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosForUniqueWork("netdate_push_poll").get()

    private fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun title(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    /**
     * This runs the worker outside WorkManager, so network constraints and the period play no
     * part. doWork is awaited in runBlocking.
     */
    private fun poll(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder.from(app, PushPollWorker::class.java).build().doWork() }

    /** Publishes next week's plan (Max Monteur: Mon–Wed FTTH Nordstadt, site NS-13); returns its KW. */
    private fun publishNextWeek(): Int {
        // The week-based year is used, not the calendar year. A late-December date that falls in
        // ISO week 1 then publishes week 1 of the following year.
        val d = LocalDate.now().plusWeeks(1)
        val week = d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
        s.state.publishWeek(d.get(IsoFields.WEEK_BASED_YEAR), week)
        return week
    }

    @Test
    fun loginSchedulesThePollWhichPostsTheNotificationsAndATapOpensTheArea() {
        login()
        // single fails unless exactly one WorkInfo exists for the unique name.
        val work = pollWork().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        val week = publishNextWeek()

        // The system runs the periodic work once its constraint (network) and period are met.
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // The test driver runs periodic work only after both its constraints and its period delay
        // are marked as met.
        driver.setAllConstraintsMet(work.id)
        driver.setPeriodDelayMet(work.id)
        // The run finishes after these calls return, so the notification count is polled.
        Harness.waitUntil("three notifications") { nm.allNotifications.size >= 3 }

        val inbox = nm.getNotification(4101)
        assertEquals(str(R.string.push_inbox_title), title(inbox))
        // The server's initial state holds two unread messages, so the plural is formatted with 2.
        assertEquals(app.resources.getQuantityString(R.plurals.push_inbox_body, 2, 2), text(inbox))
        val event = nm.getNotification(4102)
        assertEquals(str(R.string.push_event_title), title(event))
        assertTrue(text(event)!!, text(event)!!.startsWith("Sicherheitsunterweisung · "))
        val wp = nm.getNotification(4103)
        assertEquals(str(R.string.push_wp_title), title(wp))
        assertEquals("KW $week: Mo–Mi FTTH Nordstadt · NS-13", text(wp))

        // Tapping a notification opens its area.
        fun open(n: Notification) = Robolectric.buildActivity(MainActivity::class.java, shadowOf(n.contentIntent).savedIntent)
            .setup().get().also { Harness.idle() }
        assertTrue(open(inbox).findViewById<View>(R.id.panelInbox).isShown)
        assertTrue(open(event).findViewById<View>(R.id.panelAppointments).isShown)
        assertTrue(open(wp).findViewById<View>(R.id.panelWochenplanung).isShown)
    }

    @Test
    fun eachNotificationComesOnlyForSomethingNew() {
        login()
        assertEquals(ListenableWorker.Result.success(), poll())
        assertEquals(3, nm.allNotifications.size) // 2 unread, the upcoming events, this week's plan (not yet seen)
        // Clearing here means the next checks see only notifications posted by later polls.
        app.getSystemService(NotificationManager::class.java).cancelAll()

        // Nothing changed: silent.
        poll()
        assertTrue(nm.allNotifications.isEmpty())

        // One more unread message, a new company event, a newly published plan: each notifies once.
        s.state.addMessage("monteur", "Material", "Kabel liegt bereit")
        // The event list is changed under the state object's lock. The event is dated nine days
        // ahead, and the assertion below shows the worker counts it as upcoming.
        synchronized(s.state) {
            s.state.companyEvents.add(org.json.JSONObject().put("id", 900).put("event_date", LocalDate.now().plusDays(9).toString())
                .put("title", "Betriebsversammlung").put("audience_type", "all"))
        }
        publishNextWeek()
        poll()
        // Two unread messages that were already there plus the new one give the count 3.
        assertEquals(app.resources.getQuantityString(R.plurals.push_inbox_body, 3, 3), text(nm.getNotification(4101)))
        assertTrue(text(nm.getNotification(4102))!!.startsWith("Betriebsversammlung · "))
        assertTrue(nm.getNotification(4103) != null)
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // Nothing changed since the last poll, so this run posts nothing.
        poll()
        assertTrue(nm.allNotifications.isEmpty())

        // Fewer unread stays silent; once the inbox was empty, the next message notifies again.
        synchronized(s.state) { s.state.messages.forEach { it.put("read_at", "2020-01-01 00:00:00") } }
        poll()
        s.state.addMessage("monteur", "Rückruf", "Bitte Büro anrufen")
        poll()
        assertEquals(app.resources.getQuantityString(R.plurals.push_inbox_body, 1, 1), text(nm.getNotification(4101)))
    }

    @Test
    fun theAppSchedulesThePollAtStartOnlyWithAToken() {
        (app as NetDateApp).onCreate()
        assertTrue(pollWork().isEmpty())
        login()
        // The work enqueued by login is cancelled so the next onCreate has to enqueue it again.
        // The cancelled entry stays as finished, which is why the check below picks the one that
        // is not finished.
        WorkManager.getInstance(app).cancelUniqueWork("netdate_push_poll").result.get()
        (app as NetDateApp).onCreate()
        assertEquals(WorkInfo.State.ENQUEUED, pollWork().single { !it.state.isFinished }.state)
    }
}
