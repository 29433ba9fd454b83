/*
 * Lists Device entries in a RecyclerView, one row per device showing its name and code, and passes
 * a tapped row's device and position to the listener. RecyclerView gets the row count from
 * getItemCount, builds rows in onCreateViewHolder and fills them in onBindViewHolder. The items
 * list is the caller's list, read on each bind.
 */
package com.example.duynguyen.mycpm.ui.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.Device

import java.util.ArrayList

class ListUserDeviceAdapter(var items: ArrayList<Device>, val context: Context, val listener: OnViewSelectedListener)  :

    RecyclerView.Adapter<ListUserDeviceAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    interface OnViewSelectedListener {
        fun onSelected(itemSelected: Device, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_user_device_child, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        val listDevices = items[position]

        holder?.name?.text = listDevices.device_name
        holder?.code?.text = listDevices.device_code
        // The lambda captures the Device and position of this bind; a recycled holder gets a new
        // listener each time it is rebound.
        holder?.itemView?.setOnClickListener { listener.onSelected(listDevices, position) }

    }


    class ViewHolder(v : View) : RecyclerView.ViewHolder(v){
        val name = v.findViewById<TextView>(R.id.tvName)
        val code = v.findViewById<TextView>(R.id.tvCode)
    }

}
