/*
 * Reads a province's name and id as strings from a JSON object; construction fails with
 * JSONException if either key is missing.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import org.json.JSONObject

class ProvinceList {
    val province_name: String
    val province_id: String
    constructor(objects: JSONObject){
        this.province_name = objects.getString("province_name")
        this.province_id = objects.getString("province_id")
    }
}
