/*
 * Builds a Serializable plan record from a JSONObject by reading seven string keys, one per field.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

class Plan : Serializable {

    var plan_id: String
    var name: String
    var description: String
    var date_start: String
    var date_end: String
    var date_added: String
    var date_modified: String

    /**
     * getString throws JSONException on any missing key, so a half-filled Plan is never returned
     * to the caller.
     */
    @Throws(JSONException::class)
    constructor(objects: JSONObject) {
        this.plan_id = objects.getString("plan_id")
        this.name = objects.getString("name")
        this.description = objects.getString("description")
        this.date_start = objects.getString("date_start")
        this.date_end = objects.getString("date_end")
        this.date_added = objects.getString("date_added")
        this.date_modified = objects.getString("date_modified")
    }
}
