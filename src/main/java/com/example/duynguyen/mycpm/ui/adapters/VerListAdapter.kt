/*
 * Shows a list of app versions, each row with the version name, the date added and a plain-text
 * description. Rows have no click handling, and binding is the only work done after inflation.
 */
package com.example.duynguyen.mycpm.ui.adapters

import android.app.Dialog
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.VersionLists

import java.util.ArrayList

class VerListAdapter(val listName: ArrayList<VersionLists>, val dialog: Dialog, val context: Context) : RecyclerView.Adapter<VerListAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var lists =listName[position]

        holder.tvver.text = lists.version
        holder.tvdate.text = lists.date_added
        // Writes the raw description to the log at error level under a fixed tag on every bind.
        Log.e("html09", lists.description)
        // fromHtml parses the markup into styled text, and toString keeps only the characters.
        // Tags therefore disappear and formatting is lost: for example, "<b>Fixes</b>" shows as
        // "Fixes".
        val str = Html.fromHtml(lists.description)
        holder.tvdes.text = str.toString()
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): VerListAdapter.ViewHolder {
        var inflater = LayoutInflater.from(context)
        var view = inflater.inflate(R.layout.version_list_child, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = listName.size

    class ViewHolder (itemView: View): RecyclerView.ViewHolder(itemView){
        val tvver: TextView = itemView.findViewById(R.id.ver)
        val tvdate: TextView = itemView.findViewById(R.id.date)
        val tvdes: TextView = itemView.findViewById(R.id.des)
    }
}
