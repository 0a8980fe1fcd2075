/*
 * The host's test runner: Robolectric with the device stand-ins that must be in place before the app's Application
 * is created (the software AndroidKeyStore). The start (AppStart) and every test run through it. Before each run the
 * device is online on Wi-Fi, as a phone in use is (OnlinePhone); a test that needs offline or mobile data sets that.
 */
package de.valrenia.stubs.start

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import de.valrenia.stubs.device.FakeAndroidKeyStore
import org.robolectric.DefaultTestLifecycle
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycle
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.lang.reflect.Method

class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        FakeAndroidKeyStore.install()
    }

    override fun getTestLifecycleClass(): Class<out TestLifecycle> = OnlinePhone::class.java
}

/** The device's network: Robolectric's default one has no capabilities; this one reaches the internet on Wi-Fi. */
class OnlinePhone : DefaultTestLifecycle() {
    override fun beforeTest(method: Method) {
        super.beforeTest(method)
        val cm = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
}
