/*
 * Shows each AppList entry as a row with its name, version, update date, HTML-rendered description
 * and a picture, and turns taps into listener calls. A tap on the row passes the entry and its
 * position to onSelectedApp. A tap on the download button checks which of app_store, play_store
 * and file are non-empty and stores the matching labels in ACTION. It then opens an AlertDialog
 * built from ACTION, and the chosen label goes to onSelectedDown. ACTION is the only state shared
 * between the click handler and the dialog code, so it must be assigned before the dialog is
 * built.
 */
package com.example.duynguyen.mycpm.ui.adapters

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.AppList
import com.squareup.picasso.Picasso

import java.util.ArrayList

class ListAppAdapter(val items: ArrayList<AppList>, val dialog: Dialog, val context: Context, val listener: OnViewSelectedListener) : RecyclerView.Adapter<ListAppAdapter.ViewHolder>() {
    /**
     * Labels for the next download dialog. Every click branch assigns it right before calling
     * chooseImgfromGalerry, which reads it with !!, so building the dialog before any assignment
     * would throw.
     */
    private var ACTION: Array<String>? = null
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.tvtitle.text = item.name
        // Version and date get fixed text prefixes. A null value would be appended as the text
        // "null".
        holder.tvver.text = "Phiên bản: "+item.version
        holder.tvdate.text = "Ngày cập nhật: "+item.date_update
        // Html.fromHtml turns the description's markup into styled text rather than showing the
        // raw tags.
        holder.tvverdes.text = Html.fromHtml(item.description)
        // An empty image string skips the Picasso load, so Picasso is never given an empty path: it
        // cancels the row's earlier load and shows avaholder, as placeholder and error do.
        if (item.image != "") {
            // centerCrop after resize fills the 150x150 box and trims what overflows, so pictures
            // of any aspect ratio show at the same size.
            Picasso.with(context).load(item.image).resize(150, 150).centerCrop().placeholder(R.drawable.avaholder).error(R.drawable.avaholder).into(holder._img)
        } else {
            Picasso.with(context).cancelRequest(holder._img)
            holder._img.setImageResource(R.drawable.avaholder)
        }
        // The checks run from three stores down to one, and the first match returns. Example:
        // app_store and file set, play_store empty gives the labels iOS and APK from the third
        // check. If all three are empty, no branch matches and the click does nothing.
        holder.btndown.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if(item.app_store != "" && item.play_store != "" && item.file != ""){
                    ACTION = arrayOf("iOS", "Android", "APK")
                    chooseImgfromGalerry(item)
                    return
                }
                if(item.app_store != "" && item.play_store != ""){
                    ACTION = arrayOf("iOS", "Android")
                    chooseImgfromGalerry(item)
                    return
                }
                if(item.app_store != "" && item.file != ""){
                    ACTION = arrayOf("iOS", "APK")
                    chooseImgfromGalerry(item)
                    return
                }
                if(item.play_store != "" && item.file != ""){
                    ACTION = arrayOf("Android", "APK")
                    chooseImgfromGalerry(item)
                    return
                }
                if(item.app_store != ""){
                    ACTION = arrayOf("iOS")
                    chooseImgfromGalerry(item)
                    return
                }
                if(item.play_store != ""){
                    ACTION = arrayOf("Android")
                    chooseImgfromGalerry(item)
                    return
                }
                if(item.file != ""){
                    ACTION = arrayOf("APK")
                    chooseImgfromGalerry(item)
                    return
                }
            }
        })
        holder._view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The position is the one captured when this row was bound.
                listener.onSelectedApp(item, position)
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The parent is passed only so the row gets layout params. attachToRoot is false because
        // RecyclerView adds the view itself.
        val view = LayoutInflater.from(context).inflate(R.layout.list_app_child, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * onSelectedDown receives one of the labels iOS, Android or APK. onSelectedApp receives the
     * row's entry and its bound position.
     */
    interface OnViewSelectedListener{
        fun onSelectedDown(from: String, itemSelected: AppList)
        fun onSelectedApp(itemSelected: AppList, position: Int)
    }

    /**
     * Looks up the row's views once per inflated layout, so rebinding a recycled row does not
     * search the view tree again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvtitle: TextView = itemView.findViewById(R.id.title)
        val tvver: TextView =  itemView.findViewById(R.id.version)
        val tvdate: TextView = itemView.findViewById(R.id.date)
        val btndown: TextView = itemView.findViewById(R.id.down)
        val tvverdes: TextView = itemView.findViewById(R.id.verdes)
        val _img: ImageView = itemView.findViewById(R.id.img)
        val _view: ConstraintLayout = itemView.findViewById(R.id.listapp_view)
    }

    /**
     * Each call builds and shows a new dialog from the current ACTION labels.
     */
    private fun chooseImgfromGalerry(itemSelected: AppList) {
        val builder = AlertDialog.Builder(context)
        setupDialog(builder, ACTION!!, itemSelected)
        builder.show()
    }

    /**
     * The tapped index i is mapped back to its label name[i], and the label decides what reaches
     * onSelectedDown. The order of the labels in the array therefore does not change which store
     * is reported. The dialog is dismissed after the listener call.
     */
    private fun setupDialog(builder: AlertDialog.Builder, name: Array<String>, itemSelected: AppList) {
        builder.setTitle("Chọn nơi bạn muốn tải")
        builder.setItems(name, object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                when (name[i]) {
                    "APK" -> {
                        listener.onSelectedDown("APK", itemSelected)
                        di.dismiss()
                    }
                    "iOS" -> {
                        listener.onSelectedDown("iOS", itemSelected)
                        di.dismiss()
                    }
                    "Android" -> {
                        listener.onSelectedDown("Android", itemSelected)
                        di.dismiss()
                    }
                }
            }
        })
    }
}
