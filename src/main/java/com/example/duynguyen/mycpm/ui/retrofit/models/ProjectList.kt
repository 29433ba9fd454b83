/*
 * Reads a project's id, name and code as strings from a JSONObject into read-only fields; any
 * missing key makes the constructor throw JSONException.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import org.json.JSONException
import org.json.JSONObject

class ProjectList {
    val project_id: String
    val project_name: String
    val project_code: String

    @Throws(JSONException::class)
    constructor(objects: JSONObject) {
        this.project_id = objects.getString("project_id")
        this.project_name = objects.getString("project_name")
        this.project_code = objects.getString("project_code")
    }
}
