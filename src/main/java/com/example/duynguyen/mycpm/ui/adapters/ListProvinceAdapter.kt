/*
 * Lists ProvinceList entries in a dialog, one row per entry showing province_name and a check
 * icon. Tapping a row's name reports the entry and its position through onSelectedTTPro, then
 * dismisses the dialog. setIndex moves the check mark. filterList swaps in a new list and hands
 * the dialog, a title string and this adapter to AppDialog.showProvinceDialog.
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
import com.example.duynguyen.mycpm.ui.retrofit.models.ProvinceList
import kotlinx.android.synthetic.main.list_prodicwar.view.*

class ListProvinceAdapter(var listName: ArrayList<ProvinceList>,
                                        val dialog: Dialog,
                                        var index: Int?=null,
                                        val context : Context,
                                        val listener: OnViewSelectedListener) :
        RecyclerView.Adapter<ListProvinceAdapter.ViewHolder>() {

    // Rebinds every row so the old check clears; moving from 2 to 5 redraws row 2 as GONE and row
    // 5 as VISIBLE.
    fun setIndex(indexSelected: Int){
        index = indexSelected
        notifyDataSetChanged()
    }

    interface OnViewSelectedListener {
        fun onSelectedTTPro(itemSelected: ProvinceList, position: Int)

    }

    class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewName: TextView = itemView.name
        val checkIcon: ImageView = itemView.iconCheck
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listName.get(position)
        holder.textViewName.text = item.province_name
        // Only the name view gets the click; the listener runs before the dialog closes, with the
        // position captured at bind time.
        holder.textViewName.setOnClickListener {
            listener.onSelectedTTPro(item, position)
            dialog.dismiss()
        }

        // With index null the icon's visibility is left as the inflated or recycled view had it.
        if (index != null) {
            if (index == null || position != index)  holder.checkIcon.visibility = View.GONE
            else holder.checkIcon.visibility = View.VISIBLE

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.list_prodicwar, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return listName.size
    }

    /**
     * Puts [filterdNames] in the picker dialog; the caller shows it.
     */
    fun filterList(dialog: Dialog, filterdNames: ArrayList<ProvinceList>, context: Context) {
        // The list reference itself is replaced and index is not reset, so the check stays on the
        // same position in the new list.
        listName = filterdNames
        notifyDataSetChanged()
        AppDialog.showProvinceDialog(dialog, context.getString(R.string.Province_City), context, this)
    }
}
