// Stand-in for the app's backend: the leave and business-trip endpoints (requests, lists, approval, mails).
package backend

fun leaveApi() {
}
