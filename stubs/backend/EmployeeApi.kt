// Stand-in for the app's backend: the employee list and the registration of new accounts.
package backend

fun employeeApi() {
}
