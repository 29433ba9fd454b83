// Stand-in for the app's backend: the home page's endpoints (work days, check-in and check-out, avatar upload).
// Time keeping follows the "office" settings: a check-in after `start` is late, a check-out after `end` is overtime;
// `location` is what get_time_server says of the device's place (0: not at the office, a note is asked for).
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.time.LocalDateTime
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The user field that holds each image type's file name. */
private val imageFields = mapOf("avatar" to "image", "front_identity_card" to "front_identity_card",
        "back_identity_card" to "back_identity_card", "portrait" to "portrait", "signature" to "signature")

private fun format(pattern: String, date: Date = Date()) = SimpleDateFormat(pattern, Locale.US).format(date)

private fun parse(pattern: String, text: String): Date? = try {
    SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(text)
} catch (e: ParseException) {
    null
}

private fun office(name: String) = Backend.db.getAsJsonObject("office")[name]

/** The office hour [name] ("start" or "end") on the day of [dateTime]. */
private fun officeTime(dateTime: String, name: String) =
        parse("yyyy-MM-dd HH:mm", dateTime.take(10) + " " + office(name).asString)!!

private fun stamp(text: String) = parse("yyyy-MM-dd HH:mm:ss", text)!!

private fun days(userId: String) = Backend.table("timekeeping").map { it.asJsonObject }.filter { it["user_id"].asString == userId }

private fun today(userId: String) = days(userId).find { it["date"].asString == format("yyyy-MM-dd") }

private fun overtime(day: JsonObject) = day["checkout"].asString.isNotEmpty() && !day.has("ot") &&
        stamp(day["checkout"].asString).after(officeTime(day["checkin"].asString, "end"))

fun homeApi() {
    Backend.route("get_time_server") {
        ok(message = "").apply {
            put("location", office("location").asInt)
            put("date_time", format("yyyy-MM-dd HH:mm:ss"))
        }
    }

    Backend.route("userworkday") { req ->
        val user = Backend.user("user_id", req["user_id"].orEmpty()) ?: return@route fail("Không tìm thấy tài khoản")
        val month = days(user["user_id"].asString).filter { it["date"].asString.startsWith(format("yyyy-MM")) }
        val done = month.filter { it["checkout"].asString.isNotEmpty() }
        val leave = Backend.table("leave_balances").map { it.asJsonObject }.find { it["user_id"] == user["user_id"] }
        val day = today(user["user_id"].asString)
        ok(JsonObject().apply {
            addProperty("ngaycong", month.size)
            addProperty("checkintre", month.count { stamp(it["checkin"].asString).after(officeTime(it["checkin"].asString, "start")) })
            addProperty("kocheckout", month.count { it["checkout"].asString.isEmpty() && it !== day })
            addProperty("duoi8h", done.count { stamp(it["checkout"].asString).time - stamp(it["checkin"].asString).time < 8 * 3600000 })
            for (key in listOf("phep_nam_new", "phep_bu_new", "phep_nam_old", "phep_bu_old")) add(key, leave?.get(key) ?: JsonPrimitive(0))
            addProperty("time_checkin", day?.get("checkin")?.asString?.substring(11) ?: "")
            addProperty("time_checkout", day?.get("checkout")?.asString?.drop(11) ?: "")
            addProperty("avatar", user["image"].asString)
            for (key in listOf("front_identity_card", "back_identity_card", "signature", "portrait")) add(key, user[key])
        })
    }

    Backend.route("usercheckin") { req ->
        val user = Backend.user("user_id", req["user_id"].orEmpty()) ?: return@route fail("Không tìm thấy tài khoản")
        today(user["user_id"].asString)?.let { return@route fail("Hôm nay bạn đã check-in lúc ${it["checkin"].asString.substring(11)}") }
        val now = format("yyyy-MM-dd HH:mm:ss")
        Backend.table("timekeeping").add(JsonObject().apply {
            addProperty("id", Backend.table("timekeeping").size() + 1)
            addProperty("user_id", user["user_id"].asString)
            addProperty("date", now.take(10))
            addProperty("checkin", now)
            addProperty("checkout", "")
            addProperty("note", req["note"].orEmpty())
            addProperty("version", req["version"].orEmpty())
            addProperty("imei", req["imei"].orEmpty())
        })
        ok(Backend.userJson(user), "Check-in thành công lúc ${now.substring(11)}")
    }

    Backend.route("usercheckout") { req ->
        val user = Backend.user("user_id", req["user_id"].orEmpty()) ?: return@route fail("Không tìm thấy tài khoản")
        val day = today(user["user_id"].asString) ?: return@route fail("Bạn chưa check-in hôm nay")
        // The app sends an empty time for "now", or the corrected time as d/M/yyyy H:m:s.
        val time = if (req["time"].isNullOrEmpty()) Date() else parse("d/M/yyyy H:m:s", req["time"]!!)
                ?: return@route fail("Thời gian không hợp lệ")
        if (time.before(stamp(day["checkin"].asString))) return@route fail("Giờ check-out phải sau giờ check-in")
        day.addProperty("checkout", format("yyyy-MM-dd HH:mm:ss", time))
        day.addProperty("checkout_note", req["note"].orEmpty())
        ok(Backend.userJson(user), "Check-out thành công lúc ${format("HH:mm dd/MM/yyyy", time)}").apply {
            if (overtime(day)) {
                put("is_ot", 1)
                put("user_timekeeping_id", day["id"].asInt)
                put("notice_ot", "Bạn check-out sau giờ làm việc (${office("end").asString}). Ghi nhận tăng ca?")
            } else put("is_ot", 0)
        }
    }

    Backend.route("insertOT") { req ->
        val data = Gson().fromJson(req["data"].orEmpty(), JsonObject::class.java)
        val day = Backend.table("timekeeping").map { it.asJsonObject }
                .find { it["id"].asString == data["user_timekeeping_id"]?.asString } ?: return@route fail("Không tìm thấy ngày công")
        if (!overtime(day)) return@route fail("Ngày công này không có giờ tăng ca để ghi nhận")
        val approver = Backend.user("email", data["email"]?.asString.orEmpty()) ?: return@route fail("Không tìm thấy người duyệt")
        // The overtime from the office's end to the check-out, kept with the ones started from the overtime screen.
        val ot = startOvertime(Backend.user("user_id", day["user_id"].asString)!!, approver, data["note"]?.asString.orEmpty(),
                data["project"]?.asString.orEmpty(), LocalDateTime.parse(day["checkin"].asString.take(10) + "T" + office("end").asString))
        endOvertime(ot, LocalDateTime.parse(day["checkout"].asString.replace(' ', 'T')))
        day.addProperty("ot", ot["ot_id"].asString)
        ok(message = "Đã ghi nhận tăng ca")
    }

    Backend.route("upload_image") { req ->
        val user = Backend.user("user_id", req["user_id"].orEmpty()) ?: return@route fail("Không tìm thấy tài khoản")
        val field = imageFields[req["image_type"]] ?: return@route fail("Loại ảnh không hợp lệ")
        val image = req.files["image"] ?: return@route fail("Chưa có ảnh")
        val name = "${req["image_type"]}_${System.currentTimeMillis()}.${image.filename.substringAfterLast('.', "jpg")}"
        Backend.keep(user, name, image.bytes)
        user.addProperty(field, name)
        ok(Backend.userJson(user), "Cập nhật ảnh thành công")
    }
}
