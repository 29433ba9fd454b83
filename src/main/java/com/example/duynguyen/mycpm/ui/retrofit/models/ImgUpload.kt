/*
 * Pairs an image URI string with an is_upload flag that is false unless set.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import java.io.Serializable

data class ImgUpload(
    var uri:String,
    var is_upload:Boolean=false
):Serializable
