/*
 * Generic response wrapper holding a status, a location code, a message, a date-time string and an
 * optional payload.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

data class TBWAResponseTime<T>(val status:Int, val location:Int, val message:String, val date_time:String, val data:T? = null)
