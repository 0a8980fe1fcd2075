/*
 * STAND-IN for the device's fingerprint/face sensor and screen lock behind the system biometric prompt. Robolectric
 * shows no prompt: its ShadowBiometricManager answers canAuthenticate() and its ShadowBiometricPrompt holds the
 * session that androidx.biometric's BiometricPrompt opens on the framework prompt. enroll() makes the device report an
 * enrolled sensor and screen lock (BIOMETRIC_WEAK | DEVICE_CREDENTIAL), so MainActivity's biometric lock asks; then
 * succeed() / cancel() / error() answer the pending prompt as the user would, and the app's AuthenticationCallback
 * receives it on the main thread.
 */
package de.valrenia.stubs.device

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

object BiometricStandIn {

    /** The device has an enrolled biometric and a screen lock (or, with [enrolled] = false, none). */
    fun enroll(ctx: Context, enrolled: Boolean = true) {
        val mgr = ctx.getSystemService(BiometricManager::class.java)
        val shadow = Shadow.extract<ShadowBiometricManager>(mgr)
        shadow.setCanAuthenticate(enrolled)
        shadow.setAuthenticatorType(
            if (enrolled) BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL else 0,
        )
    }

    /** True while a prompt waits for the user. */
    fun isShowing(): Boolean {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowBiometricPrompt.getCurrentPrompt() != null
    }

    /** The shown prompt's title (what the user reads), null if none is shown. */
    fun title(): CharSequence? {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowBiometricPrompt.getCurrentPrompt()?.title
    }

    /** The user authenticates successfully. */
    fun succeed() = answer { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }

    /** The user cancels the prompt (ERROR_USER_CANCELED). */
    fun cancel() = error(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Abgebrochen")

    /** The prompt ends with [code] (a BiometricPrompt.BIOMETRIC_ERROR_* code, e.g. BIOMETRIC_ERROR_LOCKOUT). */
    fun error(code: Int, message: String = "Fehler $code") =
        answer { ShadowBiometricPrompt.authenticateCurrentSessionWithError(code, message) }

    /** One wrong finger: the prompt stays (onAuthenticationFailed). */
    fun failOnce() = answer { ShadowBiometricPrompt.failCurrentSessionOnce() }

    private fun answer(block: () -> Unit) {
        shadowOf(Looper.getMainLooper()).idle()
        check(ShadowBiometricPrompt.getCurrentPrompt() != null) { "no biometric prompt is shown" }
        block()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
