/*
 * Lists ItemSelectUser names in a RecyclerView shown inside a dialog. Tapping a row passes the
 * item and its position to the listener, then closes the dialog. filterList swaps the backing list
 * and hands this adapter to AppDialog.showSelectUserDialog, so the dialog built there lists the
 * filtered items.
 */
package com.example.duynguyen.mycpm.ui.adapters

import android.app.Dialog
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.example.duynguyen.mycpm.ui.retrofit.models.ItemSelectUser

class ListSelectUserAdapter (var listName:ArrayList<ItemSelectUser>, val dialog: Dialog, val context: Context, val listener: OnViewSelectedListener) : RecyclerView.Adapter<ListSelectUserAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_selectuser_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listName.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listName[position]
        holder.textViewName.text = item.name
        // The click handler closes the dialog given to the constructor. This may not be the dialog
        // later passed to filterList.
        holder.view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                listener.onSelectedItemUser(item, position)
                dialog.dismiss()
            }
        })
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val view: RelativeLayout = itemView.findViewById(R.id.view_selected)
        val textViewName: TextView = itemView.findViewById(R.id.name)
    }

    interface OnViewSelectedListener {
        fun onSelectedItemUser(itemSelected: ItemSelectUser, position: Int)
    }

    /**
     * Puts [filterdNames] in the picker dialog; the caller shows it.
     */
    fun filterList(dialog: Dialog, filterdNames: ArrayList<ItemSelectUser>, context: Context) {
        // The list is replaced by reference, and all rows are rebound against it. Tap positions
        // then refer to the filtered list.
        listName = filterdNames
        notifyDataSetChanged()
        // Passes the dialog and context given to this call, not the constructor's, along with an
        // empty string and this adapter.
        AppDialog.showSelectUserDialog(dialog, "", context, this)
    }
}
