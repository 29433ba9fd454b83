/*
 * Shows districts in a dialog, one name per row, with a check icon on the row whose position
 * equals index. Tapping a name passes that district and its position to the listener and then
 * closes the dialog. setIndex and filterList both change state and then redraw every row through
 * notifyDataSetChanged. filterList does not clear index, so index then points to a position in the
 * new list.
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
import com.example.duynguyen.mycpm.ui.retrofit.models.DistrictList

import java.util.ArrayList

class ListDistrictNOAdapter(var listName: ArrayList<DistrictList>, val dialog: Dialog, var index: Int?,
                            val context: Context, val listener: OnViewSelectedListener):
        RecyclerView.Adapter<ListDistrictNOAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listName[position]
        holder.textViewName.text = item.district_name

        // The listener runs before dismiss, so it is called while the dialog is still showing.
        holder.textViewName.setOnClickListener{
            this.listener.onSelectedNODis(item, position)
            this.dialog.dismiss()

        }

        // Copied into a local so the null check can smart-cast. When index is null, the icon keeps
        // whatever visibility the row already had. For example, index 2 shows the icon on row 2
        // and hides it on every other row as each one is bound.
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
        fun onSelectedNODis(itemSelected: DistrictList, position: Int)
    }

    class ViewHolder(itemView: View ) : RecyclerView.ViewHolder(itemView) {

        val textViewName = itemView.findViewById(R.id.name) as TextView
        val checkIcon = itemView.findViewById(R.id.iconCheck) as ImageView
    }

    override fun getItemCount(): Int {
        return listName.size
    }

    fun filterList(filterdNames: ArrayList<DistrictList>) {
        this.listName = filterdNames
        notifyDataSetChanged()
    }

}
