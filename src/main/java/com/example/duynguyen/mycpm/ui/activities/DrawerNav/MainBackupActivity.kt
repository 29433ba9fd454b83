/*
 * Shows the backup plans of one app as a list, with status tabs, badge counts and a text search,
 * and opens a plan in WorkingPlanActivity when it is tapped. The full list in listPlanArr comes
 * either from a local JSON file, read on every onResume, or from the server on pull-to-refresh,
 * which also rewrites that file. Each load re-applies the current tab through filter_status, which
 * sets listPlanFilterArr, and the search box then narrows that subset through filter. Image types
 * fetched from the server are kept in MyPreference and must be there before a plan can be opened.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav

import android.app.ActivityOptions
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ImageView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.adapters.ListPlanBackupAdapter
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.AppList
import com.example.duynguyen.mycpm.ui.retrofit.models.ImageType
import com.example.duynguyen.mycpm.ui.retrofit.models.PlanBackup
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.example.duynguyen.mycpm.ui.utils.MyPreference
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

import kotlinx.android.synthetic.main.activity_main_backup.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.custom.onUiThread
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as its own adapter selection listener and swipe-refresh listener, so taps and pulls both
 * arrive here.
 */
class MainBackupActivity : BaseActivity(), ListPlanBackupAdapter.OnViewSelectedListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Hides the spinner at once, so progress is shown only by the progress dialog of
     * requestAPI_GetPlan.
     */
    override fun onRefresh() {
        if (main_refresh.isRefreshing) {
            main_refresh.isRefreshing = false
        }

        // Offline, nothing is fetched and the lists keep their current contents.
        if (!isConnected(this)) {
            AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.networkFound), this, null)
        } else {
            // textBagDoing holds the count that showBadgeCount gives for status "2" (the Doing
            // tab), so a refresh is refused while any such plan exists, since the fetch would
            // replace the list and the file.
            if (textBagDoing.text != "0") {
                toast(
                        "Còn Plan đang làm chưa Upload."
                )
            } else {
                // Both URLs have a fixed base-address prefix removed before they are passed to the
                // API service; the image-type and plan calls run in parallel and finish in any
                // order.
                requestAPI_ImageType((appdetail!!.project!!.url + "index.php?route=api/get_image_type").replace("https://backend.example/", ""))
                requestAPI_GetPlan(
                        appdetail!!.project!!.api_key,
                        getCurrentUser()!!.user_id,
                        "backup",
                        (appdetail!!.project!!.url + "index.php?route=api/get_plans").replace("https://backend.example/", ""))
            }
        }
    }

    internal var isStaying = 1 //All=1, Doing=2, Finished=3, Fixing=4
    /**
     * Forms the first part of the list file name, so each app keeps its own stored list; it stays
     * empty if no bundle was passed.
     */
    private var appid = ""
    /**
     * Comes from the "bd" bundle extra and supplies the name, project URL and api key; it is saved
     * back to preferences whenever a plan is opened.
     */
    private var appdetail: AppList? = null

    private lateinit var listPlanAdapter: ListPlanBackupAdapter
    /**
     * Holds every loaded plan; the adapter is built on this list, and each tab filter starts from
     * it.
     */
    val listPlanArr = ArrayList<PlanBackup>()
    /**
     * Holds the plans of the current tab, set by filter_status; the text search looks only within
     * this subset.
     */
    var listPlanFilterArr = ArrayList<PlanBackup>()
    private lateinit var progress: ProgressDialog
    /**
     * Sets up the views and listeners only; the list data is loaded in onResume, which always runs
     * after this.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_backup)

        // Moves the search bar 1500 px to the right, off screen; the search button moves it back
        // by the same relative amount and cancel moves it out again.
        this.main_search_view.animate().translationXBy(1500f).start()

        main_refresh.setOnRefreshListener(this)
        progress = ProgressDialog(this)

        progress.setCanceledOnTouchOutside(false)

        progress.setMessage(getString(R.string.loading))

        // Without the bundle, appdetail stays null and the title is not set.
        val bd = intent.getBundleExtra("bd")
        if (bd != null) {
            appdetail = bd.getSerializable("backupapp_detail") as AppList
            appid = appdetail!!.app_id
            this._mainbackuptitle.text = appdetail!!.name
        }
        listPlanAdapter = ListPlanBackupAdapter(listPlanArr, this, this)
        main_recyclerview.layoutManager = android.support.v7.widget.LinearLayoutManager(this)
        main_recyclerview.adapter = listPlanAdapter
        // Opens the search bar by moving it 1500 px to the left.
        this._mainbackupsearch.setOnClickListener{
            main_search_view.animate().translationXBy(-1500f).start()
        }
        // Clearing the text also fires afterTextChanged, so the tab's full subset is shown again
        // before the bar slides away.
        this.main_btn_cancel.setOnClickListener{
            main_edt_search.setText("")
            main_search_view.animate().translationXBy(1500f).start()
        }
        this.main_btn_cleartext.setOnClickListener{
            main_edt_search.setText("")
        }

        this._mainbackupback.setOnClickListener{
            onBackPressed()
        }

        // Each tab highlights itself, but filters again only when it differs from the current tab;
        // the tab-to-status mapping is All "0", Doing "2", Finish "1", Fix "3".
        btn_all.setOnClickListener {
            updateUIView(imgAll)
            if (isStaying != 1) {
                filter_status("0")
            }
            isStaying = 1
        }

        btn_doing.setOnClickListener {
            updateUIView(imgDoing)

            if (isStaying != 2) {
                filter_status("2")
            }
            isStaying = 2
        }

        btn_finish.setOnClickListener {
            updateUIView(imgFinish)

            if (isStaying != 3) {
                filter_status("1")
            }
            isStaying = 3
        }

        btn_fix.setOnClickListener {
            updateUIView(imgFix)

            if (isStaying != 4) {
                filter_status("3")
            }
            isStaying = 4
        }

        main_edt_search.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // Runs on every edit; an empty string is contained in every name, so filter("")
            // restores the whole current tab.
            override fun afterTextChanged(s: Editable) {
                if (main_edt_search!!.text.toString() == "") {
                    main_btn_cleartext!!.visibility = View.GONE
                } else {
                    main_btn_cleartext!!.visibility = View.VISIBLE
                }
                filter(s.toString())
            }
        })

    }

    /* Update view click */
    private fun updateUIView(img: ImageView) {
        // Resets all four tabs to their plain icon and dark text before the chosen one is
        // highlighted, so exactly one tab looks selected.
        imgAll.setImageResource(R.drawable.allplan)
        imgDoing.setImageResource(R.drawable.doingplan)
        imgFinish.setImageResource(R.drawable.finishplan)
        imgFix.setImageResource(R.drawable.fixplan)

        textAll.setTextColor(resources.getColor(R.color.colorDark))
        textDoing.setTextColor(resources.getColor(R.color.colorDark))
        textFinish.setTextColor(resources.getColor(R.color.colorDark))
        textFix.setTextColor(resources.getColor(R.color.colorDark))

        // Branches are matched by equality with the four view references; any other ImageView
        // leaves every tab plain.
        when (img) {
            imgAll -> {
                imgAll.setImageResource(R.drawable.allplanred)
                textAll.setTextColor(resources.getColor(R.color.colorYellow))
            }
            imgDoing -> {
                imgDoing.setImageResource(R.drawable.doingplanred)
                textDoing.setTextColor(resources.getColor(R.color.colorYellow))
            }
            imgFinish -> {
                imgFinish.setImageResource(R.drawable.finishplanred)
                textFinish.setTextColor(resources.getColor(R.color.colorYellow))
            }
            imgFix -> {
                imgFix.setImageResource(R.drawable.fixplanred)
                textFix.setTextColor(resources.getColor(R.color.colorYellow))
            }
        }
    }

    /**
     * Reloads from the file each time the screen returns, so changes saved by updateListPlan
     * before WorkingPlanActivity opened are shown.
     */
    override fun onResume() {
        super.onResume()
        readJsonFileBase()
    }

    /**
     * Fetches the user's plans with the given key and user id, with "backup" passed as the third
     * argument; while the call runs, the progress dialog blocks touches outside it.
     */
    private fun requestAPI_GetPlan(key: String, userid: String, v: String, url: String) {
        progress.show()
        TBWAClient.apiService.getplan(key, userid, v, url).enqueue(object : Callback<TBWAResponse<ArrayList<PlanBackup>>> {
            override fun onResponse(call: Call<TBWAResponse<ArrayList<PlanBackup>>>?, response: Response<TBWAResponse<ArrayList<PlanBackup>>>?) {

                val status = response?.body()?.status
                val message = response?.body()?.message
                // Status 0 shows the server message after 500 ms and keeps the current list; any
                // status other than 0 or 1, or a missing body, only dismisses the dialog.
                if (status == 0){
                    Handler().postDelayed({
                        progress.dismiss()
                        AppDialog.showNotificationDialog(getString(R.string.thongbao), message!!, this@MainBackupActivity, null)
                    }, 500)
                }else if(status == 1){
                    // A success without data changes neither the list nor the file.
                    if(response!!.body()?.data == null) {
                        progress.dismiss()
                        return
                    }
                    Log.e("Mainfrag_ListPlan_onl", response.body()?.data.toString())
                    // The new list is written to the file before the screen is updated, so the
                    // next onResume reads the same data.
                    val jsonListMerchant = Gson().toJson(response.body()?.data)
                    writeToFileBase(jsonListMerchant)

                    Handler().postDelayed({
                        AppDialog.showNotificationDialog("Thông báo!!", message!!, this@MainBackupActivity, null)
                    }, 500)
                    listPlanArr.clear()
                    listPlanArr.addAll(response.body()?.data!!)

                    // Re-applies the current tab to the new list; the else branch runs only if
                    // isStaying is outside 1 to 4.
                    when(isStaying){
                        1 ->{
                            filter_status("0")
                        }
                        2 ->{
                            filter_status("2")
                        }
                        3 ->{
                            filter_status("1")
                        }
                        4 ->{
                            filter_status("3")
                        }
                        else ->
                            filter("0")
                    }
                    // Counts are taken from the full list, not from the filtered one.
                    showBadgeCount(listPlanArr)
                    progress.dismiss()

                }else{
                    progress.dismiss()
                }


            }

            // On a network failure the current list and file are kept; the error is only logged.
            override fun onFailure(call: Call<TBWAResponse<ArrayList<PlanBackup>>>?, t: Throwable?) {
                progress.dismiss()
                Log.e("APIFailed", t?.localizedMessage.toString())
            }
        })
    }
    /**
     * Stores the image-type list as JSON in MyPreference; initImgType reads it back when a plan is
     * tapped.
     */
    private fun requestAPI_ImageType(url: String) {
        TBWAClient.apiService.get_image_type(url).enqueue(object : Callback<TBWAResponse<ArrayList<ImageType>>> {
            override fun onResponse(call: Call<TBWAResponse<ArrayList<ImageType>>>?, response: Response<TBWAResponse<ArrayList<ImageType>>>?) {
                // A missing body or null data leaves the previously stored image types in place.
                if(response?.body()?.data == null) return
                Log.e("APISuccess11", response.body()!!.data.toString())
                val jsonimgtype = Gson().toJson(response.body()!!.data)

                val fetchImgtype = MyPreference(this@MainBackupActivity)
                fetchImgtype.saveImageType(jsonimgtype)

            }

            override fun onFailure(call: Call<TBWAResponse<ArrayList<ImageType>>>?, t: Throwable?) {
                Log.e("APIFailed", t?.localizedMessage.toString())
            }
        })
    }
    /**
     * Counts plans whose plan_status contains the digits 0 to 3 and writes each count to its tab
     * badge.
     */
    internal fun showBadgeCount(data: ArrayList<PlanBackup>) {
        for (i in 0..3){
            // Matching is by substring, so a status "10" would be counted under both 0 and 1.
            val matches = data.filter { it.plan_status!!.toLowerCase().contains(i.toString().toLowerCase()) }
            when(i){
                0 ->{
                    this.textBagAll.text = matches.size.toString()
                }
                1 ->{
                    this.textBagFinish.text = matches.size.toString()
                }
                2 ->{
                    this.textBagDoing.text = matches.size.toString()
                }
                3 ->{
                    this.textBagFix.text = matches.size.toString()
                }
            }
        }

    }
    /**
     * Builds the tab subset on a background thread from listPlanArr, matching statuses that
     * contain text; for example, "2" matches "2" and "12".
     */
    internal fun filter_status(text: String) {
        doAsync {
            val filteredList = ArrayList<PlanBackup>()

            for (i in listPlanArr) {
                if (i.plan_status!!.toLowerCase().contains(text.toLowerCase())) {
                    filteredList.add(i)
                }
            }
            // The adapter and listPlanFilterArr are updated together on the UI thread, so filter
            // sees the subset that is on screen.
            onUiThread {
                listPlanAdapter.filterList(filteredList)
                listPlanFilterArr = filteredList
            }
        }
    }

    /**
     * Matches text against store name or store code, ignoring case, within the current tab's
     * subset; the result only goes to the adapter, so listPlanFilterArr is left as it is.
     */
    internal fun filter(text: String) {
        doAsync {
            val filteredList = ArrayList<PlanBackup>()

            for (i in listPlanFilterArr) {
                // Uses non-short-circuit or, so both fields are checked; a null name or code
                // throws.
                if (i.store_name!!.toLowerCase().contains(text.toLowerCase()) or
                        i.store_code!!.toLowerCase().contains(text.toLowerCase())) {
                    filteredList.add(i)
                }
            }
            onUiThread {
                listPlanAdapter.filterList(filteredList)
            }
        }
    }

    /**
     * Opens a plan only once image types have been stored, which happens after a successful
     * refresh.
     */
    override fun onSelected(itemSelected: PlanBackup, position: Int) {

        if (initImgType().size == 0) {
            toast("Dữ liệu tổng bị thiếu. Vui lòng tải lại.")
        } else {
            // Image types already on the plan are kept; only a plan without them gets the stored
            // list.
            if (itemSelected.image_type_arr == null) {
                itemSelected.image_type_arr = initImgType()
                Log.e("APISuccess14", itemSelected.image_type_arr.toString())
            }else{
                Log.e("APISuccess13", itemSelected.image_type_arr.toString())
            }
            // The intent carries no extras; updateListPlan saves the plan, the app detail and the
            // list before the activity starts.
            val intent = Intent(this, WorkingPlanActivity::class.java)
            updateListPlan(itemSelected)
            startActivity(intent,
                    ActivityOptions.makeCustomAnimation(this, R.anim.tooltip_enter, R.anim.tooltip_exit).toBundle())
        }
    }

    /**
     * Returns an empty list when nothing has been stored, which onSelected treats as missing data.
     */
    private fun initImgType(): ArrayList<ImageType> {
        val fetchImgtype = MyPreference(this)
        val jsonimgtype = fetchImgtype.getImageType()
        val listimgtype: ArrayList<ImageType> = ArrayList()
        if (jsonimgtype.isEmpty()) {
            Log.e("APISuccess11", "fetch list image type is null")
        } else {
            listimgtype.addAll(Gson().fromJson<ArrayList<ImageType>>(jsonimgtype, object : TypeToken<ArrayList<ImageType>>() {
            }.type))
        }

        return listimgtype
    }
    /**
     * Replaces the first plan with the same plan_id and saves it as the plan detail; if none
     * matches, the list is unchanged and no plan detail is saved.
     */
    fun updateListPlan(data: PlanBackup) {
        for (index in 0 until listPlanArr.size) {
            if (listPlanArr[index].plan_id == data.plan_id) {
                listPlanArr[index] = data
                val jsonobj = Gson().toJson(data)
                val prefobj = MyPreference(this)
                prefobj.savePlanDetail(jsonobj)
                break
            }
        }
        // The app detail and the whole list are saved even when no plan matched.
        val json = Gson().toJson(appdetail)
        val pref = MyPreference(this)
        pref.saveAppDetail(json)
        val jsonList = Gson().toJson(listPlanArr)
        writeToFileBase(jsonList)
    }
    /**
     * Reads and parses the file on a background thread, then fills the list on the UI thread; an
     * empty result leaves the current list as it is.
     */
    private fun readJsonFileBase() {
        progress.show()
        doAsync {
            val jsonmerchant = readFromFileBase()
            Log.e("MainFragment", jsonmerchant)
            // A missing or empty file closes the dialog after one second.
            if(jsonmerchant.isEmpty()) {
                uiThread {
                    Handler().postDelayed({
                        progress.dismiss()
                    }, 1000)
                }

            }else{
                // The file holds the JSON array written by writeToFileBase, which both the refresh
                // and updateListPlan call.
                val listGet = Gson().fromJson<ArrayList<PlanBackup>>(jsonmerchant, object : TypeToken<ArrayList<PlanBackup>>() {
                }.type)
                uiThread {
                    // Refilled on the UI thread, where the list view, the tabs and a tap read it.
                    listPlanArr.clear()
                    listPlanArr.addAll(listGet)

                    when(isStaying){
                        1 ->{
                            filter_status("0")
                        }
                        2 ->{
                            filter_status("2")
                        }
                        3 ->{
                            filter_status("1")
                        }
                        4 ->{
                            filter_status("3")
                        }
                        else ->
                            filter("0")
                    }
                    // Badges and dialog wait one second, while the tab filter started above runs
                    // at once.
                    Handler().postDelayed({
                        showBadgeCount(listGet)
                        progress.dismiss()
                    }, 1000)

                }
            }


        }
    }

    /**
     * Returns the stored JSON, or an empty string when the file is missing or cannot be read.
     */
    internal fun readFromFileBase(): String {
        var ret = ""

        try {
            // The name joins appid and the current username, so each app and user pair has a
            // separate file.
            val inputStream = this.openFileInput(appid +"_"+ getCurrentUser()!!.username + "_ListPlanArr.txt")


            if (inputStream != null) {
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                val stringBuilder = StringBuilder()

                // The stored list is written as a single line of JSON
                val receiveString: String? = bufferedReader.readLine()
                if (receiveString != null) {
                    stringBuilder.append(receiveString)
                }

                inputStream.close()
                ret = stringBuilder.toString()
            }
        } catch (e: FileNotFoundException) {
            Log.e("MainFragment", "File not found: " + e.toString())
        } catch (e: IOException) {
            Log.e("MainFragment", "Can not read file: " + e.toString())
        }

        return ret
    }
    /**
     * Replaces the whole file with data; a write error is only logged, and the file may then hold
     * older data.
     */
    internal fun writeToFileBase(data: String) {
        try {
            // MODE_PRIVATE overwrites the file instead of appending to it, and keeps it private to
            // the app.
            val outputStreamWriter = OutputStreamWriter(this.openFileOutput(appid +"_"+ getCurrentUser()!!.username + "_ListPlanArr.txt", Context.MODE_PRIVATE))
            outputStreamWriter.write(data)
            outputStreamWriter.close()
        } catch (e: IOException) {
            Log.e("Exception", "File write failed: " + e.toString())
        }

    }

}
