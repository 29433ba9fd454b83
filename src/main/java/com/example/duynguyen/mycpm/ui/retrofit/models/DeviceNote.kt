/*
 * Builds one note record from a JSON object. Each of its four keys must be present, or getString
 * throws JSONException.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import org.json.JSONObject

class DeviceNote(objects: JSONObject) {
    var device_note_id: String
    var device_id: String
    var note: String
    var date_added: String

    init {
        device_note_id = objects.getString("device_note_id")
        device_id = objects.getString("device_id")
        note = objects.getString("note")
        date_added = objects.getString("date_added")
    }
}
