/*
 * Lists Approval records in a RecyclerView and reports row taps to the listener given at
 * construction. Each bind copies the user name, the time text and the check-in and check-out
 * time/date pairs into the row, then picks a status icon from the status code and attaches a click
 * handler. The items list is read on every bind, so replacing or changing it only shows on screen
 * after the caller notifies the adapter.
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
import com.example.duynguyen.mycpm.ui.retrofit.models.Approval
import com.squareup.picasso.Picasso

class ApprovalOTListAdapter(
        var items: ArrayList<Approval>,
        val context: Context,
        val listener: OnViewSelectedFromItemSubHeaderListener)
    : RecyclerView.Adapter<ApprovalOTListAdapter.ViewHolder>() {

    /**
     * Implemented by the host to react to a tapped row; it receives the bound Approval and the
     * adapter position that row had when it was bound.
     */
    interface OnViewSelectedFromItemSubHeaderListener {
        public fun onSelectedItemSubHeader(itemSelected: Approval, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(
                R.layout.approval_ot_list_child, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        val item = items[position]

        holder?.user?.let { it.text = item.user_fullname.toString() }
        holder?.time?.let { it.text = item.thoigian.toString() }
        // Each cell puts the time on the first line and the date on the second, joined by a
        // newline.
        holder?.start?.let { it.text = "${item.checkin_time}\n${item.checkin_date}" }
        holder?.end?.let { it.text = "${item.checkout_time}\n${item.checkout_date}" }

        // "0" = waiting, "1" = approved, "2" = rejected
        when(item.status){
            "0" -> Picasso.with(context).load(R.drawable.waitingicon).resize(100, 75).centerInside().into(holder?.imgstatus)
            "1" -> Picasso.with(context).load(R.drawable.approvedicon).resize(100, 75).centerInside().into(holder?.imgstatus)
            "2" -> Picasso.with(context).load(R.drawable.rejecticon).resize(100, 75).centerInside().into(holder?.imgstatus)
            else -> Picasso.with(context).load(android.R.color.transparent
                    ).resize(100, 75).centerInside().into(holder?.imgstatus)
        }

        // The listener call uses the item and position captured at this bind, not a position
        // looked up at tap time.
        holder?.view?.setOnClickListener {
            listener.onSelectedItemSubHeader(item, position)
        }
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        val user: TextView? = v.findViewById(R.id.user) as TextView?
        val time: TextView? = v.findViewById(R.id.time) as TextView?
        val start: TextView? = v.findViewById(R.id.start) as TextView?
        val end: TextView? = v.findViewById(R.id.end) as TextView?
        val view: ConstraintLayout? = v.findViewById(R.id._view_approval_item) as ConstraintLayout?
        val imgstatus: ImageView? = v.findViewById(R.id._imgstatus_approve_ot) as ImageView?
    }
}
