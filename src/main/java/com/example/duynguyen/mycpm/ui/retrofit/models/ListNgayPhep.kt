/*
 * Carries two nullable Double values, phep_nam and phep_bu, as one data value.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

data class ListNgayPhep (
        var phep_nam : Double?,
        var phep_bu : Double?
)
