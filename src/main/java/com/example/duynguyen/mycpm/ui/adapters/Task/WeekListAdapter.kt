/*
 * Lists weeks by title inside a dialog. A tap on a title hands the whole Week object and its
 * position to the listener and closes the dialog. It uses the same row layout and flow as the
 * string-list picker.
 */
package com.example.duynguyen.mycpm.ui.adapters.Task

import android.app.Dialog
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.Week

class WeekListAdapter (val weekList: ArrayList<Week>, val dialog: Dialog, var index : Int?, val context: Context, val listener: OnViewSelectedListener)
    : RecyclerView.Adapter<WeekListAdapter.ViewHolder>() {

    /**
     * Passes back the full Week, not just its title, so the caller can read any of its other
     * fields.
     */
    interface OnViewSelectedListener {
        fun onSelectedWeek(itemSelected: Week, position: Int)
    }
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewName = itemView.findViewById(R.id.name) as TextView
        val checkIcon = itemView.findViewById(R.id.iconCheck) as ImageView
    }
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.list_prodicwar, parent, false)
        return ViewHolder(v)
    }

    /**
     * The Week and position are captured when the row is bound, and the listener is called before
     * the dialog is dismissed.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val items = weekList[position]
        holder.textViewName.text = items.title
        holder.textViewName.setOnClickListener {
            listener.onSelectedWeek(items,position)
            this.dialog.dismiss()
        }

    }

    override fun getItemCount(): Int {
        return weekList.size
    }
}
