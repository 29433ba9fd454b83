/*
 * Shows one RecyclerView row per ImageType, with its image_type name and a check icon that sums up
 * the upload state of its data_upload entries. Tapping a row passes the bound item and its
 * position to the listener. The icon is hidden when data_upload is null or empty; otherwise it
 * shows red or green depending on whether every entry has been uploaded.
 */
package com.example.duynguyen.mycpm.ui.adapters

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.ImageType

class CaptureBackupAdapter(val items: ArrayList<ImageType>,
                           val context: Context,
                           val listener: OnViewSelectedListener)
    : RecyclerView.Adapter<CaptureBackupAdapter.ViewHolder>() {

    /**
     * Receives the ImageType and adapter position of a tapped row.
     */
    interface OnViewSelectedListener {
        public fun onSelected(itemSelected: ImageType, position: Int)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(
                R.layout.capturebackup_recyclerview_child, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        val item = items[position]

        holder?.view?.setOnClickListener {
            listener.onSelected(item, position)
        }

        holder?.name?.apply { text = item.image_type }

        // Red check if any image is not uploaded yet, green otherwise
        if (item.data_upload != null && !item.data_upload!!.isEmpty()) {
            // The loop paints green for each uploaded entry and, at the first entry not uploaded,
            // paints red and stops, so red wins. For entries [uploaded, not uploaded, uploaded]
            // the icon goes green, then red, and the loop breaks with red showing.
            for (upload in item.data_upload!!) {
                if (!upload.is_upload) {
                    holder?.checkImg?.visibility = View.VISIBLE
                    holder?.checkImg?.setImageResource(R.drawable.iconcheckred)
                    break
                }
                if (upload.is_upload) {
                    holder?.checkImg?.visibility = View.VISIBLE
                    holder?.checkImg?.setImageResource(R.drawable.iconcheckgreen)
                    continue
                }
            }
        }
        else {
            holder?.checkImg?.visibility = View.GONE
        }
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val view: ConstraintLayout? = v.findViewById(R.id.capture_child_view) as ConstraintLayout?
        val name: TextView? = v.findViewById(R.id.capture_child_title) as TextView?
        val checkImg: ImageView? = v.findViewById(R.id.capture_child_check) as ImageView?
    }
}
