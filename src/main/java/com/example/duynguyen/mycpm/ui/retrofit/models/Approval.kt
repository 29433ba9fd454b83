/*
 * Gson target for each row of list_approve; only ot_id is declared non-null, though Gson can still
 * leave it null.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

data class Approval(
        var ot_id: String,
        var status: String?,
        var user_fullname: String?,
        var thoigian: String?,
        var checkin_time: String?,
        var checkin_date: String?,
        var checkout_time: String?,
        var checkout_date: String?,
        var project: String?,
        var note: String?
)
