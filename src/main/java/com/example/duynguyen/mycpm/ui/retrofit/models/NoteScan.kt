/*
 * Builds a serializable note record by reading five string keys from a JSONObject during
 * construction.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

class NoteScan @Throws(JSONException::class) constructor(
        objects: JSONObject
) : Serializable {

    /**
     * getString throws JSONException on a missing key, so construction fails instead of leaving
     * fields unset.
     */
    var device_note_id: String? = objects.getString("device_note_id")

    var device_id: String? = objects.getString("device_id")

    var scan_id: String? = objects.getString("scan_id")

    var note: String? = objects.getString("note")

    var date_added: String? = objects.getString("date_added")
}
