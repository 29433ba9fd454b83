// Stand-in for the app's backend: the meeting-room booking endpoints.
// A booking is kept once with all its days in "start_group" and listed once per day, that day in "start".
package backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun bookingApi() {
    Backend.route("list_booking") {
        ok(bookings().flatMap { booking ->
            booking["start_group"].asJsonArray.map { day ->
                booking.deepCopy().apply {
                    add("start", day)
                    addProperty("fullname", Backend.user("user_id", booking["user_id"].asString)?.get("fullname")?.asString)
                }
            }
        })
    }

    Backend.route("addbooking") { req ->
        val entry = entry(req)
        val taken = taken(entry, null)
        if (taken != null) fail(taken)
        else {
            val code = "BK" + ((bookings().map { it["code"].asString.removePrefix("BK").toInt() }.maxOrNull() ?: 0) + 1)
            Backend.table("bookings").add(booking(code, req["user_id"].orEmpty(), entry))
            ok(message = "Đặt phòng thành công").apply { put("code", code) }
        }
    }

    Backend.route("editbooking") { req ->
        val old = bookings().find { it["code"].asString == req["code"] }
        val entry = entry(req)
        when {
            old == null -> fail("Không tìm thấy lịch đặt phòng")
            old["user_id"].asString != req["user_id"] -> fail("Bạn chỉ được sửa lịch đặt phòng của mình")
            else -> taken(entry, old)?.let { fail(it) } ?: run {
                val table = Backend.table("bookings")
                table.set(table.indexOf(old), booking(old["code"].asString, old["user_id"].asString, entry))
                ok(message = "Cập nhật lịch đặt phòng thành công")
            }
        }
    }

    Backend.route("deletebooking") { req ->
        val booking = bookings().find { it["code"].asString == req["code"] }
        when {
            booking == null -> fail("Không tìm thấy lịch đặt phòng")
            booking["user_id"].asString != req["user_id"] -> fail("Bạn chỉ được huỷ lịch đặt phòng của mình")
            else -> {
                Backend.table("bookings").remove(booking)
                ok(message = "Đã huỷ lịch đặt phòng")
            }
        }
    }

    Backend.route("sendmail") { req ->
        val booking = bookings().find { it["code"].asString == req["code"] }
        if (booking == null) fail("Không tìm thấy lịch đặt phòng")
        else {
            val booker = Backend.user("user_id", booking["user_id"].asString)?.get("fullname")?.asString
            val room = if (booking["type"].asString == "1") "Phòng họp lớn" else "Phòng họp nhỏ"
            val days = booking["start_group"].asJsonArray.joinToString(", ") { it.asString }
            for (email in booking["user_attended"].asJsonArray) {
                Backend.mail(email.asString, "Mời họp: " + booking["title"].asString,
                        "$booker mời bạn họp tại $room ngày $days, từ ${booking["starttime"].asString} đến ${booking["endtime"].asString}.")
            }
            ok(message = "Đã gửi email mời họp")
        }
    }
}

private fun bookings(): List<JsonObject> = Backend.table("bookings").map { it.asJsonObject }

/** The one booking the app sends: a JSON array holding one AddBooking. */
private fun entry(req: Request): JsonObject = Gson().fromJson(req["data"], JsonArray::class.java)[0].asJsonObject

private fun booking(code: String, userId: String, entry: JsonObject) = JsonObject().apply {
    addProperty("code", code)
    addProperty("user_id", userId)
    for (key in listOf("title", "starttime", "endtime", "type", "note", "user_attended", "attendee_count")) add(key, entry[key])
    add("start_group", entry["start"])
}

/** Why the room of [entry] cannot be had: another booking (not [except]) holds it on one of its days at an overlapping time. */
private fun taken(entry: JsonObject, except: JsonObject?): String? {
    val days = entry["start"].asJsonArray
    for (other in bookings()) {
        if (other === except || other["type"].asString != entry["type"].asString) continue
        val day = other["start_group"].asJsonArray.firstOrNull { it in days } ?: continue
        if (entry["starttime"].asString < other["endtime"].asString && other["starttime"].asString < entry["endtime"].asString)
            return "Phòng đã có người đặt ngày ${day.asString} từ ${other["starttime"].asString} đến ${other["endtime"].asString}"
    }
    return null
}
