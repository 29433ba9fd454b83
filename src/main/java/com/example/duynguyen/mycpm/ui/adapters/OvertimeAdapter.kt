/*
 * Renders the overtime entries of one section. Each row shows the check-in and check-out time
 * above its date, the duration and a status icon, and a tap reports the entry to
 * OnViewSelectedFromItemSubHeaderListener. The holder parameter is nullable, so each view is
 * written only after both the holder and the looked-up view are checked as non-null. Status icons
 * are loaded through Picasso at a fixed size.
 */
package com.example.duynguyen.mycpm.ui.adapters

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.OverTime
import com.squareup.picasso.Picasso

import java.util.ArrayList

class OvertimeAdapter(var items: ArrayList<OverTime>, val context: Context, val listener: OnViewSelectedFromItemSubHeaderListener) : RecyclerView.Adapter<OvertimeAdapter.ViewHolder>() {

    /**
     * Implemented by OverTimeListAdapter, which forwards the tapped entry and its index within
     * this list.
     */
    interface OnViewSelectedFromItemSubHeaderListener {
        fun onSelectedItemSubHeader(itemSelected: OverTime, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OvertimeAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.over_time_child, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        val item = items[position]

        if (holder != null) {
            var start = holder?.start
            if (start != null) {
                // Time and date are joined by a newline, so the time sits on the first line and
                // the date on the second.
                holder!!.start!!.text = "${item.checkin_time}\n${item.checkin_date}"
            }
        }

        if (holder != null) {
            var end = holder?.end
            if (end != null) {
                holder!!.end!!.text = "${item.checkout_time}\n${item.checkout_date}"
            }
        }


        if (holder != null) {
            var time = holder?.time
            if (time != null) {
                // Wrapping thoigian in a string template turns it into a String whatever its
                // declared type is.
                holder!!.time!!.text = "${item.thoigian}"
            }
        }


        // Status icon: "0" waiting, "1" approved, "2" rejected, anything else blank
        when (item.status) {
            "0" -> Picasso.with(context).load(R.drawable.waitingicon).resize(100, 75).centerInside().into(holder?.imgstatus)
            "1" -> Picasso.with(context).load(R.drawable.approvedicon).resize(100, 75).centerInside().into(holder?.imgstatus)
            "2" -> Picasso.with(context).load(R.drawable.rejecticon).resize(100, 75).centerInside().into(holder?.imgstatus)
            else -> {
                // Every branch resizes to 100 by 75 with centerInside, which scales the image to
                // fit inside that box and keeps its aspect ratio. A status value other than "0",
                // "1" or "2" loads the transparent colour resource into the icon view.
                Picasso.with(context).load(android.R.color.transparent).resize(100, 75).centerInside().into(holder?.imgstatus)
            }
        }



        if (holder != null) {
            var view = holder?.view
            if (view != null) {
                // The listener is replaced on each bind, and the position it captures is the index
                // at bind time.
                holder!!.view?.setOnClickListener {
                    listener.onSelectedItemSubHeader(item, position)
                }
            }
        }
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val start = v.findViewById<TextView>(R.id.start)
        val end = v.findViewById<TextView>(R.id.end)
        val time = v.findViewById<TextView>(R.id.time)
        val view = v.findViewById<ConstraintLayout>(R.id._view_ot_item)
        val imgstatus = v.findViewById<ImageView>(R.id.imgstatus)
    }
}
