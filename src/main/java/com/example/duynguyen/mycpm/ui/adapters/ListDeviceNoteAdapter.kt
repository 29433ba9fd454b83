/*
 * Shows device notes as read-only rows of date added and note text. items is a val with no setter
 * method, so the list given at construction is the only one shown, and no click handler is
 * attached to the rows.
 */
package com.example.duynguyen.mycpm.ui.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.DeviceNote

class ListDeviceNoteAdapter(val items: ArrayList<DeviceNote>, val context: Context, val listener: OnViewSelectedListener)
    : RecyclerView.Adapter<ListDeviceNoteAdapter.ViewHolder>() {
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListDeviceNoteAdapter.ViewHolder {
        val layout = LayoutInflater.from(context).inflate(R.layout.device_note_child, parent, false)
        return ViewHolder(layout)
    }

    /**
     * With a nullable holder and nullable views, a missing view only skips its field rather than
     * failing the bind.
     */
    override fun onBindViewHolder(holder: ListDeviceNoteAdapter.ViewHolder?, position: Int) {
        val note = items.get(position)
        holder?.date?.text = note.date_added
        holder?.des?.text = note.note
    }


    class ViewHolder(v: View): RecyclerView.ViewHolder(v) {
        /**
         * The date is shown in the view with id tvTitle, and the note text is shown in
         * tvDescription.
         */
        val date = v.findViewById(R.id.tvTitle) as TextView?
        val des = v.findViewById(R.id.tvDescription) as TextView?
    }

    interface OnViewSelectedListener {
        fun onSelected(itemSelected: DeviceNote, position: Int)
    }
}
