/*
 * Shows a list of bookings in a RecyclerView, one inflated row per Booking, and reports taps back
 * through OnViewSelectedListener. onCreateViewHolder inflates a row whose ViewHolder looks up its
 * views once, and onBindViewHolder fills those views from listBooking and attaches the tap
 * handler. filterList swaps the backing list and forces a full rebind, so the rows always reflect
 * whichever list was passed in last.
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

import java.util.ArrayList

@Suppress("CAST_NEVER_SUCCEEDS")
class MyBookingAdapter(var listBooking: ArrayList<Booking>, val dialog: Dialog, val context: Context, val listener: OnViewSelectedListener) : RecyclerView.Adapter<MyBookingAdapter.ViewHolder>() {

    /**
     * Implemented by the adapter's owner, which receives the tapped Booking together with the
     * index that row had when it was bound.
     */
    interface OnViewSelectedListener {
        fun onSelected(itemSelected: Booking, position: Int)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listBooking[position]
        // Only the type "1" maps to the large room label; any other value falls through to the
        // small room label.
        if (item.type == "1") {
            holder.location.text = context.getString(R.string.large_meeting_room)
        } else {
            holder.location.text = context.getString(R.string.small_meeting_room)
        }

        // The listener is set again on every bind, so a recycled row reports its current item and
        // not the one it showed before.
        holder.titleview.setOnClickListener {
            listener.onSelected(item, position)
        }

        holder.title.text = item.title
        holder.fullname.text = item.fullname
        holder.starttime.text = item.starttime
        holder.endtime.text = item.endtime
        holder.date.text = item.start
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): MyBookingAdapter.ViewHolder {
        var inflater = LayoutInflater.from(context)
        var view = inflater.inflate(R.layout.my_booking_child, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = listBooking.size
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        val title: TextView = itemView.findViewById(R.id.mybooking_title)
        val location: TextView = itemView.findViewById(R.id.mybooking_location)
        val fullname: TextView = itemView.findViewById(R.id.mybooking_fullname)
        val starttime: TextView = itemView.findViewById(R.id.mybooking_starttime)
        val endtime: TextView = itemView.findViewById(R.id.mybooking_endtime)
        val date: TextView = itemView.findViewById(R.id.mybooking_date)
        val titleview = itemView.findViewById<ConstraintLayout>(R.id.mybooking_view)
    }

    /**
     * Keeps the passed list by reference rather than copying it. notifyDataSetChanged redraws
     * every row because no finer change information is available.
     */
    fun filterList(filterdNames: ArrayList<Booking>) {
        listBooking = filterdNames
        notifyDataSetChanged()
    }

}
