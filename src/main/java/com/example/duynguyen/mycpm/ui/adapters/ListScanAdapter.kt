/*
 * Shows scanned devices as rows with name, code and full name, plus a status label and a coloured
 * status line. The label and colours come from is_checked, hasChanged and device_status. Tapping a
 * row passes its ScanDetail and position to the listener. filterList swaps the backing list and
 * rebinds everything, and later taps index into the new list.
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
import com.example.duynguyen.mycpm.ui.retrofit.models.ScanDetail

/**
 * items is a var so that filterList can point the adapter at a different list. The adapter holds
 * that reference and does not copy it.
 */
class ListScanAdapter (
        var items: ArrayList<ScanDetail>,
        val context: Context,
        val listener: OnViewSelectedListener
) : RecyclerView.Adapter<ListScanAdapter.ViewHolder>(){
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.listscan_child, parent, false)
        return ViewHolder(view)
    }

    /**
     * holder is nullable here, and every view access goes through ?., so a null holder leaves
     * nothing set. items[position] is still read first.
     */
    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        val item = items[position]
        // Each bind sets a new click listener, which replaces the one left on a recycled view. It
        // captures item and position as they were at this bind.
        holder?.view?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                listener.onSelected(item, position)
            }
        })
        holder?.name?.text = item.device_name
        holder?.code?.text = item.device_code
        holder?.fullname?.text = item.fullname

        // is_checked "0" means not yet checked: the line is red and the label uses the booking
        // shape. hasChanged only picks the text. Any other is_checked value, null included, takes
        // the checked branch.
        if (item.is_checked == "0") {
            if (item.hasChanged) {
                holder?.listscan_statusdes?.text = "Đang làm"
                holder?.listscan_statusdes?.setBackgroundResource(R.drawable.shape_button_booking)
                holder?.linestatus?.setBackgroundColor(ContextCompat.getColor(context, R.color.colorRed))
            } else {
                holder?.listscan_statusdes?.text = "Chưa kiểm tra"
                holder?.listscan_statusdes?.setBackgroundResource(R.drawable.shape_button_booking)
                holder?.linestatus?.setBackgroundColor(ContextCompat.getColor(context, R.color.colorRed))
            }
        } else {
            // For checked items, device_status "1" gives a green label. "2" gives a blue label but
            // a green line. Any other value falls back to the same look as "1". Every branch sets
            // the text and both backgrounds, so a recycled row never keeps an earlier row's
            // colours.
            if (item.device_status == "1") {
                /* Color green */
                holder?.listscan_statusdes?.text = "Đã kiểm tra"
                holder?.listscan_statusdes?.setBackgroundResource(R.drawable.shape_button_green)
                holder?.linestatus?.setBackgroundColor(ContextCompat.getColor(context, R.color.colorGreen))
            } else if (item.device_status == "2") {
                /* Color blue */
                holder?.listscan_statusdes?.text = "Không tìm thấy"
                holder?.listscan_statusdes?.setBackgroundResource(R.drawable.shape_button_blue)
                holder?.linestatus?.setBackgroundColor(ContextCompat.getColor(context, R.color.colorGreen))
            } else {
                holder?.listscan_statusdes?.text = "Đã kiểm tra"
                holder?.listscan_statusdes?.setBackgroundResource(R.drawable.shape_button_green)
                holder?.linestatus?.setBackgroundColor(ContextCompat.getColor(context, R.color.colorGreen))
            }
        }
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val view: ConstraintLayout = v.findViewById(R.id.listscan_view)
        val name: TextView = v.findViewById(R.id.listscan_name)
        val linestatus: ConstraintLayout = v.findViewById(R.id.linestatus)
        val fullname: TextView = v.findViewById(R.id.listscan_fullname);
        val code: TextView = v.findViewById(R.id.listscan_code)
        val status: ImageView = v.findViewById(R.id.listscan_status)
        val listscan_statusdes: TextView = v.findViewById(R.id.listscan_statusdes)
    }
    /**
     * The given list replaces items by reference, then every row is rebound. Positions passed to
     * onSelected after this refer to the new list.
     */
    fun filterList(filterdNames: ArrayList<ScanDetail>) {
        this.items = filterdNames
        notifyDataSetChanged()
    }
    /**
     * Called when a row is tapped, with the tapped ScanDetail and its position in the current
     * items.
     */
    interface OnViewSelectedListener {
        fun onSelected(itemSelected: ScanDetail, position: Int)
    }
}
