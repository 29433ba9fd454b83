/*
 * Shows each AppList entry as a compact row with only its name and picture. A tap on the row
 * passes the entry and its bound position to the listener's single callback, onSelectedApp. Rows
 * come from list_backup_child, and the ViewHolder looks up the title, image and tap target once
 * per inflated row. The list is read only by position, so its order is the display order.
 */
package com.example.duynguyen.mycpm.ui.adapters

import android.app.Dialog
import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.AppList
import com.squareup.picasso.Picasso

import java.util.ArrayList

class ListBackupAdapter(val items: ArrayList<AppList>, val dialog: Dialog, val context: Context, val listener: OnViewSelectedListener) : RecyclerView.Adapter<ListBackupAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The parent supplies layout params only. RecyclerView attaches the row itself.
        val view = LayoutInflater.from(context).inflate(R.layout.list_backup_child, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.tvtitle.text = item.name
        // Images are cropped to 100x100. An empty image string skips the load, cancels the row's
        // earlier one and shows avaholder.
        if (item.image != "") {
            // The picture is resized and cropped to fill a 100x100 square, smaller than the
            // 150x150 used in the app list.
            Picasso.with(context).load(item.image).resize(100, 100).centerCrop().placeholder(R.drawable.avaholder).error(R.drawable.avaholder).into(holder._img)
        } else {
            Picasso.with(context).cancelRequest(holder._img)
            holder._img.setImageResource(R.drawable.avaholder)
        }
        holder._view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The position is the one captured when this row was bound.
                listener.onSelectedApp(item, position)
            }
        })
    }

    interface OnViewSelectedListener{
        fun onSelectedApp(itemSelected: AppList, position: Int)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvtitle: TextView = itemView.findViewById(R.id.title)
        val _img: ImageView = itemView.findViewById(R.id.img)
        /**
         * Taps are taken on the layout with id constraintLayout10, which acts as the whole row's
         * click target.
         */
        val _view: ConstraintLayout = itemView.findViewById(R.id.constraintLayout10)
    }
}
