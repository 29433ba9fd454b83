/*
 * Describes one scanned device as nullable strings, with a change flag, a note and uploaded
 * images.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import java.io.Serializable
import java.util.ArrayList

/**
 * Serializing a populated instance also requires NoteScan and ImgUpload to be Serializable, or
 * writing fails at runtime.
 */
data class ScanDetail(
        var device_id : String?,
        var device_name : String?,
        var device_code : String?,
        var fullname : String?,
        var plan_id : String?,
        var is_checked : String?,
        var soluong : String?,
        var device_status : String?,
        var imei : String?,
        var model : String?,
        var serial : String?,
        var description : String?,
        var hasChanged : Boolean =false,
        var note:NoteScan?,
        var img_upload:ArrayList<ImgUpload>? =null
                        ) : Serializable
