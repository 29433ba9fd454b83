/*
 * Holds per-month income entries alongside a total income and a month count.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

data class Salary(var income_by_month: ArrayList<Income_by_month>,
                  var total_income: Int,
                  var count_month: Int)
