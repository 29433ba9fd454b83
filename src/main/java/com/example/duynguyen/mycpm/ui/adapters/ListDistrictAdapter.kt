/*
 * Shows districts as a picker inside a dialog, each row with a name and a check icon that marks
 * the row at index. Tapping a name passes that district and its position to the listener, then
 * closes the dialog. setIndex moves the check mark by redrawing every row. The two-argument
 * filterList also opens the district dialog through AppDialog with this adapter.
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
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.example.duynguyen.mycpm.ui.retrofit.models.DistrictList

class ListDistrictAdapter(var listName:ArrayList<DistrictList>, val dialog: Dialog, var index:Int?,
                          val context: Context, val listener: OnViewSelectedListener): RecyclerView.Adapter<ListDistrictAdapter.ViewHolder>(){


    override fun onBindViewHolder(holder: ListDistrictAdapter.ViewHolder, position: Int) {

        val item = listName.get(position)

        holder.textViewName?.text = item.district_name
        // Only the name text takes the tap, and the listener runs before the dialog is dismissed.
        holder.textViewName?.setOnClickListener {
            listener?.onSelectedTTDis(item,position)
            dialog?.dismiss()
        }
        // The check mark is only updated once a selection exists
        if (index != null) {
            // For example, with index 2 row 2 shows the icon and rows 0, 1 and 3 hide it; while
            // index is null, rows keep the visibility from the layout or from an earlier bind.
            if (position != index) {
                holder.checkIcon.visibility = View.GONE

            } else holder.checkIcon.visibility = View.VISIBLE
        }
    }

    /**
     * index is a position in whatever list is current, so after the list is replaced the mark sits
     * on the district now at that position.
     */
    fun setIndex(indexSelected: Int) {
        index = indexSelected
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layous = LayoutInflater.from(context).inflate(R.layout.list_prodicwar, parent, false)
        return ViewHolder(layous)
    }

    override fun getItemCount(): Int {
        return listName.size
    }
    class ViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {

        val textViewName= itemView.findViewById(R.id.name) as TextView
        val checkIcon = itemView.findViewById(R.id.iconCheck) as ImageView
    }
    /**
     * This only swaps the list and redraws; the overload below also shows the dialog.
     */
    fun filterList(filterdNames: ArrayList<DistrictList>) {
        this.listName = filterdNames
        notifyDataSetChanged()
    }

    interface OnViewSelectedListener {
        fun onSelectedTTDis(itemSelected: DistrictList, position: Int)
    }

    /**
     * Puts [filterdNames] in the picker dialog; the caller shows it.
     */
    fun filterList(dialog: Dialog, filterdNames: ArrayList<DistrictList>, context: Context) {
        // The list is replaced and notified before the dialog is shown, so the dialog opens on the
        // new entries.
        listName = filterdNames
        notifyDataSetChanged()
        AppDialog.showDistrictDialog(dialog, context.getString(R.string.District), context, this)
    }
}
