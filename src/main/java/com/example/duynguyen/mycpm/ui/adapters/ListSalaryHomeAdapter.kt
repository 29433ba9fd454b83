/*
 * Lists monthly income entries, showing each year_month next to its sum_income, formatted with
 * digit grouping and a VNĐ suffix.
 */
package com.example.duynguyen.mycpm.ui.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.Income_by_month
import kotlinx.android.synthetic.main.list_salary_home_child.view.*

import java.text.DecimalFormat

class ListSalaryHomeAdapter(val items: ArrayList<Income_by_month>, val context :Context): RecyclerView.Adapter<ListSalaryHomeAdapter.ViewHolder>()  {
    interface OnViewSelectedListener {
        fun onSelected(itemSelected: Income_by_month, position: Int)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.list_salary_home_child, parent, false)
        return ViewHolder(v)
    }

    /**
     * holder is nullable in this signature, so its views are set through safe calls.
     */
    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        val item = items[position]
        holder?.month?.text = item.year_month
        // No fraction digits are kept and rounding is half-even, so 1234567.6 shows as 1,234,568
        // VNĐ; the grouping symbol follows the default locale.
        val formatter = DecimalFormat("#,###,###")
        // sum_income must be non-null, or the !! throws.
        val formatted = formatter.format(item.sum_income!!.toDouble())
        holder?.money?.text = formatted +" VNĐ"
    }

    class ViewHolder(v: View): RecyclerView.ViewHolder(v) {
        val month = v.tvMonth
        val money = v.tvMoney
    }

}
