// Stand-in for the app's backend: the device inventory endpoints (plans, scans, results, photos, device lookup and notes).
package backend

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date

private fun rows(table: String) = Backend.table(table).map { it.asJsonObject }

private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

fun inventoryApi() {
    // The plans the user is assigned to (seed field "user_ids", not sent).
    Backend.route("getlistplan") { req ->
        ok(rows("plans").filter { plan -> plan["user_ids"].asJsonArray.any { it.asString == req["user_id"] } }
                .map { it.deepCopy().apply { remove("user_ids") } })
    }

    // A plan's devices: the check row, the device it names, and the note written at that check. The app writes
    // a typed note into the note object it got, so an unchecked device comes with an empty one.
    Backend.route("getlistscan") { req ->
        ok(rows("plan_devices").filter { it["plan_id"].asString == req["plan_id"] }.map { scan ->
            val device = rows("inventory_devices").first { it["device_id"] == scan["device_id"] }
            scan.deepCopy().apply {
                for (field in listOf("device_name", "device_code", "fullname", "imei", "model", "serial")) add(field, device[field])
                add("description", device["device_description"])
                add("note", rows("device_notes").find { it["scan_id"] == scan["scan_id"] } ?: JsonObject().apply {
                    addProperty("device_note_id", "")
                    add("device_id", scan["device_id"])
                    add("scan_id", scan["scan_id"])
                    addProperty("note", "")
                    addProperty("date_added", "")
                })
            }
        })
    }

    Backend.route("check_device_complete") { req ->
        val scan = rows("plan_devices").find { it["plan_id"].asString == req["plan_id"] && it["device_id"].asString == req["device_id"] }
        if (scan == null) fail("Thiết bị không có trong kế hoạch")
        else {
            for (field in listOf("is_checked", "soluong", "device_status")) scan.addProperty(field, req[field])
            val note = rows("device_notes").find { it["scan_id"] == scan["scan_id"] }
            when {
                note != null -> note.addProperty("note", req["note"])
                !req["note"].isNullOrEmpty() -> Backend.table("device_notes").add(JsonObject().apply {
                    addProperty("device_note_id", ((rows("device_notes").maxOfOrNull { it["device_note_id"].asInt } ?: 0) + 1).toString())
                    add("device_id", scan["device_id"])
                    add("scan_id", scan["scan_id"])
                    addProperty("note", req["note"])
                    addProperty("date_added", now())
                })
            }
            ok(message = "Đã cập nhật thiết bị")
        }
    }

    // Photos are kept against the device, in the table "device_images".
    Backend.route("upload_imagedevice") { req ->
        val image = req.files["image"]
        when {
            rows("inventory_devices").none { it["device_id"].asString == req["device_id"] } -> fail("Không tìm thấy thiết bị")
            image == null || image.bytes.isEmpty() -> fail("Chưa có ảnh")
            else -> {
                Backend.table("device_images").add(JsonObject().apply {
                    addProperty("device_id", req["device_id"])
                    addProperty("filename", image.filename)
                    addProperty("size", image.bytes.size)
                    addProperty("date_added", now())
                })
                ok(message = "Tải ảnh lên thành công")
            }
        }
    }

    Backend.route("getlistdevice") {
        ok(Backend.table("inventory_devices"))
    }

    Backend.route("getlistdevicenote") {
        ok(Backend.table("device_notes"))
    }
}
