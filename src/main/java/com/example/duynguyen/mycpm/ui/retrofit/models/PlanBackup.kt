/*
 * Holds one plan and its store as strings: plan, round and status fields, store identity, contact
 * and coordinates, plus lists of fix notes and field updates; Serializable lets an instance be
 * passed whole.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import java.io.Serializable

/**
 * Only ischeckin (false), image_type_arr and note have defaults, so every other constructor
 * argument must be given; image_type_arr and note are nullable.
 */
data class PlanBackup(
    var plan_id: String,
    var reason_id: String,
    var is_fix: String,
    val round_name: String,
    var outlet_code: String,
    var plan_name: String,
    var plan_status: String,
    val upload_count: String,
    var plan_rating: String,
    var date_start: String,
    var date_end: String,
    val import_id: String,
    var store_id: String,
    var store_code: String,
    var store_name: String,
    val store_phone: String,
    var store_customer_code: String,
    var store_address_raw: String,
    var note_admin: String,
    var latitude: String,
    var longitude: String,
    var store_image: String,
    var call_recipient: String,
    val call_phone_number: String,
    var ischeckin : Boolean = false,
    var fix_notes: ArrayList<FixNotePlan>,
    var fields_update: ArrayList<FieldsUpdatePlan> ,
    var image_type_arr: ArrayList<ImageType>? = null,
    var note: String? = "")
    : Serializable
