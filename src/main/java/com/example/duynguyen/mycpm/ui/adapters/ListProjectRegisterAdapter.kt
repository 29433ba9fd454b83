/*
 * Shows project names in a dialog with a check icon on the row at index. Tapping a name tells the
 * listener which project and position were chosen, then dismisses the dialog. The list is fixed at
 * construction, so index always refers to a position in that same list. setIndex redraws every row
 * to move the icon.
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
import com.example.duynguyen.mycpm.ui.retrofit.models.ProjectList

import java.util.ArrayList

class ListProjectRegisterAdapter(val listName: ArrayList<ProjectList>, val dialog: Dialog, var index: Int?,
                                 val context: Context, val listener: OnViewSelectedListener): RecyclerView.Adapter<ListProjectRegisterAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listName[position]
        holder.textViewName.text = item.project_name

        // The listener is called first and dismiss second, so the callback runs before the dialog
        // closes.
        holder.textViewName.setOnClickListener{
            this.listener.onSelected(item, position)
            this.dialog.dismiss()

        }

        // The local copy allows the smart cast. When index is null, no row's icon visibility is
        // changed. For example, after setIndex(0) each row is rebound, showing the icon on the
        // first row and hiding it on all others.
        val index = this.index
        if (index != null) {
            if (index == position){
                holder.checkIcon.visibility = View.VISIBLE
            }
            else {
                holder.checkIcon.visibility = View.GONE
            }
        }

    }

    fun setIndex(indexSelected: Int) {
        this.index = indexSelected
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflate the layout, initialize the View Holder
        val itemView = LayoutInflater.from(context).inflate(R.layout.list_prodicwar, parent, false)
        return ViewHolder(itemView)
    }


    interface OnViewSelectedListener {
        fun onSelected(itemSelected: ProjectList, position: Int)
    }

    class ViewHolder(itemView: View ) : RecyclerView.ViewHolder(itemView) {

        val textViewName = itemView.findViewById(R.id.name) as TextView
        val checkIcon = itemView.findViewById(R.id.iconCheck) as ImageView
    }

    override fun getItemCount(): Int {
        return listName.size
    }

}
