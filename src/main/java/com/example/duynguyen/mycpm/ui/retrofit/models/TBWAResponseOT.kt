/*
 * Generic response wrapper holding a status, a message, optional overtime fields and an optional
 * payload that defaults to null.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

data class TBWAResponseOT<T>(val status:Int, val message:String, val is_ot:Int?,
                           val user_timekeeping_id:Int?, val notice_ot:String?, val data:T? = null)
