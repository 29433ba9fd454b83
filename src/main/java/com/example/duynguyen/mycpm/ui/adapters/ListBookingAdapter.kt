/*
 * Shows bookings in a RecyclerView, one row per Booking, with a room label, title, name, start and
 * end times and attendee count. onCreateViewHolder inflates a row and ViewHolder looks its views
 * up once; onBindViewHolder then fills them from the current list and sends a tap on the row to
 * the listener. filterList and filterListCode do the same thing: they swap in a list the caller
 * has already filtered and redraw every row.
 */
package com.example.duynguyen.mycpm.ui.adapters

import android.app.Dialog
import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.Booking

class ListBookingAdapter(var listBooking: ArrayList<Booking>, val dialog: Dialog, val context: Context, val listener: OnViewSelectedListener)
    : RecyclerView.Adapter<ListBookingAdapter.ViewHolder>(){


    override fun onBindViewHolder(holder: ListBookingAdapter.ViewHolder, position: Int) {

        val item = listBooking.get(position)
        // Only types "1" and "2" name a room. Any other type clears the text the reused view showed.
        if (item.type == "1") holder.location.text = context.getString(R.string.large_meeting_room)
        else if(item.type == "2") holder.location.text = context.getString(R.string.small_meeting_room)
        else holder.location.text = ""

        // The lambda captures this item and position as bound, so each bind of a reused row
        // replaces the previous handler.
        holder.titleview.setOnClickListener{ listener.onSelected(item,position) }
        holder.title.text = item.title
        holder.fullname.text = item.fullname
        holder.starttime.text = item.starttime
        holder.endtime.text = item.endtime
        holder.count_join.text = item.attendee_count

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layous = LayoutInflater.from(context).inflate(R.layout.list_booking_child, parent, false)
        return ViewHolder(layous)
    }


    override fun getItemCount(): Int {
        return listBooking.size
    }

    /**
     * The non-null casts mean a row layout missing any of these ids throws when the holder is
     * built, not later at bind time.
     */
    class ViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {

        val title = itemView.findViewById(R.id.booking_title) as TextView
        val location = itemView.findViewById(R.id.booking_location) as TextView
        val fullname = itemView.findViewById(R.id.booking_fullname) as TextView
        val starttime = itemView.findViewById(R.id.booking_starttime) as TextView
        val endtime = itemView.findViewById(R.id.booking_endtime) as TextView
        val titleview = itemView.findViewById(R.id.booking_view) as ConstraintLayout
        val count_join = itemView.findViewById(R.id.count_join) as TextView
    }

    /**
     * Keeps a reference to the caller's list without copying it, so later changes the caller makes
     * to it appear after the next refresh.
     */
    fun filterList(filterdNames: ArrayList<Booking>) {
        this.listBooking = filterdNames
        notifyDataSetChanged()
    }

    /**
     * Does the same as filterList; both redraw every row rather than only the rows that changed.
     */
    fun filterListCode(filterdNames: ArrayList<Booking>) {
        this.listBooking = filterdNames
        notifyDataSetChanged()
    }

    interface OnViewSelectedListener {
        fun onSelected(itemSelected: Booking, position: Int)
    }
}
