/*
 * Holds one inbox message with its type, sender, optional JSON payload, and read and answered
 * flags.
 */
package de.valrenia.montageablage

import org.json.JSONObject

data class ApiInboxMessage(
    val id: Int,
    val msgType: String,
    val title: String,
    val body: String?,
    val senderName: String?,
    val payload: JSONObject?,
    val isRead: Boolean,
    val isAnswered: Boolean,
    val createdAt: String
)
