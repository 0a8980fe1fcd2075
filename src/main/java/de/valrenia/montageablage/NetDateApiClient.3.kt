package de.valrenia.montageablage

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class NetDateApiClient {

    fun fetchMyAbsences(
        base: String,
        token: String,
        fromIso: String,
        toIso: String,
        userAgent: String? = null,
    ): ApiAbsencesResult {
        // Both bounds are URL-encoded as UTF-8 so that any reserved characters cannot break the
        // query string.
        val path = "/absences/mine?from=${URLEncoder.encode(fromIso, "UTF-8")}&to=${URLEncoder.encode(toIso, "UTF-8")}"
        try {
            val (code, json) = request(base, path, "GET", token, userAgent = userAgent)
            if (code != 200) {
                val detail = json.optString("detail")
                return ApiAbsencesResult(
                    false,
                    error = detail.ifBlank { "Abwesenheiten nicht geladen ($code)" },
                )
            }
            // A missing "absences" array still counts as success, with an empty list.
            val arr = json.optJSONArray("absences") ?: JSONArray()
            val list = ArrayList<JSONObject>()
            appendJsonObjects(arr, list)
            return ApiAbsencesResult(true, list)
        } catch (e: Exception) {
            return ApiAbsencesResult(false, error = e.message ?: "Abwesenheiten nicht geladen")
        }
    }

    fun fetchHolidays(
        base: String,
        token: String,
        fromIso: String,
        toIso: String,
        userAgent: String? = null,
    ): ApiHolidaysResult {
        val path = "/holidays?from=${URLEncoder.encode(fromIso, "UTF-8")}&to=${URLEncoder.encode(toIso, "UTF-8")}"
        try {
            val (code, json) = request(base, path, "GET", token, userAgent = userAgent)
            if (code != 200) {
                val detail = json.optString("detail")
                return ApiHolidaysResult(
                    false,
                    error = detail.ifBlank { "Feiertage nicht geladen ($code)" },
                )
            }
            val arr = json.optJSONArray("holidays") ?: JSONArray()
            val list = ArrayList<JSONObject>()
            appendJsonObjects(arr, list)
            return ApiHolidaysResult(
                true,
                list,
                json.optBoolean("enabled", list.isNotEmpty()),
            )
        } catch (e: Exception) {
            return ApiHolidaysResult(false, error = e.message ?: "Feiertage nicht geladen")
        }
    }

    fun fetchTeamsLive(
        base: String,
        token: String,
        userAgent: String? = null,
    ): ApiTeamsLiveResult {
        try {
            val (code, json) = request(base, "/teams-live", "GET", token, userAgent = userAgent)
            if (code != 200) {
                val detail = json.optString("detail")
                return ApiTeamsLiveResult(
                    false,
                    error = detail.ifBlank { "Live-Termine nicht geladen ($code)" },
                )
            }
            val arr = json.optJSONArray("teams") ?: JSONArray()
            val list = ArrayList<JSONObject>()
            appendJsonObjects(arr, list)
            return ApiTeamsLiveResult(
                true,
                list,
                json.optString("now_time", ""),
                json.optString("today", ""),
            )
        } catch (e: Exception) {
            return ApiTeamsLiveResult(
                false,
                error = e.message ?: "Live-Termine nicht geladen",
            )
        }
    }

    fun fetchCompanyEvents(
        base: String,
        token: String,
        fromIso: String,
        toIso: String,
        userAgent: String? = null,
    ): ApiCompanyEventsResult {
        val path = "/company-events?from=${URLEncoder.encode(fromIso, "UTF-8")}&to=${URLEncoder.encode(toIso, "UTF-8")}"
        try {
            val (code, json) = request(base, path, "GET", token, userAgent = userAgent)
            if (code != 200) {
                val detail = json.optString("detail")
                return ApiCompanyEventsResult(
                    false,
                    error = detail.ifBlank { "Firmenereignisse nicht geladen ($code)" },
                )
            }
            val arr = json.optJSONArray("events") ?: JSONArray()
            val list = ArrayList<JSONObject>()
            appendJsonObjects(arr, list)
            return ApiCompanyEventsResult(true, list)
        } catch (e: Exception) {
            return ApiCompanyEventsResult(false, error = e.message ?: "Firmenereignisse nicht geladen")
        }
    }

    private fun fetchMyAppointmentsRaw(
        base: String,
        token: String,
        limit: Int,
        myTeamsOnly: Boolean,
        onDate: String?,
        userAgent: String? = null,
        dateFrom: String? = null,
        dateTo: String? = null,
    ): ApiAppointmentsListResult {
        val path = buildString {
            // The limit is clamped to 1..500 before sending, so 0 becomes 1 and 1000 becomes 500.
            append("/my-appointments?limit=").append(limit.coerceIn(1, 500))
            if (myTeamsOnly) append("&my_teams_only=1")
            // Blank or null filters are left out of the query entirely rather than sent as empty
            // parameters.
            if (!onDate.isNullOrBlank()) {
                append("&date=").append(URLEncoder.encode(onDate, "UTF-8"))
            }
            if (!dateFrom.isNullOrBlank()) {
                append("&date_from=").append(URLEncoder.encode(dateFrom, "UTF-8"))
            }
            if (!dateTo.isNullOrBlank()) {
                append("&date_to=").append(URLEncoder.encode(dateTo, "UTF-8"))
            }
        }
        return try {
            val conn = (URL(apiUrl(base, path)).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 20_000
                readTimeout = 60_000
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
                if (!userAgent.isNullOrBlank()) setRequestProperty("User-Agent", userAgent)
            }
            // The status code is read before the body, and the renewed token is captured after
            // that status read and before the body is read.
            val code = conn.responseCode
            captureRenewedToken(conn)
            val text = readBody(conn)
            conn.disconnect()
            // An error body may not be JSON. When parsing fails, the raw text becomes the error
            // detail. An empty body falls back to the generic message with the status code.
            if (code != 200) {
                val detail = try {
                    JSONObject(text).optString("detail")
                } catch (_: Exception) {
                    if (text.isNullOrBlank()) "" else text
                }
                return ApiAppointmentsListResult(
                    false,
                    error = detail.ifBlank { "Termine nicht geladen ($code)" },
                )
            }
            // A successful response is parsed as a top-level JSON array, not an object. A body
            // that is not an array throws and is reported as a failure.
            val arr = JSONArray(text)
            val list = ArrayList<JSONObject>()
            appendJsonObjects(arr, list)
            ApiAppointmentsListResult(true, list)
        } catch (e: Exception) {
            ApiAppointmentsListResult(false, error = e.message ?: "Termine nicht geladen")
        }
    }

    fun fetchAppointmentsInRange(
        base: String,
        token: String,
        dateFromIso: String,
        dateToIso: String,
        myTeamsOnly: Boolean,
        userAgent: String? = null,
        limit: Int = 500,
    ): ApiAppointmentsListResult =
        fetchMyAppointmentsRaw(base, token, limit, myTeamsOnly, null, userAgent, dateFromIso, dateToIso)

    /**
     * Entries that are not JSON objects are skipped silently. An empty array adds nothing.
     */
    private fun appendJsonObjects(arr: JSONArray, out: MutableList<JSONObject>) {
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.let { out.add(it) }
        }
    }

    /**
     * This is best effort. Any failure, including a network error, is swallowed and the caller
     * gets no signal.
     */
    fun reportAppSync(base: String, token: String, userAgent: String, dayGroupsApplied: Int = 0, appointmentsCached: Int = 0) {
        try {
            request(base, "/app/sync-report", "POST", token, JSONObject()
                .put("day_groups_applied", dayGroupsApplied)
                .put("appointments_cached", appointmentsCached)
                .put("app_version", "2.1.11"), userAgent)
        } catch (_: Exception) {}
    }

    /**
     * Errors are swallowed, so a failed server logout never blocks local sign-out by the caller.
     */
    fun logout(base: String, token: String, userAgent: String) {
        try {
            request(base, "/auth/logout", "POST", token, JSONObject(), userAgent)
        } catch (_: Exception) {}
    }

    fun registerFcmToken(base: String, token: String, fcmToken: String, userAgent: String): Boolean =
        try {
            request(base, "/app/fcm-token", "POST", token, JSONObject().put("fcm_token", fcmToken), userAgent)
            true
        } catch (_: Exception) {
            false
        }

    private fun parseInboxMessage(o: JSONObject): ApiInboxMessage {
        // The payload may arrive as an object or as a JSON string.
        val payloadObj = when (val rawPayload = o.opt("payload")) {
            is JSONObject -> rawPayload
            is String -> try {
                if (rawPayload.isBlank()) null else JSONObject(rawPayload)
            } catch (_: Exception) {
                null
            }
            else -> null
        }
        return ApiInboxMessage(
            o.optInt("id"),
            o.optString("msg_type", "text"),
            o.optString("title", "Nachricht"),
            o.optString("body", "").trim().takeIf { it.isNotEmpty() },
            o.optString("sender_name", "").trim().takeIf { it.isNotEmpty() },
            payloadObj,
            o.optBoolean("is_read", !o.isNull("read_at") && o.optString("read_at").isNotBlank()),
            o.optBoolean("is_answered", !o.isNull("answered_at") && o.optString("answered_at").isNotBlank()),
            o.optString("created_at", ""),
        )
    }

    fun inboxListFromJson(json: JSONObject): ApiInboxListResult {
        val itemsArr = json.optJSONArray("items") ?: JSONArray()
        val items = ArrayList<ApiInboxMessage>()
        for (j in 0 until itemsArr.length()) {
            itemsArr.optJSONObject(j)?.let { items.add(parseInboxMessage(it)) }
        }
        // When the server sends no "unread_count", the unread items in this page are counted
        // locally.
        val unreadCount = json.optInt("unread_count", items.count { !it.isRead })
        return ApiInboxListResult(true, items, unreadCount, json = json)
    }

    fun fetchMessages(base: String, token: String, userAgent: String? = null): ApiInboxListResult = try {
        val (code, json) = request(base, "/messages", token = token, userAgent = userAgent)
        if (code != 200) {
            // The detail falls back in order: "detail", then "message", then the first 120
            // characters of "_raw", then a generic text with the status code.
            val detail = json.optString("detail").ifBlank {
                json.optString("message").ifBlank {
                    val raw = json.optString("_raw").take(120)
                    if (raw.isNotBlank()) raw else "Nachrichten nicht geladen ($code)"
                }
            }
            ApiInboxListResult(false, error = detail)
        } else {
            inboxListFromJson(json)
        }
    } catch (e: Exception) {
        ApiInboxListResult(false, error = e.message ?: "Nachrichten nicht geladen")
    }

    fun fetchUnreadMessageCount(base: String, token: String, userAgent: String? = null): Int? = try {
        val (code, json) = request(base, "/messages/unread-count", token = token, userAgent = userAgent)
        // Null means the count could not be fetched, which differs from 0 unread. A 200 response
        // without the field yields 0.
        if (code == 200) json.optInt("unread_count", 0) else null
    } catch (_: Exception) {
        null
    }

    fun markMessageRead(
        base: String,
        token: String,
        messageId: Int,
        userAgent: String? = null,
    ): ApiInboxActionResult = try {
        val (code, json) = request(
            base,
            "/messages/$messageId/read",
            "POST",
            token,
            JSONObject(),
            userAgent,
        )
        if (code != 200) {
            val detail = json.optString("detail")
            ApiInboxActionResult(false, error = detail.ifBlank { "Fehler ($code)" })
        } else {
            // A missing "unread_count" yields 0.
            ApiInboxActionResult(true, unreadCount = json.optInt("unread_count"))
        }
    } catch (e: Exception) {
        // The error may be null when the exception has no message.
        ApiInboxActionResult(false, error = e.message)
    }

}
