/*
 * Drives a ward picker in a Dialog whose rows show ward names. A tap passes the ward and its
 * position to onSelectedKSWard and then dismisses the dialog. A nullable index chooses the row
 * that shows the check icon, and setIndex changes it and redraws every row. filterList swaps the
 * whole list, after which positions refer to the new list.
 */
package com.example.duynguyen.mycpm.ui.adapters

import android.app.Dialog
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.WardList

import java.util.ArrayList

class ListWardKSAdapter(var listName: ArrayList<WardList>, val dialog: Dialog, var index: Int?, val context: Context, val listener: OnViewSelectedListener)  :
    RecyclerView.Adapter<ListWardKSAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = listName[position]

        holder.textViewName.text = item.ward_name

        holder.textViewName.setOnClickListener {

            // Position is the bound one, so it indexes whatever listName held at bind time,
            // filtered or not.
            listener.onSelectedKSWard(item, position)

            dialog.dismiss()
        }

        // Show the check mark only on the selected row
        if (index!=null) {
            // Index 0 shows the icon only on the first row. A null index leaves each icon as the
            // layout or the holder's previous bind set it.
            if (position != index) {

                holder.checkIcon.visibility = View.GONE

            } else if (position == index) {

                holder.checkIcon.visibility = View.VISIBLE

            }
        }
    }

    /**
     * notifyDataSetChanged is needed because the mark is set only in onBindViewHolder; without it
     * the visible rows keep their old icons.
     */
    fun setIndex(indexSelected: Int) {
        this.index = indexSelected
        notifyDataSetChanged()
    }
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_prodicwar, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listName.size
    }

    interface OnViewSelectedListener {
        fun onSelectedKSWard(itemSelected: WardList, position: Int)
    }

    class ViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView){
        val textViewName = itemView.findViewById<TextView>(R.id.name)
        val checkIcon = itemView.findViewById<ImageView>(R.id.iconCheck)
    }

    /**
     * Stores the given list itself rather than a copy, then rebinds all rows.
     */
    fun filterList(filterdNames: ArrayList<WardList>) {
        this.listName = filterdNames
        notifyDataSetChanged()
    }

}
