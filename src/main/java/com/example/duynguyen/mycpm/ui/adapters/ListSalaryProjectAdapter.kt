/*
 * Shows a list of names in a RecyclerView inside a dialog, and marks the row whose position equals
 * index with a check icon. Tapping a name passes the name and its position to the listener, then
 * closes the dialog. setIndex moves the mark and rebinds every row.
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

class ListSalaryProjectAdapter (
        val listName: ArrayList<String>,
        val dialog: Dialog,
        var index: Int?,
        val context: Context,
        val listener: OnViewSelectedListener
) : RecyclerView.Adapter<ListSalaryProjectAdapter.ViewHolder>() {

    /**
     * Stores the new marked position, then rebinds all rows so the old row hides its icon and the
     * new one shows it.
     */
    fun setIndex(indexSelected: Int) {
        index = indexSelected
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_prodicwar, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listName.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listName[position]
        holder.textViewName.text = item
        // The listener runs before the dialog closes. The position it gets is the one captured
        // when this row was bound.
        holder.textViewName.setOnClickListener {
            listener.onProjectSelected(item, position)
            dialog.dismiss()
        }
        // With index 2, row 2 shows the icon and every other row hides it. When index is null, the
        // icon's visibility is not set at all, so it stays as the layout or an earlier bind left
        // it.
        if (index != null) {
            if (index == null || position != index) {
                holder.checkIcon.setVisibility(View.GONE)
            } else {
                holder.checkIcon.setVisibility(View.VISIBLE)
            }
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewName: TextView = itemView.findViewById(R.id.name)
        val checkIcon: ImageView = itemView.findViewById(R.id.iconCheck)

    }
    interface OnViewSelectedListener {
        fun onProjectSelected(itemSelected: String, position: Int)
    }
}
