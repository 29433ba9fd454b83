/*
 * Builds a notification record from a JSONObject, copying ten keys into non-null String properties
 * as the object is constructed.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import org.json.JSONException
import org.json.JSONObject

class Notification @Throws(JSONException::class) constructor(objects: JSONObject) {

    /**
     * Every key is required: getString throws JSONException when a key is missing, and the
     * constructor passes that exception to its caller.
     */
    var message_id : String = objects.getString("message_id")

    var user_group_id : String = objects.getString("user_group_id")

    var user_id : String = objects.getString("user_id")

    var nguoi_nhan : String = objects.getString("nguoi_nhan")

    var title: String = objects.getString("title")

    var message: String = objects.getString("message")

    var type: String  = objects.getString("type")

    var status: String  = objects.getString("status")

    var date_added: String  = objects.getString("date_added")

    var fullname: String = objects.getString("fullname")
}
