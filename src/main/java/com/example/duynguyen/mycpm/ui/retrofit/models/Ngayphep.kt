/*
 * Pairs two nullable Double values, the same fields as ListNgayPhep, in a data class.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

data class Ngayphep(
        var phep_nam: Double?,
        var phep_bu: Double ?)
