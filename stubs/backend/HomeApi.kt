// Stand-in for the app's backend: the home page's endpoints (work days, check-in and check-out, avatar upload).
package backend

fun homeApi() {
}
