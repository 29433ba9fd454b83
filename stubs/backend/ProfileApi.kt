// Stand-in for the app's backend: the profile endpoints (option lists, profile update, identity photos, password change).
package backend

fun profileApi() {
    Backend.route("getSelectUser", keyed = false) {
        Backend.db["select_user"]
    }

    Backend.route("userupdateprofile") { req ->
        val user = Backend.user("user_id", req["user_id"].orEmpty())
        if (user == null) fail("Không tìm thấy người dùng")
        else {
            req.fields.filterKeys { it != "user_id" && it != "password" && user.has(it) }.forEach { (k, v) -> user.addProperty(k, v) }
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
