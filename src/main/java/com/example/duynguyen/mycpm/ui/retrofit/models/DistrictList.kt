/*
 * Reads one district entry into four read-only strings that never change after construction. A
 * missing key makes getString throw JSONException.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import org.json.JSONObject

class DistrictList(objects: JSONObject) {
    val district_id: String
    val province_id: String
    val district_name: String
    val district_code: String

    init {
        district_id = objects.getString("district_id")
        province_id = objects.getString("province_id")
        district_name = objects.getString("district_name")
        district_code = objects.getString("district_code")
    }
}
