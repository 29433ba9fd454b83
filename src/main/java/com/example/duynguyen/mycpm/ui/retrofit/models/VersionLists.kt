/*
 * Reads version, description and date_added from a JSON object. A missing key makes getString
 * throw, and all three stay reassignable strings.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import java.io.Serializable

import org.json.JSONObject

class VersionLists(objects: JSONObject) : Serializable {
    var version : String = objects.getString("version")
    var description : String = objects.getString("description")
    var date_added : String = objects.getString("date_added")
}
