/*
 * Shows the details of one app passed in through a bundle extra, and lets the user open or copy
 * its store or file links. onCreate reads the serialized AppList, fills the header views through
 * setupUI and lists its versions in a RecyclerView. The download button builds ACTION from
 * whichever of the three links are non-empty, then chooseImgfromGalerry shows a dialog of those
 * labels through setupDialog. Picking a label opens a second dialog whose two entries either
 * browse to the matching link or copy it to the clipboard. The appdetail and ACTION fields carry
 * this state between the click handlers.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.text.Html

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.adapters.VerListAdapter
import com.example.duynguyen.mycpm.ui.retrofit.models.AppList
import com.example.duynguyen.mycpm.ui.retrofit.models.VersionLists
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_app_detail.*
import org.jetbrains.anko.browse
import org.jetbrains.anko.toast

class AppDetailActivity: AppCompatActivity() {
    /**
     * Set in onCreate only when the bundle extra is present; every link handler below reads it
     * with !!.
     */
    var appdetail: AppList? = null
    private lateinit var verListAdapter: VerListAdapter
    /**
     * Labels of the sources offered in the first dialog; the download click handler writes it just
     * before chooseImgfromGalerry reads it.
     */
    private var ACTION: Array<String>? = null
    /**
     * Action labels of the second dialog; the handlers in setupDialog match on these exact
     * strings, so the entries and the when branches must stay identical.
     */
    var question = arrayOf("Tải xuống", "Sao chép Link App")


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_detail)
        // When the extra is missing nothing is filled in or listed, but the button listeners below
        // are still attached.
        val bd = intent.getBundleExtra("bd")
        if (bd!=null) {
            appdetail = bd.getSerializable("app_detail") as AppList
            setupUI(appdetail!!)
            // With no versions the RecyclerView gets no adapter. A single version is passed as is;
            // more than one is passed in reversed order, so a list v1, v2, v3 is shown as v3, v2,
            // v1.
            if (appdetail!!.versions.size!=0) {
                val dialog = Dialog(this)
                if (appdetail!!.versions.size==1) {
                    verListAdapter = VerListAdapter(appdetail!!.versions, dialog, this)
                    listver_recyclerview.layoutManager = LinearLayoutManager(this)
                    listver_recyclerview.adapter = verListAdapter
                    verListAdapter.notifyDataSetChanged()
                } else {
                    verListAdapter = VerListAdapter(appdetail!!.versions.reversed() as ArrayList<VersionLists>, dialog, this)
                    listver_recyclerview.layoutManager = LinearLayoutManager(this)
                    listver_recyclerview.adapter = verListAdapter
                    verListAdapter.notifyDataSetChanged()
                }
            }
        }

        appdetail_back.setOnClickListener {
            onBackPressed()
        }
        // Offer only the download sources that have a link
        appdetail_down.setOnClickListener {
            // Branches are tried top to bottom and the first match wins, so the combinations with
            // more links must come first. For example, with app_store and file set and play_store
            // empty, the first two branches fail and ACTION becomes iOS, APK. If all three links
            // are empty, no branch matches and no dialog appears.
            when {
                (appdetail?.app_store !="") && (appdetail?.play_store !="") && (appdetail?.file!="")   -> {
                    ACTION = arrayOf("iOS", "Android", "APK")
                    chooseImgfromGalerry()
                }
                (appdetail?.app_store !="") && (appdetail?.play_store !="")   -> {
                    ACTION = arrayOf("iOS", "Android")
                    chooseImgfromGalerry()
                }
                (appdetail?.app_store !="") && (appdetail?.file!="") ->{
                    ACTION = arrayOf("iOS", "APK")
                    chooseImgfromGalerry()
                }
                (appdetail?.play_store !="") && (appdetail?.file!="") -> {
                    ACTION = arrayOf("Android", "APK")
                    chooseImgfromGalerry()
                }
                (appdetail?.app_store !="") -> {
                    ACTION = arrayOf("iOS")
                    chooseImgfromGalerry()
                }
                (appdetail?.play_store !="") -> {
                    ACTION = arrayOf("Android")
                    chooseImgfromGalerry()
                }
                (appdetail?.file !="") -> {
                    ACTION = arrayOf("APK")
                    chooseImgfromGalerry()
                }
            }
        }
    }


    private fun setupUI(data: AppList){
        if (data.image !="") {
            val imgUrl: String = data.image
            // The image is loaded only for a non-empty URL. It is resized to 150 by 150 and
            // center-cropped, and the avaholder drawable shows while loading and on error.
            Picasso.with(this).load(imgUrl).resize(150, 150).centerCrop().placeholder(R.drawable.avaholder).error(R.drawable.avaholder).into(appdetail_img)
        }
        // The same name fills both the name view and the title view.
        appdetail_name.text = data.name
        appdetail_title.text = data.name
        appdetail_version.text = "Phiên bản: ${data.version}"
        appdetail_date.text = "Ngày cập nhật: ${data.date_update}"
        // The description is parsed as HTML, so its markup is rendered rather than shown as raw
        // text.
        description.text = Html.fromHtml(data.description)
    }

    /**
     * ACTION must be set before this is called, since it is read with !!.
     */
    private fun chooseImgfromGalerry(){
        val builderSingle = AlertDialog.Builder(this)
        setupDialog(builderSingle, ACTION!!)
        builderSingle.show()
    }


    private fun setupDialog(builderSingle:AlertDialog.Builder, name:Array<String>){
        builderSingle.setTitle("Chọn nơi bạn muốn tải")
        // which is the index of the tapped item in name, so name[which] recovers the label and
        // picks the link: iOS uses app_store, Android uses play_store and APK uses file.
        builderSingle.setItems(name, DialogInterface.OnClickListener { dialog, which ->
            when(name[which]){
                "iOS" ->{
                    val builderSingle1 = AlertDialog.Builder(this)
                    builderSingle1.setTitle("Chọn hàng động")
                    // The first question entry opens the link in a browser through Anko's browse.
                    // The second puts the link on the clipboard as plain text labelled urlapk and
                    // shows a toast.
                    builderSingle1.setItems(question, DialogInterface.OnClickListener { dialog, which ->
                        when(question[which]){
                            "Tải xuống" ->{
                                browse(appdetail!!.app_store)
                            }
                            "Sao chép Link App" ->{
                                toast("Đã sao chép")
                                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                val clip = ClipData.newPlainText("urlapk", appdetail!!.app_store)
                                clipboard.primaryClip = clip
                            }
                        }
                    })
                    builderSingle1.show()
                }
                "Android" ->{
                    val builderSingle1 = AlertDialog.Builder(this)
                    builderSingle1.setTitle("Chọn hành động")
                    // Same two actions as the iOS branch, applied to play_store.
                    builderSingle1.setItems(question, DialogInterface.OnClickListener { dialog, which ->
                        when(question[which]){
                            "Tải xuống" ->{
                                browse(appdetail!!.play_store)
                            }
                            "Sao chép Link App" ->{
                                toast("Đã sao chép")
                                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                val clip = ClipData.newPlainText("urlapk", appdetail!!.play_store)
                                clipboard.primaryClip = clip
                            }
                        }
                    })
                    builderSingle1.show()
                }
                "APK" ->{
                    val builderSingle1 = AlertDialog.Builder(this)
                    builderSingle1.setTitle("Chọn hàng động")
                    // Same two actions as the iOS branch, applied to file.
                    builderSingle1.setItems(question, DialogInterface.OnClickListener { dialog, which ->
                        when(question[which]){
                            "Tải xuống" ->{
                                browse(appdetail!!.file)
                            }
                            "Sao chép Link App" ->{
                                toast("Đã sao chép")
                                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                val clip = ClipData.newPlainText("urlapk", appdetail!!.file)
                                clipboard.primaryClip = clip
                            }
                        }

                    })
                    builderSingle1.show()
                }

            }

        })

    }
}
