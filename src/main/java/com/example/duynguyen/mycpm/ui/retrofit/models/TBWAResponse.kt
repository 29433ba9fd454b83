/*
 * Generic reply envelope with status, message, code, user_id and an optional payload.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

data class TBWAResponse<T>(
    val status: Int,
    val message: String,
    val data: T? = null,
    val code: String?,
    val user_id: Int?

)
