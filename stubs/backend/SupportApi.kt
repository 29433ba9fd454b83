// Stand-in for the app's backend: the company projects and, under each project's own URL, its backup plans, image types and store check-ins.
package backend

fun supportApi() {
}
