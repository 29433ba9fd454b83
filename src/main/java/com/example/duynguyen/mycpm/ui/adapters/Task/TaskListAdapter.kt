/*
 * Shows tasks in a RecyclerView. Each row has the task text parsed as HTML, plus the full name and
 * the date added as plain text. filterList swaps the backing list and redraws every row.
 */
package com.example.duynguyen.mycpm.ui.adapters.Task

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.Task

class TaskListAdapter(var items: ArrayList<Task>, val context: Context) : RecyclerView.Adapter<TaskListAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.task_list_child, parent, false)
        return ViewHolder(v)
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v){
        val view = v.findViewById<LinearLayout>(R.id._task_view)
        val name = v.findViewById<TextView>(R.id._task_fullname)
        val title = v.findViewById<TextView>(R.id._task_title)
        val date = v.findViewById<TextView>(R.id._task_date)
    }

    override fun getItemCount(): Int {
       return items.size
    }

    /**
     * The holder is nullable here, so each view is reached through safe calls; a null holder or
     * view is skipped instead of throwing.
     */
    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        var task = this.items[position]
        // Only the task body goes through Html.fromHtml; fullname and date_added are shown exactly
        // as stored.
        holder?.title?.text = Html.fromHtml(task.task)
        holder?.name?.text = task.fullname
        holder?.date?.text = task.date_added
        holder?.view?.setOnClickListener {

        }
    }

    /**
     * Takes the caller's list as is rather than copying it, so later changes the caller makes to
     * that list show up after the next notify. notifyDataSetChanged redraws all rows because
     * nothing tracks which items changed.
     */
    fun filterList(filterdNames: ArrayList<Task>) {
        this.items = filterdNames
        notifyDataSetChanged()
    }
}
