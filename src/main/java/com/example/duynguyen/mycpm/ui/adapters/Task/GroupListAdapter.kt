/*
 * Shows a list of strings as HTML rows inside a dialog. Tapping a row's text passes that string
 * and its position to the listener, then closes the dialog.
 */
package com.example.duynguyen.mycpm.ui.adapters.Task

import android.app.Dialog
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.example.duynguyen.mycpm.R

class GroupListAdapter (val groupList: ArrayList<String>, val dialog: Dialog, var index : Int?, val context: Context, val listener: OnViewSelectedListener)
    : RecyclerView.Adapter<GroupListAdapter.ViewHolder>() {

    /**
     * Receives the raw, unparsed string and the adapter position it had when the row was bound.
     */
    interface OnViewSelectedListener {
        fun onSelectedGroup(itemSelected: String, position: Int)
    }
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewName = itemView.findViewById(R.id.name) as TextView
        val checkIcon = itemView.findViewById(R.id.iconCheck) as ImageView
    }
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.list_prodicwar, parent, false)
        return ViewHolder(v)
    }
   /**
    * Only the name text view takes clicks. The listener call happens before the dismiss, so the
    * caller gets the choice while the dialog is still showing.
    */
   override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val items = groupList[position]
        holder.textViewName.text = Html.fromHtml(items)
        holder.textViewName.setOnClickListener {
            listener.onSelectedGroup(items,position)
            this.dialog.dismiss()
        }
    }
    override fun getItemCount(): Int {
        return groupList.size
    }
}
