/*
 * Shows backup plans as store rows: name, codes, address and a colored status stripe. Taps go to
 * the listener for every plan except those whose plan_status is "1". The stripe color is chosen on
 * each bind from plan_status and is_fix. filterList swaps in a new list and redraws all rows, so
 * the positions sent to the listener are positions in the list that was current at bind time.
 */
package com.example.duynguyen.mycpm.ui.adapters

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.PlanBackup

import java.util.ArrayList

class ListPlanBackupAdapter(var items : ArrayList<PlanBackup>,
                            val context : Context, val listener: OnViewSelectedListener): RecyclerView.Adapter<ListPlanBackupAdapter.ViewHolder>(){

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val v = LayoutInflater.from(context).inflate(R.layout.list_planbackup_child, parent, false)
        return ViewHolder(v)
    }


    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        val item = items[position]
        // The status check uses the item captured at this bind, so the status tested is the same
        // one the row displays.
        holder?.view?.setOnClickListener(object : View.OnClickListener{ 
            override fun onClick(view: View) {
                // Plans with status "1" are not selectable
                if (item.plan_status != "1") {
                    this@ListPlanBackupAdapter.listener.onSelected(item, position)
                }

            }

        })

        holder?.store_name?.text = item.store_name
        // The two codes are joined by one space, so store_code "S1" and store_customer_code "C9"
        // show as "S1 C9".
        holder?.store_code?.text = item.store_code+" "+item.store_customer_code
        holder?.store_address?.text = item.store_address_raw

        // Only two cases differ from blue. Status "0" with is_fix "1" gives orange, and status "1"
        // gives yellow. Status "0" with any other is_fix gives blue, as do "2", "3" and every
        // other value. The values are compared as exact strings, so "00" or " 0" also end up blue.
        if (item.plan_status == "0"){
            if (item.is_fix == "1"){
                holder?.store_status?.setBackgroundColor(ContextCompat.getColor(context, R.color.colorOrange))
            }else{
                holder?.store_status?.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBlue))
            }
        } else {
            if (item.plan_status == "1"){
                holder?.store_status?.setBackgroundColor(ContextCompat.getColor(context, R.color.colorYellow))
            } else {
                if (item.plan_status == "2"){
                    holder?.store_status?.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBlue))
                }else {
                    if (item.plan_status == "3") {
                        holder?.store_status?.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBlue))
                    } else {
                        holder?.store_status?.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBlue))
                    }
                }
            }
        }

    }

    interface OnViewSelectedListener {
        fun onSelected(itemSelected: PlanBackup, position: Int)

    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val view  = v.findViewById<ConstraintLayout>(R.id.position_plan)
        val store_status = v.findViewById<ImageView>(R.id.main_recyclerview_linestatus)
        val store_name = v.findViewById<TextView>(R.id.main_recyclerview_storename)
        val store_code = v.findViewById<TextView>(R.id.main_recyclerview_storecode)
        val store_address = v.findViewById<TextView>(R.id.main_recyclerview_storeaddress)
        val store_rate = v.findViewById<ImageView>(R.id.main_recyclerview_storerate)
    }

    /**
     * Only the reference is replaced, so later changes to the previous list no longer affect what
     * is shown.
     */
    fun filterList(filterdNames: ArrayList<PlanBackup>) {
        this.items = filterdNames
        notifyDataSetChanged()
    }
}
