// Stand-in for the app's backend: the devices of a user and the notifications.
package backend

fun notificationApi() {
    // Devices whose holder is the user.
    Backend.route("getlistdeviceuser") { req ->
        ok(Backend.table("devices").filter { it.asJsonObject["user_id"].asString == req["user_id"] })
    }

    // Notifications addressed to the user, or to everyone (recipient "0"), oldest first.
    Backend.route("getnotification") { req ->
        ok(Backend.table("notifications").filter { it.asJsonObject["nguoi_nhan"].asString in listOf(req["user_id"], "0") })
    }
}
