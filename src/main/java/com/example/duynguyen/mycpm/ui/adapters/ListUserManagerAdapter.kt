/*
 * Lists User entries in a RecyclerView, one row per user showing a combined name and code line
 * plus a phone number, and reports taps to the listener. RecyclerView calls getItemCount,
 * onCreateViewHolder and onBindViewHolder as usual, while filterList lets the caller swap in a
 * narrower list. After that, every later bind reads the new list.
 */
package com.example.duynguyen.mycpm.ui.adapters

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.User

import java.util.ArrayList

class ListUserManagerAdapter(var items: ArrayList<User>, val context: Context, val listener: OnViewSelectedListener)  :

    RecyclerView.Adapter<ListUserManagerAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    interface OnViewSelectedListener {
        fun onSelected(itemSelected: User, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_user_child, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        val listUser = items[position]

        // The click is set on the ConstraintLayout with id position_user, not on itemView, so only
        // that view's area reports the tap.
        holder?.view?.setOnClickListener { listener.onSelected(listUser,position) }

        // Joins the two fields with " - ", so fullname "A" and usercode "7" display as "A - 7".
        val name = listUser.fullname + " - " + listUser.usercode

        holder?.name?.text = name
        holder?.phone?.text = listUser.telephone

    }


    class ViewHolder(v : View) : RecyclerView.ViewHolder(v){
        val view = v.findViewById<ConstraintLayout>(R.id.position_user)
        val name = v.findViewById<TextView>(R.id.tvName)
        val phone = v.findViewById<TextView>(R.id.tvPhone)
    }

    /**
     * The adapter keeps the list reference it is given rather than a copy, and
     * notifyDataSetChanged rebinds every row, so positions sent to the listener then index the
     * filtered list.
     */
    fun filterList(filterdNames: ArrayList<User>) {
        this.items = filterdNames
        notifyDataSetChanged()
    }

}
