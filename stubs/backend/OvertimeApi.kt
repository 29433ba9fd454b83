// Stand-in for the app's backend: the overtime endpoints (start and end OT, history, approval, mails).
package backend

fun overtimeApi() {
}
