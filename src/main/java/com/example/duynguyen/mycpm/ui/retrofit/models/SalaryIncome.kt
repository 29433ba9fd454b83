/*
 * Holds one project's monthly pay record as plain text fields: allowances, insurance, taxable
 * income, deductions, tax and net income.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import java.io.Serializable

/**
 * Every property is a non-null String, so amounts must be parsed before any arithmetic.
 * Serializable lets Java object serialization write out the whole record.
 */
data class SalaryIncome
(
        var project_code: String,
        var project_name: String,
        var contract_type_code: String,
        var allowance_phone: String,
        var allowance_meal: String,
        var allowance_responsibility: String,
        var allowance_petrol: String,
        var allowance_parking: String,
        var insurance_social: String,
        var insurance_health: String,
        var insurance_health_add: String,
        var insurance_accident: String,
        var insurance_mandatory: String,
        var income_overtime: String,
        var income_taxable_payroll: String,
        var deduction_personal: String,
        var deduction_dependent: String,
        var income_tax_per_month: String,
        var hanheld_subtract: String,
        var income_real: String,
        var income_description: String,
        var year_month_payroll: String,
        var date_payment_full: String

) : Serializable
