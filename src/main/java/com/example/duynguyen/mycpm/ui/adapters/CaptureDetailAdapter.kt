/*
 * Backs an AdapterView with ImgUpload items, drawing each image with Picasso from its uri string
 * and framing it green when uploaded and red otherwise. getView inflates a row only when no
 * recycled view is supplied, caching the two ImageViews in a ViewHolder stored as the view's tag
 * so that later calls skip findViewById. Taps on the delete icon and on the image go to two
 * separate listener methods, each given the item and its position.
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

/**
 * layoutId is the row layout and must contain img_item and img_del. context must be an Activity,
 * because getView casts it to get the inflater.
 */
class CaptureDetailAdapter(context: Context,
                           layoutId: Int, val custom_item: ArrayList<ImgUpload>,
                           val listener: OnViewSelectedListener)
    : ArrayAdapter<ImgUpload>(context, layoutId, custom_item) {

    interface OnViewSelectedListener {
        public fun onSelected(itemSelected: ImgUpload, position: Int)
        /**
         * onSelected fires for the delete icon and onSelectedImg for the image itself.
         */
        public fun onSelectedImg(itemSelected: ImgUpload, position: Int)
    }


    class ViewHolder {
        internal var del: ImageView? = null
        internal var img: ImageView? = null
    }

    private val activityContext: Context = context
    val customLayoutID: Int = layoutId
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

        val path: String = item.uri
        // MemoryPolicy.NO_CACHE makes Picasso skip its memory cache lookup, so an image rewritten
        // at the same uri is decoded again; the placeholder is shown while loading and the same
        // drawable is shown on error.
        Picasso.with(context).load(path).resize(400, 400).centerInside()
                .placeholder(R.drawable.logolaunchhaha).memoryPolicy(MemoryPolicy.NO_CACHE)
                .error(R.drawable.logolaunchhaha).into(holder.img)

        when {
            item.is_upload -> holder.img?.setBackgroundResource(R.drawable.image_border_green)
            else -> holder.img?.setBackgroundResource(R.drawable.image_border_red)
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
