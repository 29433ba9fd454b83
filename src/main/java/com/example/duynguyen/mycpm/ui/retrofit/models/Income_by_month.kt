/*
 * Holds a year_month key and its sum_income as strings, with nullable current_year and
 * total_income.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

data class Income_by_month(
    var year_month:String,
    var sum_income:String,
    var current_year:String?,var total_income:String?
)
