/*
 * The host's test runner: Robolectric with the device stand-ins that must be in place before the app's Application
 * is created (the software AndroidKeyStore). The start (AppStart) and every test run through it.
 */
package de.valrenia.stubs.start

import de.valrenia.stubs.device.FakeAndroidKeyStore
import org.robolectric.RobolectricTestRunner

class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        FakeAndroidKeyStore.install()
    }
}
