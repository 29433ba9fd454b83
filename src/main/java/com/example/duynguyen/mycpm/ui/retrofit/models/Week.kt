/*
 * Parses a week's title, value and number from JSON into mutable fields.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import org.json.JSONObject

class Week(objects: JSONObject) {
    var title: String = objects.getString("title");
    var value: String = objects.getString("value");
    var number: Int = objects.getInt("number");
}
