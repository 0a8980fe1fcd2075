package de.valrenia.montageablage

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import de.valrenia.montageablage.Harness.waitUntil
import de.valrenia.stubs.device.FolderDocumentsProvider
import de.valrenia.stubs.pc.PcReceiverStandIn
import de.valrenia.stubs.start.AppRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import java.io.File
import java.util.concurrent.TimeUnit

/** Jobs 28 and 19: pairing with the office PC, its connection test, finishing the day onto the PC, discovery. */
@RunWith(AppRunner::class)
class PcSyncTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * This field is nullable because only some tests start a receiver. Inside `.also { pc = it }`
     * the name still means this field, since a local is not in scope in its own initializer. After
     * that line the local val of the same name shadows the field. The receiver is therefore stored
     * even if a later assertion fails.
     */
    private var pc: PcReceiverStandIn? = null

    @After
    fun stop() { Harness.settle(); pc?.stop() }

    /**
     * The alias is percent-encoded UTF-8, so the app has to decode it to get the "Büro" that the
     * first test reads back from FolderPrefs.
     */
    private fun pairingLink(port: Int, pin: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("netdate://pcsync?host=127.0.0.1&port=$port&pin=$pin&alias=B%C3%BCro"))

    @Test
    fun pairByLinkThenTestTheConnectionWithWrongAndRightPin() {
        val pc = PcReceiverStandIn(tmp.newFolder("pc"), "4711").start().also { pc = it }
        Harness.completeSetup()
        // The link carries a PIN the receiver does not accept. Host, port and alias are stored
        // anyway; the PIN is only checked when the connection test reaches the receiver.
        val a = Harness.launchMain(pairingLink(pc.port, "0000")).get()

        assertEquals("127.0.0.1", FolderPrefs.getPcSyncHost(a))
        assertEquals(pc.port, FolderPrefs.getPcSyncPort(a))
        assertEquals("Büro", FolderPrefs.getPcSyncAlias(a))
        // The link fills the visible port field as well as the stored preference.
        assertEquals(pc.port.toString(), a.findViewById<EditText>(R.id.edtPcSyncPort).text.toString())

        a.findViewById<View>(R.id.btnPcSyncTest).performClick()
        // The connection test answers later, so the toast is polled rather than read right after
        // the click.
        waitUntil("wrong PIN answer") { Harness.latestToast() == "PIN am PC stimmt nicht." }

        a.findViewById<EditText>(R.id.edtPcSyncPin).setText("4711")
        a.findViewById<View>(R.id.btnPcSyncTest).performClick()
        // Only the prefix is matched, because the toast goes on after the PC's name. That name is
        // "Büro-PC", the one the receiver reports, not the "Büro" alias from the link.
        waitUntil("PC ready") { Harness.latestToast()?.startsWith("PC bereit · Büro-PC") == true }
        // The PIN typed into the field reaches FolderPrefs through the test click, with no
        // separate save step.
        assertEquals("4711", FolderPrefs.getPcSyncPin(a))
    }

    @Test
    fun finishingTheDaySendsTodaysFoldersToThePcAndArchivesThem() {
        val pc = PcReceiverStandIn(tmp.newFolder("pc"), "4711").start().also { pc = it }
        // The base folder is a plain directory that FolderDocumentsProvider exposes as a tree. The
        // app works through that tree while the test reads and writes files directly.
        val base = File(tmp.root, "Montage").apply { mkdirs() }
        Harness.completeSetup(FolderDocumentsProvider.install(Harness.app, base))
        val today = FolderHelper.todayYymmdd()
        // The day folder is named `<yymmdd>_Nord` and holds a project and a site below it. The
        // receiver has to rebuild this whole relative path under `NetDate_<yymmdd>`.
        val job = File(base, "${today}_Nord/Projekt Nord/Ahornweg 3").apply { mkdirs() }
        File(job, "IMG_1.jpg").writeBytes(byteArrayOf(1, 2, 3))
        val a = Harness.launchMain(pairingLink(pc.port, "4711")).get()
        // finishDay clicks the button, then idles so the confirmation dialog exists before its
        // positive button is clicked.
        fun finishDay() {
            a.findViewById<View>(R.id.btnHomeFinishDay).performClick()
            Harness.idle()
            Harness.clickPositive(Harness.latestDialog() as AlertDialog)
        }

        // The PC cannot save (a file stands where the day's folder goes): the phone says so and keeps the day.
        val blocker = File(pc.root, "NetDate_$today").apply { writeText("") }
        finishDay()
        // The long timeout allows for the upload going over a socket before the failure toast
        // appears.
        waitUntil("failure on the PC", 30000) { Harness.latestToast()?.startsWith("Upload fehlgeschlagen: Speichern fehlgeschlagen") == true }
        // A failed upload leaves the day folder on the phone, so nothing is archived until the PC
        // has saved it.
        assertTrue(File(base, "${today}_Nord").exists())
        blocker.delete()

        finishDay()
        // received gets one entry per accepted upload, named by its top folder. Checking it proves
        // that this second attempt went through.
        waitUntil("upload on the PC", 30000) { pc.received.contains("NetDate_$today") }

        val received = File(pc.root, "NetDate_$today/${today}_Nord/Projekt Nord/Ahornweg 3/IMG_1.jpg")
        assertTrue(received.path, received.isFile)
        // Archiving on the phone follows the upload, so it is waited for separately. The next line
        // shows the photo was moved somewhere under base, not deleted.
        waitUntil("day archived on the phone", 30000) { !File(base, "${today}_Nord").exists() }
        assertTrue(base.walkTopDown().any { it.name == "IMG_1.jpg" })
    }

    @Test
    fun archiveIsSentOnceUntilTheSentMarksAreCleared() {
        val pc = PcReceiverStandIn(tmp.newFolder("pc"), "4711").start().also { pc = it }
        val base = File(tmp.root, "Montage").apply { mkdirs() }
        Harness.completeSetup(FolderDocumentsProvider.install(Harness.app, base))
        // The archive layout is archive/project/site/`<yymmdd>_<site>-<street>`. That last folder
        // is the single "Blattordner" the messages count.
        File(base, FolderPrefs.getArchiveFolderName(Harness.app) + "/Projekt Nord/NS-12/250301_NS-12-Lindenplatz 1")
            .apply { mkdirs() }.resolve("IMG_a.jpg").writeBytes(byteArrayOf(1, 2, 3))
        val a = Harness.launchMain(pairingLink(pc.port, "4711")).get()
        fun send(): String {
            // The toast count is read before the click, so waitUntil cannot be satisfied by the
            // previous send's toast, which starts with the same "Archiv an PC" prefix.
            val n = org.robolectric.shadows.ShadowToast.shownToastCount()
            a.findViewById<View>(R.id.btnPcSyncArchive).performClick()
            waitUntil("archive result", 30000) {
                org.robolectric.shadows.ShadowToast.shownToastCount() > n && Harness.latestToast()!!.startsWith("Archiv an PC")
            }
            return Harness.latestToast()!!
        }
        var msg = send()
        assertTrue(msg, msg.contains("Archiv: 1 Blattordner gesendet"))
        assertTrue(pc.root.walkTopDown().any { it.name == "IMG_a.jpg" && it.path.contains("250301_NS-12-Lindenplatz 1") })

        // The second send finds the folder marked as sent and uploads nothing. received therefore
        // still holds one "NetDate_Archiv" entry.
        msg = send()
        assertTrue(msg, msg.contains("Archiv bereits auf dem PC (1 Blattordner)"))
        assertEquals(1, pc.received.count { it == "NetDate_Archiv" })

        // Clearing the marks answers at once, since the toast is checked without waiting. The next
        // send uploads again and the count rises to 2.
        a.findViewById<View>(R.id.btnPcSyncClearMarks).performClick()
        assertEquals(a.getString(R.string.pc_sync_marks_cleared), Harness.latestToast())
        msg = send()
        assertTrue(msg, msg.contains("Archiv: 1 Blattordner gesendet"))
        assertEquals(2, pc.received.count { it == "NetDate_Archiv" })
    }

    @Test
    fun withoutPairingFinishingTheDayOnlyArchivesOnThePhone() {
        // There is no receiver and no pairing link, and the base folder is empty. Finishing
        // therefore reports that there is no day to finish, and PcAblageSync stays unconfigured.
        val base = File(tmp.root, "Montage").apply { mkdirs() }
        Harness.completeSetup(FolderDocumentsProvider.install(Harness.app, base))
        val a = Harness.launchMain().get()
        a.findViewById<View>(R.id.btnHomeFinishDay).performClick()
        assertEquals(a.getString(R.string.finish_day_none), Harness.latestToast())
        assertFalse(PcAblageSync.isConfigured(a))
    }

    @Test
    fun pairingCodesInTheirThreeFormsAndWhatTheyLack() {
        // This payload has no port and gives the name under "name". Every form is expected to fill
        // the port with 18765 and take the alias from that field.
        val json = """{"host":"192.0.2.7","pin":"4711","name":"Werkstatt"}"""
        // The `d` form carries the JSON as URL-safe Base64 without padding or line breaks.
        val d = android.util.Base64.encodeToString(json.toByteArray(),
            android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP)
        val expected = PcSyncQr.Payload("192.0.2.7", 18765, "4711", "Werkstatt")
        assertEquals(expected, PcSyncQr.parse("netdate://pcsync?d=$d"))
        assertEquals(expected, PcSyncQr.parse(json))
        // The plain link form gives the port and alias explicitly, and the alias is
        // percent-decoded.
        assertEquals(expected.copy(port = 8080, alias = "Büro"),
            PcSyncQr.parse("netdate://pcsync?host=192.0.2.7&port=8080&pin=4711&alias=B%C3%BCro"))
        // A link without a PIN and JSON without a host both parse to null rather than to a partial
        // payload.
        assertEquals(null, PcSyncQr.parse("netdate://pcsync?host=192.0.2.7"))
        assertEquals(null, PcSyncQr.parse("""{"pin":"4711"}"""))
    }

    /**
     * Discovery runs the app's scan in a network namespace of its own ("phone"), joined by a veth pair to a second
     * one ("pc") where the receiver stand-in answers: both broadcasts stay inside the namespaces this test makes.
     */
    @Test
    fun nearbyPcIsFoundByBroadcastInsideTestNamespaces() {
        // The tag keeps namespace and interface names unique per run. It stays at most five
        // digits, so a name like "ndp12345" fits the Linux interface name limit.
        val tag = (System.nanoTime() % 100000).toString()
        val phone = "ndphone$tag"
        val pcNs = "ndpc$tag"
        // Both child JVMs reuse this test's classpath and java binary, so they can load the
        // receiver's and the probe's main classes.
        val cp = System.getProperty("java.class.path")
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The commands create two namespaces joined by a veth pair with addresses in one /24. They
        // bring up loopback and both veth ends, and give the phone namespace a default route
        // through its veth end.
        val setup = listOf(
            "ip netns add $phone", "ip netns add $pcNs",
            "ip link add ndp$tag type veth peer name ndc$tag",
            "ip link set ndp$tag netns $phone", "ip link set ndc$tag netns $pcNs",
            "ip -n $phone addr add 10.231.7.2/24 dev ndp$tag", "ip -n $pcNs addr add 10.231.7.1/24 dev ndc$tag",
            "ip -n $phone link set lo up", "ip -n $pcNs link set lo up",
            "ip -n $phone link set ndp$tag up", "ip -n $pcNs link set ndc$tag up",
            "ip -n $phone route add default dev ndp$tag",
        )
        var receiver: Process? = null
        try {
            // Each command must exit with 0, and the command itself is the assertion message.
            // Splitting on spaces works only because no argument here contains one.
            for (cmd in setup) assertEquals(cmd, 0, run(cmd.split(" ")).waitFor())
            // The receiver runs inside the pc namespace through PcReceiverStandInKt's main. It
            // gets its root folder, PIN, port and two address arguments.
            receiver = ProcessBuilder("ip", "netns", "exec", pcNs, java, "-cp", cp,
                "de.valrenia.stubs.pc.PcReceiverStandInKt", tmp.newFolder("pcns").path, "4711", "18765", "0.0.0.0",
                "10.231.7.1").redirectErrorStream(true).start()
            // Reading the first line blocks until the receiver prints it, so the scan does not
            // start before the receiver is up.
            receiver.inputStream.bufferedReader().readLine() // started
            val scan = run(listOf("ip", "netns", "exec", phone, java, "-cp", cp, DiscoveryProbe::class.java.name))
            // waitFor returns false on timeout, which fails the test. The output is read only
            // after the probe has exited.
            assertTrue(scan.waitFor(60, TimeUnit.SECONDS))
            val out = scan.inputStream.bufferedReader().readText()
            // DiscoveryProbe prints each peer as name|host|port on its own line, so the receiver
            // must appear with its own name, address and port.
            assertTrue(out, out.lines().contains("Büro-PC|10.231.7.1|18765"))
        } finally {
            // The finally block kills the receiver and deletes both namespaces whether or not the
            // assertions passed.
            receiver?.destroyForcibly()
            run(listOf("ip", "netns", "del", phone)).waitFor()
            run(listOf("ip", "netns", "del", pcNs)).waitFor()
        }
    }

    /**
     * stderr is merged into stdout, so a single stream carries all of a child's output.
     */
    private fun run(cmd: List<String>): Process = ProcessBuilder(cmd).redirectErrorStream(true).start()
}

/** Runs the app's PC discovery in a plain JVM (started inside the test's "phone" namespace) and prints the peers. */
object DiscoveryProbe {
    @JvmStatic
    fun main(args: Array<String>) {
        // This prints one name|host|port line for each peer that scan returns, which is the format
        // the namespace test matches.
        for (p in PcSyncDiscovery.scan(2500)) println("${p.name}|${p.host}|${p.port}")
    }
}
