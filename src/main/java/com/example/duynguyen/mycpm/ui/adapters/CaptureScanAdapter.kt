/*
 * Backs an AdapterView with ImgUpload items whose uri is a local file path, loading each image
 * from that File with Picasso. Rows are inflated only when no recycled view is given, and their
 * two ImageViews are cached in a ViewHolder kept as the view's tag. Uploaded items get a green
 * frame and no delete icon, while pending ones get a red frame and a visible delete icon. Taps on
 * the delete icon and on the image go to the listener with the item and its position.
 */
package com.example.duynguyen.mycpm.ui.adapters

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.ImgUpload
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

import java.io.File

class CaptureScanAdapter(context: Context,
                         layoutId: Int, val custom_item: ArrayList<ImgUpload>,
                         val listener: OnViewSelectedListener)
    : ArrayAdapter<ImgUpload>(context, layoutId, custom_item) {

    interface OnViewSelectedListener {
        public fun onSelected(itemSelected: ImgUpload, position: Int)
        public fun onSelectedImg(itemSelected: ImgUpload, position: Int)
    }


    class ViewHolder {
        internal var del: ImageView? = null
        internal var img: ImageView? = null
    }

    private val activityContext: Context = context
    val customLayoutID: Int = layoutId
    /**
     * Every call rebinds both click listeners, replacing those from the view's previous item, so a
     * recycled row reports its current item and position.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var recycled = convertView
        var holder: ViewHolder

        if (recycled == null) {
            val inflater = (activityContext as Activity).layoutInflater
            recycled = inflater.inflate(customLayoutID, parent, false)

            holder = ViewHolder()
            holder.img = recycled!!.findViewById(R.id.img_item) as ImageView?
            holder.del = recycled.findViewById(R.id.img_del) as ImageView?

            recycled.tag = holder
        } else {
            holder = recycled.tag as ViewHolder
        }

        val item = custom_item[position]

        // Wrapping uri in a File makes Picasso read it as a filesystem path rather than parse it
        // as a URI string.
        val path: File = File(item.uri)
        Picasso.with(context).load(path).resize(400, 400).centerInside()
                .placeholder(R.drawable.logolaunchhaha).memoryPolicy(MemoryPolicy.NO_CACHE)
                .error(R.drawable.logolaunchhaha).into(holder.img)

        // Uploaded images can no longer be deleted
        when {
            item.is_upload -> {
                holder.del?.visibility = View.GONE
                holder.img?.setBackgroundResource(R.drawable.image_border_green)
            }
            else -> {
                holder.del?.visibility = View.VISIBLE
                holder.img?.setBackgroundResource(R.drawable.image_border_red)
            }
        }

        holder.del?.setOnClickListener {
            listener.onSelected(item, position)
        }

        holder.img?.setOnClickListener {
            listener.onSelectedImg(item, position)
        }

        return recycled
    }
}
