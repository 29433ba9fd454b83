// Stand-in for the app's backend: the profile endpoints (option lists, profile update, identity photos, password change).
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.InputStreamReader

/** Place names by "kind:id" (province, district, ward), from the address data the app's pickers show. */
private val places: Map<String, String> by lazy {
    val data = InputStreamReader(Backend::class.java.getResourceAsStream("/backend/address.json")!!, Charsets.UTF_8)
            .use { Gson().fromJson(it, JsonObject::class.java) }
    listOf("province", "district", "ward").flatMap { kind ->
        data.getAsJsonArray(kind + "s").map { it.asJsonObject }.map { "$kind:${it[kind + "_id"].asString}" to it[kind + "_name"].asString }
    }.toMap()
}

fun profileApi() {
    Backend.route("getSelectUser", keyed = false) {
        Backend.db["select_user"]
    }

    Backend.route("userupdateprofile") { req ->
        val user = Backend.user("user_id", req["user_id"].orEmpty())
        if (user == null) fail("Không tìm thấy người dùng")
        else {
            req.fields.filterKeys { it != "user_id" && it != "password" && user.has(it) }.forEach { (k, v) -> user.addProperty(k, v) }
            // The app sends ids only; the record answers the names of the places they stand for.
            for (address in listOf("p_re", "p_so", "p_bi")) for (kind in listOf("province", "district", "ward"))
                user.addProperty("${address}_$kind", places["$kind:${user["${address}_${kind}_id"].asString}"].orEmpty())
            user.addProperty("p_identity_issue_place_name", places["province:${user["p_identity_issue_place"].asString}"].orEmpty())
            ok(Backend.userJson(user), "Cập nhật thông tin thành công")
        }
    }

    Backend.route("changepassword") { req ->
        val user = Backend.user("user_id", req["user_id"].orEmpty())
        when {
            user == null -> fail("Không tìm thấy người dùng")
            user["password"].asString != req["old_password"] -> fail("Mật khẩu cũ không đúng")
            else -> {
                user.addProperty("password", req["new_password"])
                ok(Backend.userJson(user), "Đổi mật khẩu thành công")
            }
        }
    }
}
