/*
 * Carries the outcome of a login attempt; every field except success has a null, false or empty
 * default, so callers set only what applies.
 */
package de.valrenia.montageablage

data class ApiLoginResult(
    val success: Boolean,
    val token: String? = null,
    val requires2fa: Boolean = false,
    val pendingToken: String? = null,
    val username: String? = null,
    val fullName: String? = null,
    val isAdmin: Boolean = false,
    val isBuero: Boolean = false,
    val role: String? = null,
    val wochenplanungOnly: Boolean = false,
    val wpEmployeeId: Int? = null,
    val appNetDateProjekt: Boolean = false,
    val error: String? = null
)
