/*
 * Generic response wrapper whose data payload of type T is optional.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

data class AbsentResponse<T>(val status: Int, val message: String, val emails: Emails, val ngayphep: Ngayphep, val data: T? = null)
