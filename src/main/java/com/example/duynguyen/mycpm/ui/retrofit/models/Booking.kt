/*
 * One list_booking row; Serializable so it can travel in an Intent or Bundle, and start_group
 * holds several strings per booking.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import java.io.Serializable

data class Booking(
        var code: String?,
        var user_id: String?,
        var title: String?,
        var fullname: String?,
        var start: String?,
        var start_group: ArrayList<String>?,
        var starttime: String?,
        var endtime: String?,
        var type: String?,
        var note: String?,
        var attendee_count: String?
) : Serializable
