/*
 * Summary record whose four fields are all non-null, with minutes as Double.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

data class OverTimeTotal(
    var tien: String,
    var minutes: Double,
    var phep: String,
    var month: String
) {
}
