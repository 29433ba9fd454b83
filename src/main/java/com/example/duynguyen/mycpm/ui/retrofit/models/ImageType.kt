/*
 * Describes one image type with its upload limit and required setting, plus a list of ImgUpload
 * entries; Serializable, like ImgUpload.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import java.io.Serializable

/**
 * status and data_upload are the only nullable fields, so callers must handle a missing list.
 */
data class ImageType(
    var image_type_id: String,
    var project_id: String,
    var image_type: String,
    var upload_limit: String,
    var required: String,
    var sort_order: String,
    var status: String?,
    var data_upload: ArrayList<ImgUpload>?
):Serializable
