/*
 * Generic task response wrapper whose optional group list starts as an empty list unless one is
 * passed.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

data class TaskResponse<T>(val status:Int, val message:String, val data:T? = null,val groups:ArrayList<String>? = ArrayList())
