/*
 * Displays a list of notifications with no click handling. Each row shows the title and a second
 * line built from fullname and date_added.
 */
package com.example.duynguyen.mycpm.ui.adapters

import android.app.Dialog
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.Notification

import java.util.ArrayList

class ListNotifAdapter(val listName: ArrayList<Notification>, val dialog: Dialog,
                       val context: Context): RecyclerView.Adapter<ListNotifAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listName[position]
        holder.tvtitle.text = item.title

        // The two fields are joined with " - ", so fullname "A" and date_added "B" show as "A -
        // B".
        val des = item.fullname + " - "+item.date_added

        holder.tvdes.text = des

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflate the layout, initialize the View Holder
        val itemView = LayoutInflater.from(context).inflate(R.layout.list_notif_child, parent, false)
        return ViewHolder(itemView)
    }


    class ViewHolder(itemView: View ) : RecyclerView.ViewHolder(itemView) {

        val tvtitle = itemView.findViewById(R.id.notif_title) as TextView
        val tvdes = itemView.findViewById(R.id.notif_des) as TextView

    }

    /**
     * The size is read on every call, so it follows any change made to the same ArrayList object.
     */
    override fun getItemCount(): Int {
        return listName.size
    }


}
