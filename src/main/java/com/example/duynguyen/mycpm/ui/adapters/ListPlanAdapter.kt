/*
 * Lists plans, showing each plan's name and its start and end dates, and passes a tapped row's
 * plan and position to the listener. onBindViewHolder takes a nullable holder and reaches every
 * view through safe calls. If the holder or a view is null, that step is skipped without error.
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
import com.example.duynguyen.mycpm.ui.retrofit.models.Plan

import java.util.ArrayList

class ListPlanAdapter(var items : ArrayList<Plan>,
                      val context : Context, val listener: OnViewSelectedListener): RecyclerView.Adapter<ListPlanAdapter.ViewHolder>(){

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val v = LayoutInflater.from(context).inflate(R.layout.list_plan_child, parent, false)
        return ViewHolder(v)
    }


    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        val item = items[position]
        // The handler captures the item and position from this bind. When the row is recycled, its
        // next bind sets a new handler that replaces this one.
        holder?.view?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                this@ListPlanAdapter.listener.onSelected(item,position)
            }
        })

        holder?.name?.text = item.name

        // The dates are joined with " | ", so date_start "A" and date_end "B" show as "A | B".
        val code = item.date_start + " | " + item.date_end
        holder?.code?.text = code

    }

    interface OnViewSelectedListener {
        fun onSelected(itemSelected: Plan, position: Int)

    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val view  = v.findViewById<ConstraintLayout>(R.id.plan_view)
        val name = v.findViewById<TextView>(R.id.plan_name)
        val code = v.findViewById<TextView>(R.id.plan_code)
    }

}
