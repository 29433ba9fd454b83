/*
 * Builds a Java-serializable device record from one JSON object. Each field is copied as a string
 * under the key of the same name. Parsing happens in the constructor, so a Device exists only
 * after every key has been read.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import java.io.Serializable

import org.json.JSONObject

/**
 * Serializable lets a whole Device be written with Java serialization. This works because every
 * field is a String.
 */
class Device(objects: JSONObject) : Serializable {
    var project_id: String
    var office_id: String
    var device_type: String
    var brand: String
    var username: String
    var fullname: String
    var project_code: String
    var project_name: String
    var device_id: String
    var device_code: String
    var device_name: String
    var device_description: String
    var model: String
    var serial: String
    var imei: String
    var ngay_mua: String
    var price: String
    var guarantee: String
    var depreciation: String
    var invoice_number: String
    var invoice_date: String
    var manufacture: String
    var image: String
    var qrcode: String
    var device_type_id: String
    var brand_id: String
    var manufacture_id: String
    var user_id: String

    /**
     * Each getString call throws JSONException when its key is absent. One missing key therefore
     * aborts construction, and no partly filled Device is ever returned.
     */
    init {
        project_id = objects.getString("project_id")
        office_id = objects.getString("office_id")
        device_type = objects.getString("device_type")
        brand = objects.getString("brand")
        username = objects.getString("username")
        fullname = objects.getString("fullname")
        project_code = objects.getString("project_code")
        project_name = objects.getString("project_name")
        device_id = objects.getString("device_id")
        device_code = objects.getString("device_code")
        device_name = objects.getString("device_name")
        device_description = objects.getString("device_description")
        model = objects.getString("model")
        device_id = objects.getString("device_id")
        serial = objects.getString("serial")
        imei = objects.getString("imei")
        ngay_mua = objects.getString("ngay_mua")
        // price, guarantee and depreciation are kept as raw strings, so any arithmetic or date
        // handling needs the caller to parse them first.
        price = objects.getString("price")
        guarantee = objects.getString("guarantee")
        depreciation = objects.getString("depreciation")
        invoice_number = objects.getString("invoice_number")
        invoice_date = objects.getString("invoice_date")
        manufacture = objects.getString("manufacture")
        image = objects.getString("image")
        qrcode = objects.getString("qrcode")
        // The id fields are read after the text fields device_type, brand and manufacture. Both
        // forms are stored exactly as the JSON gives them.
        device_type_id = objects.getString("device_type_id")
        brand_id = objects.getString("brand_id")
        manufacture_id = objects.getString("manufacture_id")
        user_id = objects.getString("user_id")
    }
}
