/*
 * Serializable holder for a url and api_key pair read from a JSONObject; the constructor throws
 * JSONException if either key is absent.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

class ProjectLists : Serializable {

    public var url: String
    public var api_key: String

    @Throws(JSONException::class)
    constructor(objects: JSONObject) {
        this.url = objects.getString("url")
        this.api_key = objects.getString("api_key")
    }
}
