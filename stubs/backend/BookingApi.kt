// Stand-in for the app's backend: the meeting-room booking endpoints.
package backend

fun bookingApi() {
}
