/*
 * Reply envelope whose optional payload of type T arrives under absent_id.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

data class TBWAResponseAbsent<T>(
    val status: Int,
    val message: String,
    val absent_id: T? = null
)
