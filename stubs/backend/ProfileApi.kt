// Stand-in for the app's backend: the profile endpoints (option lists, profile update, identity photos, password change).
package backend

fun profileApi() {
    Backend.route("getSelectUser", keyed = false) {
        Backend.db["select_user"]
    }
}
