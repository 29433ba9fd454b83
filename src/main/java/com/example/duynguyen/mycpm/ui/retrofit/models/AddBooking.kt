/*
 * Holds booking fields as mutable strings and string lists, and only starttime cannot be null.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import java.util.ArrayList

data class AddBooking(var title: String?, var start:ArrayList<String>?,
                      var starttime: String, var endtime: String?, var type:String?,
                      var note:String?, var user_attended:ArrayList<String>?,
                      var attendee_count:String?) {
}
