/*
 * Shows absence requests (ListAbsent) as rows with the requester's name, note, date added and two
 * aligned columns of requested dates and sessions. The status picks the icon and whether the
 * approve/reject bar appears. contentHide can collapse the detail area. A tap on the row calls
 * onSelectedAction with the entry and its position. The approve and reject buttons both call
 * onSelectedButton with true and false, so one handler covers both decisions.
 */
package com.example.duynguyen.mycpm.ui.adapters

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.ListAbsent
import com.squareup.picasso.Picasso

import java.util.ArrayList

class ListApproveAdapter(var items: ArrayList<ListAbsent>, val context: Context, val listener: OnViewSelectedListener) :  RecyclerView.Adapter<ListApproveAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListApproveAdapter.ViewHolder {
        // Inflates from the parent's context and lets RecyclerView attach the row.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.listapprove_child, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * holder is declared nullable. The ?. writes are skipped on null, but the cell_content_view
     * lines use !! and need a non-null holder.
     */
    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        val item = items[position]
        holder?.fullname?.text = item.fullname
        holder?.listapprove_note?.text = item.note
        holder?.date?.text = item.date_added
        // Builds two newline-joined columns, one line per detail entry, so dates and sessions line
        // up. Example: entries (d1, "AM") and (d2, "PM") give "d1\nd2" and "AM\nPM". With empty
        // data, both TextViews are cleared.
        if(item.data.size!=0){
            var content_date = ""
            var content_session = ""
            (item.data).forEach { details ->
                if(content_date==""){
                    content_date = "" + details.date
                    content_session = "" + details.session
                } else{
                    content_date = content_date+"\n"+details.date
                    content_session = content_session+"\n"+details.session
                }
            }
            // Sessions go to the time view and dates to the date view. Because both are built in
            // one pass, line n of each belongs to the same entry.
            holder?.listapprove_time?.text = content_session
            holder?.listapprove_date?.text = content_date
        } else {
            holder?.listapprove_time?.text = ""
            holder?.listapprove_date?.text = ""
        }
        // Only a value of exactly true hides the content. Any other value shows it.
        if(item.contentHide == true){
            holder?.cell_content_view!!.visibility = View.GONE
        } else {
            holder?.cell_content_view!!.visibility = View.VISIBLE
        }
        // "0" shows the waiting icon with the action bar. "1" (approved) and "2" (rejected) hide
        // the bar. Any other value, including an empty string, gets a transparent image and a
        // visible bar, and also forces the content visible. Example: status "3" with contentHide
        // true still shows the content.
        if(item.status == "0"){
            // The icon is scaled down to fit inside 100x75 without cropping.
            Picasso.with(context).load(R.drawable.waitingicon).resize(100, 75).centerInside().into(holder.imgstatus)
            holder?.listapprove_action?.visibility = View.VISIBLE
        } else if(item.status == "1"){
            Picasso.with(context).load(R.drawable.approvedicon).resize(100, 75).centerInside().into(holder.imgstatus)
            holder?.listapprove_action?.visibility = View.GONE
        } else if(item.status == "2"){
            Picasso.with(context).load(R.drawable.rejecticon).resize(100, 75).centerInside().into(holder.imgstatus)
            holder?.listapprove_action?.visibility = View.GONE
        } else {
            Picasso.with(context).load(android.R.color.transparent).resize(100, 75).centerInside().into(holder.imgstatus)
            holder?.listapprove_action?.visibility = View.VISIBLE
            holder?.cell_content_view!!.visibility = View.VISIBLE
        }

        holder?.listapprove_view?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Passes the position captured at bind time along with the entry.
                listener.onSelectedAction(item, position)
            }
        })
        holder?.listapprove_approve?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // true means approve here, and false is sent by the reject button below.
                listener.onSelectedButton(item, true)
            }
        })
        holder?.listapprove_reject?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                listener.onSelectedButton(item, false)
            }
        })
    }

    interface OnViewSelectedListener{
        fun onSelectedAction(itemSelected: ListAbsent, position: Int)
        fun onSelectedButton(itemSelected: ListAbsent, action: Boolean)
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * view and listapprove_view look up the same id, so both fields refer to the same layout.
         */
        val view: ConstraintLayout = v.findViewById(R.id.listapprove_view)
        val fullname: TextView = v.findViewById(R.id.fullname)
        val listapprove_note: TextView = v.findViewById(R.id.listapprove_note)
        val date: TextView = v.findViewById(R.id.date)
        val listapprove_time: TextView = v.findViewById(R.id.listapprove_time)
        val listapprove_date: TextView = v.findViewById(R.id.listapprove_date)
        val imgstatus: ImageView = v.findViewById(R.id.imgstatus)
        val listapprove_view: ConstraintLayout = v.findViewById(R.id.listapprove_view)
        val cell_content_view: LinearLayout = v.findViewById(R.id.cell_content_view)
        val listapprove_approve: Button = v.findViewById(R.id.listapprove_approve)
        val listapprove_reject: Button = v.findViewById(R.id.listapprove_reject)
        val listapprove_action: LinearLayout = v.findViewById(R.id.listapprove_action)
    }
}
