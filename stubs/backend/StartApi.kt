// Stand-in for the app's backend: the start-up and sign-in endpoints (e-mail list, background, login, forgotten password).
package backend

fun startApi() {
    Backend.route("get_emailuser", keyed = false) {
        ok(Backend.table("users").map { it.asJsonObject["email"].asString })
    }

    Backend.route("background", keyed = false) {
        Backend.db["background"]
    }

    Backend.route("login") { req ->
        val user = Backend.user("email", req["email"].orEmpty())
        when {
            // The app reads this very message as "account not found".
            user == null -> fail("text_error_info")
            user["password"].asString != req["password"] -> fail("Mật khẩu không đúng")
            else -> ok(Backend.userJson(user), "Đăng nhập thành công")
        }
    }

    Backend.route("forgotpassword") { req ->
        val user = Backend.user("email", req["email"].orEmpty())
        if (user == null) fail("Email không tồn tại trong hệ thống")
        else {
            val email = user["email"].asString
            Backend.mail(email, "Đặt lại mật khẩu", "Xin chào ${user["fullname"].asString}, hãy làm theo hướng dẫn trong thư này để đặt lại mật khẩu.")
            ok(message = "Đã gửi email đặt lại mật khẩu tới $email")
        }
    }
}
