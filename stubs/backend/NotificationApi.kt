// Stand-in for the app's backend: the devices of a user and the notifications.
package backend

fun notificationApi() {
}
