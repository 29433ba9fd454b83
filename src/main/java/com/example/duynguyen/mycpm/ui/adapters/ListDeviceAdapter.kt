/*
 * Lists devices by name and code, and sends a tap on a row to the listener with that device and
 * its position. filterList replaces the backing list and redraws every row.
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
import com.example.duynguyen.mycpm.ui.retrofit.models.Device

class ListDeviceAdapter(var items: ArrayList<Device>, val context: Context, val listener: OnViewSelectedListener)
    : RecyclerView.Adapter<ListDeviceAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layous = LayoutInflater.from(context).inflate(R.layout.list_device_child, parent, false)
        return ViewHolder(layous)
    }

    /**
     * The holder and its views are nullable here, so a view missing from the row layout leaves
     * that field unset instead of throwing.
     */
    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        val item = items.get(position)
        holder?.view?.setOnClickListener { listener.onSelectedDevice(item,position) }
        holder?.name?.text = item.device_name
        holder?.des?.text = item.device_code
    }


    class ViewHolder(v: View): RecyclerView.ViewHolder(v) {
        /**
         * The nullable casts allow the row layout to lack any of these ids, and binding then skips
         * that view.
         */
        val view = v.findViewById(R.id.position_device) as ConstraintLayout?
        val name = v.findViewById(R.id.tvName) as TextView?
        val des = v.findViewById(R.id.tvDes) as TextView?
    }


    fun filterList(filterdNames: ArrayList<Device>) {
        this.items = filterdNames
        notifyDataSetChanged()
    }

    interface OnViewSelectedListener {
        fun onSelectedDevice(itemSelected: Device, position: Int)
    }
}
