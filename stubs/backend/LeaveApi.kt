// Stand-in for the app's backend: the leave and business-trip endpoints (requests, lists, approval, mails).
package backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

// Type "7" is a business trip; every other type is a kind of leave.
private const val BUSINESS = "7"
private val SESSIONS = mapOf("1" to "Morning", "2" to "Afternoon", "3" to "All day")

private fun requests() = Backend.table("absents").map { it.asJsonObject }

/** A request as the lists show it: with the requester's name. */
private fun listed(request: JsonObject) = request.deepCopy().apply {
    addProperty("fullname", Backend.user("user_id", request["user"].asString)?.get("fullname")?.asString)
}

/** Who is told of a user's requests: the direct manager. */
private fun emails(user: JsonObject): List<String> =
        listOfNotNull(Backend.user("user_id", user["direct_manager"].asString)?.get("email")?.asString)

private fun day(text: String?): Date? = try {
    SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }.parse(text ?: "")
} catch (e: Exception) {
    null
}

/** The rows the form sends (date_from, date_to, session), one entry per day; null when a row is incomplete. */
private fun days(rows: JsonArray): JsonArray? {
    val days = JsonArray()
    for (row in rows.map { it.asJsonObject }) {
        val from = day(row["date_from"]?.asString) ?: return null
        val to = day(row["date_to"]?.asString) ?: return null
        val session = SESSIONS[row["session"]?.asString] ?: return null
        if (from.after(to)) return null
        val calendar = Calendar.getInstance().apply { time = from }
        while (!calendar.time.after(to)) {
            days.add(JsonObject().apply {
                addProperty("date", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.time))
                addProperty("session", session)
            })
            calendar.add(Calendar.DATE, 1)
        }
    }
    return if (days.size() == 0) null else days
}

private fun decide(status: String, message: String): (Request) -> Any? = { req ->
    val request = requests().find { it["token"].asString == req["token"] && it["user"].asString == req["user_id"] }
    when {
        request == null -> fail("Không tìm thấy đơn")
        request["status"].asString != "0" -> fail("Đơn đã được xử lý")
        else -> {
            val user = Backend.user("user_id", request["user"].asString)!!
            request.addProperty("status", status)
            request.addProperty("user_approved", user["direct_manager"].asString)
            ok(message = message)
        }
    }
}

fun leaveApi() {
    Backend.route("list_on_leave") { req ->
        val user = Backend.user("user_id", req["user_id"].orEmpty()) ?: return@route fail("Không tìm thấy người dùng")
        val emails = emails(user)
        ok(requests().filter { it["user"].asString == req["user_id"] && it["type"].asString != BUSINESS }.map(::listed)).apply {
            put("emails", mapOf("email" to emails, "check" to if (emails.isEmpty()) "0" else "1"))
            val balance = Backend.table("leave_balances").map { it.asJsonObject }.find { it["user_id"].asString == req["user_id"] }
            put("ngayphep", balance?.let { mapOf("phep_nam" to it["phep_nam_new"], "phep_bu" to it["phep_bu_new"]) })
        }
    }

    Backend.route("list_on_field") { req ->
        ok(requests().filter { it["user"].asString == req["user_id"] && it["type"].asString == BUSINESS }.map(::listed))
    }

    Backend.route("addabsent") { req ->
        val user = Backend.user("user_id", req["user_id"].orEmpty()) ?: return@route fail("Không tìm thấy người dùng")
        val days = days(Gson().fromJson(req["data"] ?: "[]", JsonArray::class.java))
                ?: return@route fail("Vui lòng chọn ngày và thời gian hợp lệ")
        val id = ((requests().maxOfOrNull { it["absent_id"].asInt } ?: 0) + 1).toString()
        Backend.table("absents").add(JsonObject().apply {
            addProperty("absent_id", id)
            addProperty("token", UUID.randomUUID().toString())
            addProperty("type", req["type"])
            addProperty("user", user["user_id"].asString)
            addProperty("date_added", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
            addProperty("status", "0")
            addProperty("note", req["note"].orEmpty())
            addProperty("user_approved", "")
            add("data", days)
        })
        linkedMapOf("status" to 1, "message" to "Đã gửi đơn", "absent_id" to id)
    }

    Backend.route("sendmailabsent", keyed = false) { req ->
        val request = requests().find { it["absent_id"].asString == req["absent_id"] } ?: return@route fail("Không tìm thấy đơn")
        val user = Backend.user("user_id", request["user"].asString)!!
        val kind = if (request["type"].asString == BUSINESS) "công tác" else "nghỉ phép"
        val dates = request["data"].asJsonArray.joinToString("\n") { it.asJsonObject["date"].asString + " " + it.asJsonObject["session"].asString }
        for (email in emails(user)) {
            Backend.mail(email, "Đơn $kind của ${user["fullname"].asString}", "Lý do: ${request["note"].asString}\n$dates")
        }
        ok(message = "Đã gửi email")
    }

    Backend.route("getlistapprove") { req ->
        ok(requests().filter { Backend.user("user_id", it["user"].asString)?.get("direct_manager")?.asString == req["user_id"] }.map(::listed))
    }

    Backend.route("absent/approve", handler = decide("1", "Đã duyệt đơn"))
    Backend.route("absent/reject", handler = decide("2", "Đã từ chối đơn"))
}
