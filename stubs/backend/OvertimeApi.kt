// Stand-in for the app's backend: the overtime endpoints (start and end OT, history, approval, mails).
package backend

import com.google.gson.JsonObject
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
private val day = DateTimeFormatter.ofPattern("dd/MM/yyyy")
private val clock = DateTimeFormatter.ofPattern("HH:mm")

private fun overtimes() = Backend.table("overtime").map { it.asJsonObject }

private fun openOvertime(userId: String) = overtimes().find { it["user_id"].asString == userId && it["time_checkout"].asString == "" }

/** A started OT of [user], to be approved by [approver]: open (every checkout field empty) until [endOvertime]. */
fun startOvertime(user: JsonObject, approver: JsonObject, note: String, project: String, start: LocalDateTime): JsonObject {
    val date = start.format(day)
    val ot = JsonObject().apply {
        addProperty("ot_id", ((overtimes().map { it["ot_id"].asInt }.maxOrNull() ?: 0) + 1).toString())
        addProperty("user_id", user["user_id"].asString)
        addProperty("user_fullname", user["fullname"].asString)
        addProperty("user_approve", approver["user_id"].asString)
        addProperty("user_approve_fullname", approver["fullname"].asString)
        addProperty("round", (overtimes().count { it["user_id"] == user["user_id"] && it["checkin_date"].asString == date } + 1).toString())
        addProperty("status", "0")
        addProperty("project", project)
        addProperty("note", note)
        addProperty("time_checkin", start.format(stamp))
        addProperty("checkin_date", date)
        addProperty("checkin_time", start.format(clock))
        addProperty("time_checkout", "")
        addProperty("checkout_date", "")
        addProperty("checkout_time", "")
        addProperty("minutes", 0)
        addProperty("thoigian", "")
        addProperty("tien", "0")
        addProperty("phep", "0")
    }
    Backend.table("overtime").add(ot)
    return ot
}

/** Closes [ot] at [end]: its length, and its pay at the seed's hourly `overtime_rate`. */
fun endOvertime(ot: JsonObject, end: LocalDateTime) {
    val minutes = Duration.between(LocalDateTime.parse(ot["time_checkin"].asString, stamp), end).toMinutes()
    ot.addProperty("time_checkout", end.format(stamp))
    ot.addProperty("checkout_date", end.format(day))
    ot.addProperty("checkout_time", end.format(clock))
    ot.addProperty("minutes", minutes)
    ot.addProperty("thoigian", "%dh%02d".format(minutes / 60, minutes % 60))
    ot.addProperty("tien", (minutes * Backend.db["overtime_rate"].asLong / 60).toString())
}

fun overtimeApi() {
    Backend.route("usercheckinOT") { req ->
        val user = Backend.user("user_id", req["user_id"].orEmpty())
        val approver = Backend.user("email", req["email"].orEmpty())
        when {
            user == null -> fail("Không tìm thấy nhân viên")
            approver == null -> fail("Email người duyệt không tồn tại")
            openOvertime(user["user_id"].asString) != null -> fail("Bạn đang tăng ca, hãy kết thúc trước")
            else -> ok(startOvertime(user, approver, req["note"].orEmpty(), req["project"].orEmpty(), LocalDateTime.now())["checkin_time"].asString,
                    "Bắt đầu tăng ca")
        }
    }

    Backend.route("usercheckoutOT") { req ->
        val ot = openOvertime(req["user_id"].orEmpty())
        if (ot == null) fail("Bạn chưa bắt đầu tăng ca")
        else {
            endOvertime(ot, LocalDateTime.now())
            ok(ot["checkout_time"].asString, "Kết thúc tăng ca: ${ot["thoigian"].asString}")
        }
    }

    // The user's OTs, newest first, one group per month with its totals.
    Backend.route("list_overtime") { req ->
        overtimes().filter { it["user_id"].asString == req["user_id"] }
                .sortedByDescending { it["time_checkin"].asString }
                .groupBy { it["checkin_date"].asString.substring(3) }
                .map { (month, info) ->
                    mapOf("total" to mapOf("month" to month, "minutes" to info.sumOf { it["minutes"].asLong },
                            "tien" to info.sumOf { it["tien"].asLong }.toString(), "phep" to info.sumOf { it["phep"].asLong }.toString()),
                            "info" to info)
                }
                .let { ok(it) }
    }

    Backend.route("list_approve") { req ->
        ok(overtimes().filter { it["user_approve"].asString == req["user_id"] }.sortedByDescending { it["time_checkin"].asString })
    }

    for ((name, status) in listOf("approve_ot" to "1", "reject_ot" to "2")) {
        Backend.route(name) { req ->
            val ot = overtimes().find { it["ot_id"].asString == req["ot_id"] }
            if (ot == null) fail("Không tìm thấy yêu cầu tăng ca")
            else {
                ot.addProperty("status", status)
                ok(message = if (status == "1") "Đã duyệt" else "Đã từ chối")
            }
        }
    }

    // A mail about an OT is recorded first; sendEmailTempRequest then sends the recorded one.
    Backend.route("sendEmailRequest") { req ->
        val ot = overtimes().find { it["ot_id"].asString == req["ot_id"] }
        if (ot == null) fail("Không tìm thấy yêu cầu tăng ca")
        else {
            val id = (Backend.table("ot_emails").size() + 1).toString()
            Backend.table("ot_emails").add(JsonObject().apply {
                addProperty("ot_email_id", id)
                addProperty("ot_id", ot["ot_id"].asString)
                addProperty("type", req["type"].orEmpty())
                addProperty("message", req["message"].orEmpty())
                addProperty("sent", false)
            })
            linkedMapOf("status" to 1, "message" to "Đã ghi nhận email", "ot_email_id" to id)
        }
    }

    Backend.route("sendEmailTempRequest", keyed = false) { req ->
        val request = Backend.table("ot_emails").map { it.asJsonObject }.find { it["ot_email_id"].asString == req["ot_email_id"] }
        when {
            request == null -> fail("Không tìm thấy email")
            request["sent"].asBoolean -> fail("Email đã được gửi")
            else -> {
                val ot = overtimes().first { it["ot_id"] == request["ot_id"] }
                Backend.mail(Backend.user("user_id", ot["user_id"].asString)!!["email"].asString,
                        "Tăng ca ${ot["checkin_date"].asString}: ${ot["project"].asString} (${request["type"].asString})", request["message"].asString)
                request.addProperty("sent", true)
                ok(message = "Đã gửi email")
            }
        }
    }
}
