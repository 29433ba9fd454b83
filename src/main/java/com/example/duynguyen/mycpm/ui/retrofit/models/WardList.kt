/*
 * Copies one ward record's ids, name and district code from a JSON object into read-only strings.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import org.json.JSONObject

class WardList(objects: JSONObject) {
    /**
     * getString throws JSONException when a key is missing, so construction fails.
     */
    val ward_id: String = objects.getString("ward_id");
    val district_id: String = objects.getString("district_id");
    val province_id: String = objects.getString("province_id");
    val ward_name: String = objects.getString("ward_name");
    val district_code: String = objects.getString("district_code");
}
