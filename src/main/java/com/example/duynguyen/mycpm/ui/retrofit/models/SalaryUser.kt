/*
 * Holds a user's salary record with its total income and income entries.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import java.util.ArrayList

data class SalaryUser(
var usercode: String,
var fullname: String,
var tax_code:String,
var total_income_real: Int,
var incomes: ArrayList<SalaryIncome>
)
