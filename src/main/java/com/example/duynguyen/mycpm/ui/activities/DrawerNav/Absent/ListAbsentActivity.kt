/*
 * Shows the current user's absence records in two lists, one for leave and one for field or
 * business trips, each in its own RecyclerView inside a SwipeRefreshLayout, with two tabs deciding
 * which list is visible. On create, both lists load from the server when a network is available,
 * and otherwise from JSON cached in MyPreference. A successful server load sorts the records by
 * status and replaces the contents of the list's backing ArrayList in place. It then writes that
 * JSON to the cache, updates the tab's badge and notifies the adapter. The shared onleave flag
 * picks which list a pull-to-refresh reloads, and it is handed to AbsentActivity when a new entry
 * is created. When that activity returns OK, both lists reload and a mail request for the returned
 * id follows one second later.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav.Absent

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.View
import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.activities.MainActivity
import com.example.duynguyen.mycpm.ui.adapters.ListStatusAbsentAdapter
import com.example.duynguyen.mycpm.ui.adapters.ListStatusFieldAdapter
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.AbsentResponse
import com.example.duynguyen.mycpm.ui.retrofit.models.ListAbsent
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.example.duynguyen.mycpm.ui.utils.MyPreference
import com.example.duynguyen.mycpm.ui.utils.Singleton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_list_absent.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.collections.sortedWith
import kotlin.comparisons.compareBy

/**
 * Registers itself as the refresh listener for both SwipeRefreshLayouts and as the selection
 * listener for both adapters, so one onRefresh serves both tabs.
 */
class ListAbsentActivity : BaseActivity(),SwipeRefreshLayout.OnRefreshListener,
        ListStatusAbsentAdapter.OnViewSelectedListener,ListStatusFieldAdapter.OnViewSelectedListener {

    override fun onSelectedAction(itemSelected: ListAbsent, position: Int) {

    }

    override fun onSelectedButton(itemSelected: ListAbsent, action: Boolean) {
    }
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private var SECOND_ACTIVITY_RESULT_CODE = 0
    private lateinit var progress: ProgressDialog
    private lateinit var listOnLeaveAdapter: ListStatusAbsentAdapter
    private lateinit var listOnBusinessAdapter: ListStatusFieldAdapter
    /**
     * True only when the launching bundle carries "frommain" equal to "1"; onBackPressed reads it.
     */
    var fromMain = false
    /**
     * Selected tab: true for the leave list, false for the business list; refresh and the create
     * action both read it.
     */
    var onleave = true
    /**
     * The adapters keep references to these two lists, so loaders clear and refill them instead of
     * replacing them, then call notifyDataSetChanged.
     */
    val listOnLeaveArr = ArrayList<ListAbsent>()
    val listOnBusinessArr = ArrayList<ListAbsent>()
    /**
     * Holds the id returned by AbsentActivity until the delayed mail send uses it and resets it.
     */
    var codeAbsent: String? = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_absent)
        val background = Singleton.instance.background
        // Uses a fixed fallback color string when the shared background or its color is null.
        toolbarListAbsent.setBackgroundColor(Color.parseColor(background?.color ?: "#18191B"))
        onleave = true
        val bd = intent.getBundleExtra("bd")
        // Without a "bd" bundle, fromMain stays false and going back opens MainActivity.
        if (bd != null) {
            fromMain = bd.getString("frommain") == "1"
        }
        listOnLeaveAdapter = ListStatusAbsentAdapter(listOnLeaveArr, this, this)
        list_absent_recycler.let {
            val llm = LinearLayoutManager(this)
            it.layoutManager = llm
            it.adapter = listOnLeaveAdapter
        }
        listOnBusinessAdapter = ListStatusFieldAdapter(listOnBusinessArr,this,this)
        list_absentbusiness_recycler.let {
            val llm = LinearLayoutManager(this)
            it.layoutManager = llm
            it.adapter = listOnBusinessAdapter
        }
        list_absent_refresh.let {
            it.setOnRefreshListener(this)
        }
        list_absentbusiness_refresh.let{
            it.setOnRefreshListener(this)
        }
        progress = ProgressDialog(this)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))
        listabsent_back_nav.setOnClickListener {
            onBackPressed()
        }
        // Opens AbsentActivity for a new entry, telling it which tab is active through
        // "absentaction".
        listabsent_right_item.setOnClickListener {
            val intent = Intent(this@ListAbsentActivity, AbsentActivity::class.java)
            val bd = Bundle()
            bd.putBoolean("absentaction",onleave)
            intent.putExtra("bd",bd)
            startActivityForResult(intent, SECOND_ACTIVITY_RESULT_CODE)
        }
        list_absent_onleave.setOnClickListener {
            onleave = true
            switchView(onleave)
        }

        list_absent_business.setOnClickListener {
            onleave = false
            switchView(onleave)
        }

        // Online, both lists come from the server and refresh the cache; offline, both come from
        // the cached JSON, which stays empty until a successful server load has saved it.
        if(isConnected(this)) {
            APIListOnLeave()
            APIListOnBusiness()
        } else {
            fetchOnLEAVE()
            fetchOnBusiness()
        }


    }
    /**
     * super finishes this activity first; unless it was opened from MainActivity, MainActivity is
     * started explicitly so the user does not leave the app.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (!fromMain) {
            startActivity<MainActivity>()
            finish()
        }
    }

    /**
     * Only the selected tab's refresh layout is visible, and a white background marks the selected
     * tab button.
     */
    private fun switchView(onleave: Boolean) {
        if(onleave) {
            list_absent_refresh.visibility = View.VISIBLE
            list_absentbusiness_refresh.visibility = View.GONE
            list_absent_onleave.setBackgroundResource(R.color.white)
            list_absent_business.setBackgroundResource(R.color.colorTable)
        } else {
            list_absent_refresh.visibility = View.GONE
            list_absentbusiness_refresh.visibility = View.VISIBLE
            list_absent_onleave.setBackgroundResource(R.color.colorTable)
            list_absent_business.setBackgroundResource(R.color.white)
        }
    }
    override fun onRefresh() {
        // Stops the swipe spinner at once, since loading progress is shown by the ProgressDialog;
        // the else-if stops only one layout per call.
        if (list_absent_refresh.isRefreshing) list_absent_refresh.isRefreshing = false
        else if (list_absentbusiness_refresh.isRefreshing) list_absentbusiness_refresh.isRefreshing = false
        if(!isConnected(this)) {
            val alertTitle = getString(R.string.thongbao)
            val alertMsg = getString(R.string.networkFound)
            AppDialog.showNotificationDialog(alertTitle,alertMsg,this,null)
        }  else {
            // Asks for confirmation before reloading; the positive button checks connectivity
            // again because the network may change while the dialog is open.
            alert (getString(R.string.refresh_data)){
                // add a yes button and a lambda/closure to be called if the yes button is
                // clicked
                positiveButton(getString(R.string.ok)) {
                    if(!isConnected(this@ListAbsentActivity)) {
                        val alertTitle = getString(R.string.thongbao)
                        val alertMsg = getString(R.string.networkFound)
                        AppDialog.showNotificationDialog(alertTitle,alertMsg, this@ListAbsentActivity ,null)
                    } else {
                        // Reloads only the visible tab's list.
                        if(onleave) {
                            APIListOnLeave()
                        } else {
                            APIListOnBusiness()
                        }
                    }

                }
                // add a no button and a lambda/closure to be called if the no button is clicked
                negativeButton(getString(R.string.cancel)) {
                    // Do nothing, but close the dialog
                    it.dismiss()
                }
            }.show()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SECOND_ACTIVITY_RESULT_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                if(isConnected(this)) {
                    if(!isConnected(this)) {
                        val alertTitle = getString(R.string.thongbao)
                        val alertMsg = getString(R.string.networkFound)
                        AppDialog.showNotificationDialog(alertTitle,alertMsg,this,null)
                    } else {
                        // getStringExtra returns null when "absent_id" is missing, which is why
                        // codeAbsent is nullable.
                        codeAbsent = data.getStringExtra("absent_id")
                        APIListOnLeave()
                        APIListOnBusiness()
                        // Waits 1000 ms, then sends the mail request without waiting for either
                        // list reload to finish, and clears the id afterwards.
                        Handler().postDelayed({
                            if(codeAbsent != ""){
                                apiSendmail(codeAbsent ?: "")
                                codeAbsent = ""
                            }
                        },1000)

                    }
                }
            } else Log.e("result","back tapped")
        }
    }

    /**
     * Needs a logged-in user: the !! throws if getCurrentUser() or its user_id is null.
     */
    fun APIListOnLeave() {
        progress.show()
        TBWAClient.apiService
                .list_on_leave(apikey,getCurrentUser()?.user_id!!)
                .enqueue(object: Callback<AbsentResponse<ArrayList<ListAbsent>>> {
                    override fun onResponse(call: Call<AbsentResponse<ArrayList<ListAbsent>>>?, response: Response<AbsentResponse<ArrayList<ListAbsent>>>?) {
                        // A null body or null data only closes the dialog; the list, cache and
                        // badge keep their previous values.
                        if(response?.body()?.data != null){
                            listOnLeaveArr.clear()
                            // compareBy orders nulls before non-null values and compares status
                            // strings lexicographically, so statuses "1", "0", null come out as
                            // null, "0", "1".
                            val results = response.body()?.data!!.sortedWith(compareBy(ListAbsent::status))
                            listOnLeaveArr.addAll(results)
                            val gson = Gson()
                            // Caches the already sorted list, so an offline load shows it in the
                            // same order.
                            val json = gson.toJson(results)
                            val preference = MyPreference(this@ListAbsentActivity)
                            preference.saveONLEAVE(json)
                            if (listOnLeaveArr.size == 0) toast(getString(R.string.listisempty))
                            else toast(getString(R.string.success))
                            // The response's email list is cached alongside; only this endpoint
                            // returns one.
                            val jsonEmail = gson.toJson(response.body()?.emails)
                            preference.setEmails(jsonEmail)
                            showBadgeCount(0, listOnLeaveArr)
                            listOnLeaveAdapter.notifyDataSetChanged()
                            progress.dismiss()
                        } else {
                            progress.dismiss()
                        }
                    }
                    // Network or parse failures leave the current list untouched and only show a
                    // failure toast.
                    override fun onFailure(call: Call<AbsentResponse<ArrayList<ListAbsent>>>?, t: Throwable?) {
                        progress.dismiss()
                        Log.e("ListAbsentACTIVITY",t?.localizedMessage)
                        toast(getString(R.string.refreshfailed))
                    }
                })
    }
    /**
     * Offline loader for the leave list: an empty cached string means nothing was ever saved, so
     * the list stays as it is.
     */
    private fun fetchOnLEAVE() {
        progress.show()
        val preference = MyPreference(this)
        val api = preference.getONLEAVE()
        if (api.isEmpty()) {
            progress.dismiss()
            Log.e("APISuccess11", "fetch list image type is null")
        } else {
            listOnLeaveArr.clear()
            val listType = object : TypeToken<ArrayList<ListAbsent>>() {}.type
            // Parses the cached JSON back into ListAbsent objects using a TypeToken for the
            // generic list type.
            val result = Gson().fromJson<ArrayList<ListAbsent>>(api, listType)
            listOnLeaveArr.addAll(result)
            showBadgeCount(0, listOnLeaveArr)
            listOnLeaveAdapter.notifyDataSetChanged()
            progress.dismiss()
        }
    }
    /**
     * Same flow as APIListOnLeave against the field endpoint, with its own cache key and badge 1,
     * and no email caching.
     */
    fun APIListOnBusiness() {
        progress.show()
        TBWAClient.apiService
                .list_on_field(apikey,getCurrentUser()?.user_id!!)
                .enqueue(object:Callback<TBWAResponse<ArrayList<ListAbsent>>> {
                    override fun onResponse(call: Call<TBWAResponse<ArrayList<ListAbsent>>>?, response: Response<TBWAResponse<ArrayList<ListAbsent>>>?) {
                        if(response?.body()?.data != null) {
                            listOnBusinessArr.clear()
                            // Sorted the same way as the leave list, so null statuses come first.
                            val results = response.body()?.data!!.sortedWith(compareBy(ListAbsent::status))
                            listOnBusinessArr.addAll(results)
                            val json = Gson().toJson(results)
                            val preference = MyPreference(this@ListAbsentActivity)
                            preference.saveONFIELD(json)
                            if (listOnBusinessArr.size == 0) toast(getString(R.string.listisempty))
                            else toast(getString(R.string.success))
                            showBadgeCount(1, listOnBusinessArr)
                            listOnBusinessAdapter.notifyDataSetChanged()
                            progress.dismiss()
                        } else {
                            progress.dismiss()
                        }
                    }
                    override fun onFailure(call: Call<TBWAResponse<ArrayList<ListAbsent>>>?, t: Throwable?) {
                        progress.dismiss()
                        Log.e("ListAbsentACTIVITY",t?.localizedMessage)
                        toast(getString(R.string.refreshfailed))
                    }
                })
    }
    /**
     * Offline loader for the business list; it mirrors fetchOnLEAVE with the ONFIELD cache and
     * badge 1.
     */
    private fun fetchOnBusiness() {
        progress.show()
        val preference = MyPreference(this)
        val api = preference.getONFIELD()
        if (api.isEmpty()) {
            progress.dismiss()
            Log.e("APISuccess11", "fetch list image type is null")
        } else {
            listOnBusinessArr.clear()
            val listType = object : TypeToken<ArrayList<ListAbsent>>() {}.type
            val result = Gson().fromJson<ArrayList<ListAbsent>>(api, listType)
            listOnBusinessArr.addAll(result)
            showBadgeCount(1, listOnBusinessArr)
            listOnBusinessAdapter.notifyDataSetChanged()
            progress.dismiss()
        }
    }

    /**
     * Fire-and-forget mail request for one absence id; success and failure both just close the
     * dialog, and the response body is ignored.
     */
    private fun apiSendmail(absentID: String) {
        progress.show()
        TBWAClient.apiService.sendmailabsent(absentID)
                .enqueue(object : Callback<TBWAResponse<String>> {
                    override fun onFailure(call: Call<TBWAResponse<String>>?, t: Throwable?) {
                        progress.dismiss()
                    }
                    override fun onResponse(call: Call<TBWAResponse<String>>?, response: Response<TBWAResponse<String>>?) {
                        progress.dismiss()
                    }
                })
    }
    // shows how many items have a status containing "0"
    private fun showBadgeCount(typeAction: Int,data: ArrayList<ListAbsent>){
        // Matching is a substring test on the lowercased status, so statuses "0", "10", "1" and
        // null give a count of 2.
        val results = ArrayList<ListAbsent>()
        for(item in data){
            val lstatus = item.status?.toLowerCase()
            if(lstatus?.contains("0".toLowerCase()) == true){
                results.add(item)
            }
        }
        // typeAction 0 writes the leave badge and 1 the business badge; any other value updates no
        // badge.
        if (typeAction == 0) {
            textBagOL.text = results.size.toString()
        } else if (typeAction == 1) {
            textBagOB.text = results.size.toString()
        }
    }
}
