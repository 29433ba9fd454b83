// Stand-in for the app's backend: the task list.
package backend

fun taskApi() {
}
