/*
 * Reply of sendEmailTempRequest: a status and a message, either possibly null.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

data class BaseResponse(
        val status: Int?,
        val message: String?
)
