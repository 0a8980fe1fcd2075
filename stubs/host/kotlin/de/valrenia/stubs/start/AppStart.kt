/*
 * The start of the app on its host (Robolectric), run by the README's start command:
 *   mvn -B test -Dtest=AppStart
 * It starts the NetDate server stand-in on 127.0.0.1 (its address is printed: enter it in the app's login as the
 * server URL), boots the app from its manifest as a device would — the Application, then the launcher activity with
 * its setup gate, following the activity that gate starts — and writes what the screen shows to
 * target/start/screen.png (native graphics) and target/start/screen.txt (the visible texts).
 */
package de.valrenia.stubs.start

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import de.valrenia.stubs.netdate.NetDateStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val server = NetDateStandIn().start()
        println("START: NetDate server stand-in at ${server.baseUrl} (the server URL to enter at login)")
        val activity = launch()
        val texts = Screen.write(activity, File("target/start"))
        println("START: ${activity.javaClass.simpleName} shows:\n  " + texts.joinToString("\n  "))
        println("START: screen written to target/start/screen.png and target/start/screen.txt")
        server.stop()
    }

    companion object {
        /** Launches the app as the launcher does and returns the activity that ends up on screen. */
        fun launch(): Activity {
            val app = ApplicationProvider.getApplicationContext<Application>()
            var intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: error("no launcher activity in the manifest")
            var activity: Activity
            var hops = 0
            while (true) {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<out Activity>
                activity = Robolectric.buildActivity(cls, intent).setup().get()
                val next = shadowOf(activity).nextStartedActivity
                if (!activity.isFinishing || next?.component == null || ++hops > 3) break
                intent = next
            }
            // Lets the brand splash overlay fade out as it does on a device.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
            return activity
        }
    }
}
