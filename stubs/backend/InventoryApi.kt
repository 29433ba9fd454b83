// Stand-in for the app's backend: the device inventory endpoints (plans, scans, results, photos, device lookup and notes).
package backend

fun inventoryApi() {
}
