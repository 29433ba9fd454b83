/*
 * Shows overtime grouped into sections. Each outer row has a header summarising one OverTimeList
 * and a nested RecyclerView that lists its OverTime entries through OvertimeAdapter. The outer
 * adapter registers itself as the listener for every nested adapter and forwards each inner tap to
 * its own OnViewSelectedListener, so the screen needs only one callback for all sections.
 */
package com.example.duynguyen.mycpm.ui.adapters

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.OverTime
import com.example.duynguyen.mycpm.ui.retrofit.models.OverTimeList

import java.util.ArrayList

@Suppress("CAST_NEVER_SUCCEEDS")
class OverTimeListAdapter(val items: ArrayList<OverTimeList>,
                          val context: Context,
                          val listener: OnViewSelectedListener) : RecyclerView.Adapter<OverTimeListAdapter.ViewHolder>(), OvertimeAdapter.OnViewSelectedFromItemSubHeaderListener {
    /**
     * The position passed on is the entry's index inside its own section, not the section's index
     * in the outer list.
     */
    override fun onSelectedItemSubHeader(itemSelected: OverTime, position: Int) {
        listener.onSelectedOverTime(itemSelected, position)
    }

    /**
     * Replaced on every bind, so it refers only to the adapter of the section bound most recently.
     */
    private lateinit var overtimeAdapter: OvertimeAdapter

    override fun getItemCount(): Int = items.size

    interface OnViewSelectedListener {
        fun onSelectedOverTime(itemSelected: OverTime, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OverTimeListAdapter.ViewHolder {
        var inflater = LayoutInflater.from(context)
        var view = inflater.inflate(R.layout.overtime_list_child, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var list = items[position]
        var thang = list.total.month
        var phep = list.total.phep
        var tien = list.total.tien

        // Builds the header as the month followed by the two totals in parentheses: for example,
        // 3, 2 and 500 give "3 (2 - 500)".
        holder.header!!.text = "${thang} (${phep} - ${tien})"

        // A new child adapter and layout manager are created on each bind, so a recycled row shows
        // the entries of the section it now holds.
        overtimeAdapter = OvertimeAdapter(list.info, context, this)
        holder.recycler!!.layoutManager = LinearLayoutManager(context)
        holder.recycler!!.adapter = overtimeAdapter
    }
    class ViewHolder(v: View): RecyclerView.ViewHolder(v) {
        val header = v.findViewById<TextView>(R.id._survey_detail_input_header)
        val recycler = v.findViewById<RecyclerView>(R.id._survey_detail_recyclerview_second)
        val view = v.findViewById<LinearLayout>(R.id._survey_detail_input_view)
    }
}
