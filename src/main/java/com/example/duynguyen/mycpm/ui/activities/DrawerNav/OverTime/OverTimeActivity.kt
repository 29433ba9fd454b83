/*
 * Shows the user's overtime records and lets them start and end an overtime session. On create,
 * the list comes from the server when connected, or otherwise from a JSON copy kept in
 * MyPreference. Each server load that returns data overwrites that copy. Both load paths refill
 * the shared listOverTimeListArr in place and then notify the adapter. The check-in button label
 * is worked out from the first record's first info entry, and a successful check-in or check-out
 * reloads the list from the server.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav.OverTime

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.widget.ArrayAdapter
import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.adapters.OverTimeListAdapter
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.OverTime
import com.example.duynguyen.mycpm.ui.retrofit.models.OverTimeList
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.example.duynguyen.mycpm.ui.utils.MyPreference
import com.example.duynguyen.mycpm.ui.utils.Singleton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_over_time.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Receives swipe-to-refresh events from overtime_refreshrecycler and item taps from
 * OverTimeListAdapter, which gets this activity as its listener in onCreate.
 */
class OverTimeActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, OverTimeListAdapter.OnViewSelectedListener {

    private lateinit var progress: ProgressDialog
    private lateinit var overTimeListAdapter: OverTimeListAdapter
    /**
     * The adapter keeps this exact list, so the loaders clear and addAll into it rather than
     * assigning a new list; a new list would leave the adapter showing stale rows.
     */
    val listOverTimeListArr = ArrayList<OverTimeList>()

    /**
     * Rebuilt each time the check-in dialog opens, so it holds the email suggestions current at
     * that moment.
     */
    var adapter: ArrayAdapter<String>? = null

    override fun onSelectedOverTime(itemSelected: OverTime, position: Int) {
        AppDialog.showOTDetail(this@OverTimeActivity, itemSelected)
    }

    /**
     * Clears the swipe spinner at once because nothing else here resets it; during a confirmed
     * reload, the progress dialog shows loading instead.
     */
    override fun onRefresh() {
        if (overtime_refreshrecycler.isRefreshing) {
            overtime_refreshrecycler.isRefreshing = false
        }
        alert(getString(R.string.refresh_data)) {
            positiveButton(getString(R.string.ok)) {
                // Connectivity is checked when the user confirms, not when the swipe starts.
                if (!isConnected(this@OverTimeActivity)) {
                    toast(getString(R.string.networkFound))
                } else {
                    APIListOverTime()
                }
            }
            negativeButton(getString(R.string.cancel)) { dialog -> dialog.dismiss() }
        }.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_over_time)

        overtime_refreshrecycler.setOnRefreshListener(this)

        // One dialog is shared by every load and API call; each of them shows it and dismisses it
        // on every branch of its callbacks, and touches outside it do not close it.
        progress = ProgressDialog(this@OverTimeActivity)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))


        val background = Singleton.instance.background
        // Falls back to a fixed colour when the Singleton has no background or the background has
        // no colour.
        toolbarChangePass.setBackgroundColor(Color.parseColor(background?.color ?: "#18191B"))


        // Passing this as the listener routes row taps to onSelectedOverTime.
        overTimeListAdapter = OverTimeListAdapter(listOverTimeListArr, this@OverTimeActivity, this)
        overtime_recycler.layoutManager = LinearLayoutManager(this@OverTimeActivity)
        overtime_recycler.adapter = overTimeListAdapter

        overtime_back.setOnClickListener {
            onBackPressed()
        }

        overtime_refresh.setOnClickListener {
            alert(getString(R.string.refresh_data)) {
                positiveButton(getString(R.string.ok)) {
                    if (!isConnected(this@OverTimeActivity)) {
                        toast(getString(R.string.networkFound))
                    } else {
                        APIListOverTime()
                    }
                }
                negativeButton(getString(R.string.cancel)) { dialog -> dialog.dismiss() }
            }.show()
        }

        overtime_checkin.setOnClickListener{
            if (!isConnected(this@OverTimeActivity)) {
                toast(getString(R.string.networkFound))
            } else {
                showCheckInOTDialog(this@OverTimeActivity)
            }
        }

        // Sends the checkout request directly; network errors reach onFailure, which shows the
        // refreshfailed toast.
        overtime_checkout.setOnClickListener{
            APICheckOutOT()
        }

        // Offline start shows the cached copy; online start fetches fresh data, which also
        // refreshes the cache.
        if (!isConnected(this@OverTimeActivity)) {
            fetchOVERTIME()
        } else {
            APIListOverTime()
        }
    }

    internal fun APIListOverTime() {
        progress.show()
        val client = TBWAClient.apiService
        val call = client.list_overtime(apikey, getCurrentUser()?.user_id!!)
        call.enqueue(object : Callback<TBWAResponse<ArrayList<OverTimeList>>> {
            override fun onResponse(call: Call<TBWAResponse<ArrayList<OverTimeList>>>?, response: Response<TBWAResponse<ArrayList<OverTimeList>>>?) {
                // Null when the response, its body or its data is missing; then only the progress
                // dialog is dismissed, and the list, the cache and the labels stay as they were.
                val responseData = if (response != null && response.body() != null) response.body()!!.data else null
                if (responseData != null) {
                    listOverTimeListArr.clear()
                    listOverTimeListArr.addAll(response!!.body()?.data!!)

                    // Serialized after the list is replaced, so a later offline start through
                    // fetchOVERTIME shows this latest server list, including an empty one.
                    var json = Gson().toJson(listOverTimeListArr)

                    val myPreference = MyPreference(this@OverTimeActivity)
                    myPreference.saveOVERTIME(json)

                    // An empty list or an empty info list throws on index 0 and is caught here, so
                    // the label falls back to "Start OT"; an empty checkout_time means the session
                    // is still open, and its checkin_time is shown instead.
                    try {
                        if(listOverTimeListArr[0].info[0].checkout_time.equals("")){
                            overtime_checkin.text = listOverTimeListArr[0].info[0].checkin_time
                        } else {
                            overtime_checkin.text = "Start OT"
                        }
                    } catch (e:Exception){
                        overtime_checkin.text = "Start OT"
                    }

                    // A check-in from an earlier day counts as finished from 5 AM on
                    if (listOverTimeListArr.isNotEmpty() && listOverTimeListArr[0].info.isNotEmpty()) {
                        // Formatting today and parsing it back drops the time of day, so the
                        // comparison is by calendar day only; a checkin_date that fails to parse
                        // leaves the label as set above.
                        val format = SimpleDateFormat("dd/MM/yyyy")
                        val checkinDate = listOverTimeListArr[0].info[0].checkin_date
                        val today = format.format(Date())
                        try {
                            // Example: a check-in dated yesterday keeps its time label at 04:30,
                            // because the hour is 4, but shows "Start OT" from 05:00; a same-day
                            // check-in never passes after(), so it is unaffected.
                            if(format.parse(today).after(format.parse(checkinDate)) && Calendar.getInstance().get(Calendar.HOUR_OF_DAY)>= 5){
                                overtime_checkin.text = "Start OT"
                            }
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                    }

                    // An empty server list still reaches this point, because the label step caught
                    // the index error, and it has already been cached.
                    if(listOverTimeListArr.size == 0) {
                        toast(getString(R.string.listisempty))
                    }
                    // Runs after the labels are set, so both the list and the button reflect the
                    // same data.
                    overTimeListAdapter.notifyDataSetChanged()
                    progress.dismiss()
                } else {
                    progress.dismiss()
                }
            }

            override fun onFailure(call: Call<TBWAResponse<ArrayList<OverTimeList>>>?, t: Throwable?) {
                progress.dismiss()
                Log.e("Overtimelogs",t?.localizedMessage)
                toast(getString(R.string.refreshfailed))
            }
        })
    }

    /**
     * Loads the JSON saved by APIListOverTime; an empty stored string means there is nothing to
     * show, so only the progress dialog is closed and the list is left unchanged.
     */
    private fun fetchOVERTIME() {
        progress.show()
        val myPreference = MyPreference(this@OverTimeActivity)
        val overtime = myPreference.getOVERTIME()
        if (overtime.isEmpty()) {
            progress.dismiss()
            Log.e("APISuccess11", "fetch list image type is null")
        } else {
            listOverTimeListArr.clear()
            // The TypeToken keeps the full ArrayList<OverTimeList> type, which the erased generic
            // would lose, so Gson builds OverTimeList objects rather than plain maps.
            val logs = Gson().fromJson<ArrayList<OverTimeList>>(overtime, object : TypeToken<ArrayList<OverTimeList>>() {}.type)
            listOverTimeListArr.addAll(logs)
            // The same label rules as the online path, but the 5 AM rule uses the current clock,
            // so a cached open session can turn into "Start OT" while offline.
            try {
                if(listOverTimeListArr[0].info[0].checkout_time.equals("")){
                    overtime_checkin.text = listOverTimeListArr[0].info[0].checkin_time
                } else {
                    overtime_checkin.text = "Start OT"
                }
            } catch (e:Exception){
                overtime_checkin.text = "Start OT"
            }

            // A check-in from an earlier day counts as finished from 5 AM on
            if (listOverTimeListArr.isNotEmpty() && listOverTimeListArr[0].info.isNotEmpty()) {
                val format = SimpleDateFormat("dd/MM/yyyy")
                val checkinDate = listOverTimeListArr[0].info[0].checkin_date
                val today = format.format(Date())
                try {
                    if(format.parse(today).after(format.parse(checkinDate)) && Calendar.getInstance().get(Calendar.HOUR_OF_DAY)>= 5){
                        overtime_checkin.text = "Start OT"
                    }
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }

            overTimeListAdapter.notifyDataSetChanged()
            progress.dismiss()
        }
    }

    /**
     * Called only from the check-in dialog callback, after note, project and email have been
     * checked to be non-empty.
     */
    private fun APICheckInOT(note:String, project:String, email:String) {
        progress.show()
        val client = TBWAClient.apiService
        val call = client.usercheckinOT(apikey, getCurrentUser()?.user_id!!, note, project, email)
        call.enqueue(object : Callback<TBWAResponse<String>> {
            override fun onResponse(call: Call<TBWAResponse<String>>?, response: Response<TBWAResponse<String>>?) {
                val statusResponse = if (response == null || response.body() == null) null else response!!.body()!!.status
                val messageResponse = if (response?.body() == null) null else response!!.body()!!.message
                progress.dismiss()
                toast(messageResponse.toString())
                // Status 1 counts as success: the returned data string becomes the label at once,
                // and the reload that follows may replace it through the label rules in
                // APIListOverTime.
                if (statusResponse == 1) {
                    overtime_checkin.text = response!!.body()!!.data
                    if (!isConnected(this@OverTimeActivity)) {
                        toast(getString(R.string.networkFound))
                    } else {
                        APIListOverTime()
                    }
                }
            }

            override fun onFailure(call: Call<TBWAResponse<String>>?, t: Throwable?) {
                progress.dismiss()
                Log.e("Overtimelogs",t?.localizedMessage)
                toast(getString(R.string.refreshfailed))
            }
        })
    }

    private fun APICheckOutOT() {
        progress.show()
        val client = TBWAClient.apiService
        val call = client.usercheckoutOT(apikey, getCurrentUser()?.user_id!!)
        call.enqueue(object : Callback<TBWAResponse<String>> {
            override fun onResponse(call: Call<TBWAResponse<String>>?, response: Response<TBWAResponse<String>>?) {
                // Status stays null when there is no body, so a missing body is handled like a
                // failed status: only the message toast appears.
                val statusResponse = if (response == null || response.body() == null) null else response!!.body()!!.status
                val messageResponse = if (response?.body() == null) null else response!!.body()!!.message
                progress.dismiss()
                toast(messageResponse.toString())
                if (statusResponse == 1) {
                    // Both buttons are reset to their idle labels before the list reload
                    // recomputes the check-in label from fresh data.
                    overtime_checkin.text = "Start OT"
                    overtime_checkout.text ="End OT"
                    if (!isConnected(this@OverTimeActivity)) {
                        toast(getString(R.string.networkFound))
                    } else {
                        APIListOverTime()
                    }
                }
            }

            override fun onFailure(call: Call<TBWAResponse<String>>?, t: Throwable?) {
                progress.dismiss()
                Log.e("Overtimelogs",t?.localizedMessage)
                toast(getString(R.string.refreshfailed))
            }
        })
    }

    /**
     * Email suggestions come from getListEmailBase(). The connection is checked again on submit, since
     * it may drop while the dialog is open.
     */
    private fun showCheckInOTDialog(context: Context) {
        adapter = ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, getListEmailBase())
        // The shared dialog helper is reused for check-in with "Check In" as its title and button
        // text; the entered values come back through dataCheckOut.
        AppDialog.showCheckOutOTDialog(context, "Check In", "Check In", adapter, object: AppDialog.Companion.DataListener {
            override fun dataCheckOut(note: String, project: String, email: String) {
                if (!isConnected(this@OverTimeActivity)) {
                    toast(getString(R.string.networkFound))
                } else {
                    // All three fields must be non-empty; otherwise no request is sent and a toast
                    // is shown.
                    if(note.equals("") || project.equals("") || email.equals("")){
                        toast("Note, Task or Email is empty.")
                    } else {
                        APICheckInOT(note, project, email)
                    }
                }
            }
        })
    }
}
