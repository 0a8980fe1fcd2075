/*
 * Immutable record of account fields; every field except username and fullName has a default, so
 * partial data still builds.
 */
package de.valrenia.montageablage

data class ApiUserProfile(
    val username: String,
    val fullName: String,
    val isAdmin: Boolean = false,
    val isBuero: Boolean = false,
    val role: String = "",
    val wochenplanungOnly: Boolean = false,
    val wpEmployeeId: Int? = null,
    val appNetDateProjekt: Boolean = false,
    val inventoryRole: String = "none",
    val inventoryCanManage: Boolean = false,
)
