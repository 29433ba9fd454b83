/*
 * Lists salary records, one row per SalaryIncome. Each row shows the project code with the payroll
 * month, the payment date, and the amount with grouping separators and a VNĐ suffix. Taps go to
 * OnViewSelectedListener with the bound item and its position, and filterList swaps the list the
 * adapter reads from and rebinds every row.
 */
package com.example.duynguyen.mycpm.ui.adapters

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.SalaryIncome

import java.text.DecimalFormat
import java.util.ArrayList

@Suppress("CAST_NEVER_SUCCEEDS")
class SalaryAdapter(var items: ArrayList<SalaryIncome>, val context: Context, val listener: OnViewSelectedListener) : RecyclerView.Adapter<SalaryAdapter.ViewHolder>() {

    interface OnViewSelectedListener {
        fun onSelected(itemSelected: SalaryIncome, position: Int)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): SalaryAdapter.ViewHolder {
        var inflater = LayoutInflater.from(context)
        var view = inflater.inflate(R.layout.list_salary_child, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        var item = items[position]
        // The project code and payroll month, joined by " - ", form the row's title.
        var name = "${item.project_code} - ${item.year_month_payroll}"
        var month = item.date_payment_full
        var salary = item.income_real

        // The null checks skip any view the layout does not provide, because findViewById returns
        // null when an id is absent.
        if (holder != null) {
            holder!!.name?.let {
                it.text = name
            }
        }


        if (holder != null) {
            holder!!.month?.let {
                it.text = month
            }
        }

        // The pattern has no fraction digits, so the value is rounded to a whole number (half-even
        // by default) and grouped by thousands with the default locale's separator: 12345678.6
        // becomes "12,345,679" in an English locale.
        var realsalary = DecimalFormat("#,###,###").format(salary.toDouble())

        if (holder != null) {
            holder!!.salary?.let {
                it.text = "${realsalary} VNĐ"
            }
        }

        if (holder != null) {
            var view = holder?.view
            if (view != null) {
                holder!!.view?.setOnClickListener {
                    listener.onSelected(item, position)
                }
            }
        }

    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val view = v.findViewById<ConstraintLayout>(R.id.position_salary)
        val name = v.findViewById<TextView>(R.id.tvName)
        val month = v.findViewById<TextView>(R.id.tvMonth)
        val salary = v.findViewById<TextView>(R.id.tvMoney)
    }

    /**
     * Like MyBookingAdapter.filterList, it keeps the given list by reference and rebinds every
     * row.
     */
    fun filterList(filterdNames: ArrayList<SalaryIncome>) {
        items = filterdNames
        notifyDataSetChanged()
    }
}
