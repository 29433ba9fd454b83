/*
 * Holds a nullable list of email strings alongside a non-null check string.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

data class ListEmailString(
        var email: ArrayList<String>?,
        var check : String
)
