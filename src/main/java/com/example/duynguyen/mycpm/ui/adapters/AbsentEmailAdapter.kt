/*
 * Shows a list of strings in a RecyclerView, one row per entry, each inflated from the
 * absent_email_child layout and written into its email_tv text view.
 */
package com.example.duynguyen.mycpm.ui.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.example.duynguyen.mycpm.R

class AbsentEmailAdapter(val items: ArrayList<String>) : RecyclerView.Adapter<AbsentEmailAdapter.ViewHolder>() {
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val emailstring = items[position]
        holder.emailtv.text = " $emailstring "
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.absent_email_child, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val emailtv = itemView.findViewById(R.id.email_tv) as TextView
    }
}
