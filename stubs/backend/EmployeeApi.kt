// Stand-in for the app's backend: the employee list and the registration of new accounts.
package backend

import com.google.gson.JsonObject

fun employeeApi() {
    Backend.route("getlistuser") {
        ok(Backend.table("users").map { Backend.userJson(it.asJsonObject) })
    }

    // A new account: every user field, empty unless the form gave it, and a password sent to the new address.
    Backend.route("userregister") { req ->
        val email = req["email"].orEmpty().trim()
        val usercode = req["usercode"].orEmpty().trim()
        val users = Backend.table("users").map { it.asJsonObject }
        when {
            Backend.user("email", email) != null -> fail("Email $email đã được sử dụng")
            Backend.user("usercode", usercode) != null -> fail("Mã nhân viên $usercode đã được sử dụng")
            else -> {
                val password = (1..8).map { "abcdefghjkmnpqrstuvwxyz23456789".random() }.joinToString("")
                val user = JsonObject()
                users[0].keySet().forEach { user.addProperty(it, "") }
                user.addProperty("user_id", (users.maxOf { it["user_id"].asInt } + 1).toString())
                user.addProperty("username", email.substringBefore('@'))
                user.addProperty("usercode", usercode)
                user.addProperty("email", email)
                user.addProperty("fullname", req["fullname"].orEmpty().trim())
                user.addProperty("telephone", req["telephone"].orEmpty().trim())
                user.addProperty("image", req.files["image"]?.filename.orEmpty())
                req.files["image"]?.let { Backend.keep(user, it.filename, it.bytes) }
                user.addProperty("password", password)
                Backend.table("users").add(user)
                Backend.mail(email, "Tài khoản MyCPM", "Xin chào ${user["fullname"].asString}, tài khoản của bạn đã được tạo. " +
                        "Email đăng nhập: $email, mật khẩu: $password")
                ok(Backend.userJson(user), "Đăng ký tài khoản thành công. Mật khẩu đã được gửi tới $email")
            }
        }
    }
}
