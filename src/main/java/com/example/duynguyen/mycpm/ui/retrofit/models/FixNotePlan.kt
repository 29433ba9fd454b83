/*
 * Holds one note record entirely as strings, including the is_deleted and is_fixed flags and both
 * dates, and is Serializable for Java object serialization.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import java.io.Serializable

data class FixNotePlan(
    var qc_note_id:String,
    var round_name:String,
    var plan_id:String,
    var note_id:String,
    var user_id:String,
    var user_group_id:String,
    var comment:String,
    var is_deleted:String,
    var is_fixed:String,
    var date_approved:String,
    var date_added:String
):Serializable
