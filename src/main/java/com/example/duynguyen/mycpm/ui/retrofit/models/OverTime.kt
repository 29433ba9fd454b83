/*
 * Holds one overtime record in which only round and user_approve are required; every other field,
 * including the Double minutes, may be null.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

data class OverTime(
    var round: String,
    var user_approve: String,
    var status: String?,
    var time_checkin: String?,
    var time_checkout: String?,
    var thoigian: String?,
    var project: String?,
    var note: String?,
    var tien: String?,
    var minutes: Double?,
    var user_approve_fullname: String?,
    var phep: String?,
    var checkin_date: String?,
    var checkin_time: String?,
    var checkout_date: String?,
    var checkout_time: String?
) {
}
