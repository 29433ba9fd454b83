/*
 * Shows overtime requests waiting for approval in a swipe-refreshable RecyclerView and lets the
 * user approve, reject or send an email about each one. On create it loads the list from the
 * server when isConnected reports a connection, and otherwise from a JSON copy kept in
 * MyPreference; each server load that returns data overwrites that copy. Tapping an item opens an
 * AppDialog dialog whose callbacks call apiApproveOT or sendEmailRequest, and an approve or reject
 * response reloads the list. All requests share the one ProgressDialog built in onCreate, so
 * onCreate must run before any of them.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav.OverTime

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.util.Log

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.adapters.ApprovalOTListAdapter
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.Approval
import com.example.duynguyen.mycpm.ui.retrofit.models.BaseResponse
import com.example.duynguyen.mycpm.ui.retrofit.models.SendMail
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.example.duynguyen.mycpm.ui.utils.MyPreference
import com.example.duynguyen.mycpm.ui.utils.Singleton
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_approval_ot.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.toast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ApprovalOTActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener,
        ApprovalOTListAdapter.OnViewSelectedFromItemSubHeaderListener {

    /**
     * Items whose status is anything but "0" open showApproveOT, and status "0" opens
     * showOTApprovalInfo. Both dialogs get the same callbacks: confirm true approves the item's
     * ot_id, false rejects it, and a mail message goes to sendEmailRequest for that ot_id.
     */
    override fun onSelectedItemSubHeader(itemSelected: Approval, position: Int) {
        if (itemSelected.status != "0") {
            AppDialog.showApproveOT(this@ApprovalOTActivity, itemSelected, object : AppDialog.Companion.ConfirmOTListener {
                override fun onConfirm(status: Boolean) {
                    if (status) {
                        toast("accept")
                        apiApproveOT(true, apikey, itemSelected.ot_id)
                    } else {
                        apiApproveOT(false, apikey, itemSelected.ot_id)
                    }
                }
            }, object : AppDialog.Companion.SendMailListener {
                override fun onSendMail(message: String) {
                    print("Message : $message")
                    sendEmailRequest(itemSelected.ot_id, message)
                }
            })
        } else {
            AppDialog.showOTApprovalInfo(this@ApprovalOTActivity, itemSelected, object : AppDialog.Companion.ConfirmOTListener {
                override fun onConfirm(status: Boolean) {
                    if (status) {
                        toast("accept")
                        apiApproveOT(true, apikey, itemSelected.ot_id)
                    } else {
                        apiApproveOT(false, apikey, itemSelected.ot_id)
                    }
                }
            }, object : AppDialog.Companion.SendMailListener{
                override fun onSendMail(message: String) {
                    print("Message : $message")
                    sendEmailRequest(itemSelected.ot_id, message)
                }
            })
        }

    }

    /**
     * The progress check avoids calling show on a dialog that is already visible. The request
     * carries the ot id, the message and the fixed tag "Approval". A status of 1 toasts success
     * and starts the follow-up temp request; any other status toasts the server's message; a null
     * body toasts refreshfailed.
     */
    private fun sendEmailRequest(otID: String, message: String) {
        if(!progress.isShowing)
            progress.show()

        TBWAClient.apiService.sendEmailRequest(apikey, otID, message, "Approval").enqueue(object : Callback<SendMail> {
            override fun onResponse(call: Call<SendMail>?, response: Response<SendMail>?) {

                // The dialog is dismissed on any HTTP response; success is toasted only for status 1.
                progress.dismiss()

                if(response?.body() != null) {
                    val mail: SendMail? = response.body()
                    print(mail)
                    if (mail?.status != 1) {
                        toast(mail?.message.toString())
                    }
                    else {
                        toast(getString(R.string.success))
                        // mail cannot be null here: a null mail gives a null status, which is not
                        // equal to 1, so it would have taken the first branch.
                        sendEmailTempRequest(mail!!.otEmailId)
                    }
                } else toast(getString(R.string.refreshfailed))

            }

            override fun onFailure(call: Call<SendMail>?, t: Throwable?) {
                progress.dismiss()
                Log.e("Overtimelogs", t?.localizedMessage)
                toast(getString(R.string.refreshfailed))
            }
        })
    }

    /**
     * Only prints the outcome. The screen does not change and no error reaches the user, whether
     * the call succeeds or fails.
     */
    private fun sendEmailTempRequest(otEmailID: String?) {
        TBWAClient.apiService.sendEmailTempRequest(otEmailID).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>?, response: Response<BaseResponse>?) {
                print("onResponse.")
            }
            override fun onFailure(call: Call<BaseResponse>?, t: Throwable?) {
                print("onFailure.")
            }
        })
    }

    /**
     * The swipe spinner is cleared at once, so it does not keep spinning while the confirmation
     * alert waits. The reload then shows the ProgressDialog instead, using the same
     * confirm-then-check-network flow as the toolbar refresh button.
     */
    override fun onRefresh() {
        if (approve_ot_recycler_refresh.isRefreshing) {
            approve_ot_recycler_refresh.isRefreshing = false
        }
        alert(getString(R.string.refresh_data)) {
            positiveButton(getString(R.string.ok)) {
                if (!isConnected(this@ApprovalOTActivity)) {
                    toast(getString(R.string.networkFound))
                } else {
                    apiAPPROVELIST()
                }
            }
            negativeButton(getString(R.string.cancel)) { it.dismiss() }
        }.show()

    }

    /**
     * Assigned in onCreate. Using it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var progress: ProgressDialog
    private lateinit var approvalOTListAdapter: ApprovalOTListAdapter

    /**
     * The adapter is given this same list object, so every load changes it in place (clear then
     * addAll) and then calls notifyDataSetChanged. Assigning a new list here would leave the
     * adapter showing the old one.
     */
    val listApproveOTList = ArrayList<Approval>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_approval_ot)

        approve_ot_recycler_refresh.setOnRefreshListener(this)

        val context: Context = this
        progress = ProgressDialog(context)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))
        //set color background toolbar
        val background = Singleton.instance.background
        // Falls back to the fixed dark color when Singleton has no background or its color is
        // null. Color.parseColor throws on a badly formed color string.
        toolbarChangePass.setBackgroundColor(Color.parseColor(background?.color ?: "#18191B")) // set default

        approve_ot_back.setOnClickListener {
            onBackPressed()
        }

        approve_ot_refresh.setOnClickListener {
            alert(getString(R.string.refresh_data)) {
                positiveButton(getString(R.string.ok)) {
                    if (!isConnected(this@ApprovalOTActivity)) {
                        toast(getString(R.string.networkFound))
                    } else {
                        apiAPPROVELIST()
                    }
                }
                negativeButton(getString(R.string.cancel)) { it.dismiss() }
            }.show()
        }


        approvalOTListAdapter = ApprovalOTListAdapter(listApproveOTList, context, this)

        approve_ot_recycler.layoutManager = LinearLayoutManager(context)
        approve_ot_recycler.adapter = approvalOTListAdapter


        // Offline, the cached copy fills the list; online, the server is asked.
        if (!isConnected(context)) {
            fetchAPPROVELIST()
        } else {
            apiAPPROVELIST()
        }
    }

    /**
     * The dialog is shown without the isShowing check that sendEmailRequest uses. The outcome only
     * picks which endpoint runs: true calls approve_ot, false calls reject_ot.
     */
    private fun apiApproveOT(status: Boolean, api_key: String, otID: String) {
        progress.show()
        val callRequest = if (status) TBWAClient.apiService.approve_ot(api_key, otID)
        else TBWAClient.apiService.reject_ot(api_key, otID)

        callRequest.enqueue(object : Callback<TBWAResponse<String>> {
            override fun onResponse(call: Call<TBWAResponse<String>>?, response: Response<TBWAResponse<String>>?) {
                // Any HTTP response, error status included, starts a reload of the list before
                // this handler dismisses the dialog.
                apiAPPROVELIST()
                toast(getString(R.string.listisempty))
                progress.dismiss()
            }

            override fun onFailure(call: Call<TBWAResponse<String>>?, t: Throwable?) {
                progress.dismiss()
                Log.e("Overtimelogs", t?.localizedMessage)
                toast(getString(R.string.refreshfailed))
            }
        })
    }

    /**
     * With no current user, an empty string is sent as the user id. Data that is not null replaces
     * the whole list and is saved as JSON for offline use. An empty list is saved too and toasts
     * listisempty. A null body or null data leaves both the list and the cache unchanged.
     */
    internal fun apiAPPROVELIST() {
        progress.show()
        TBWAClient.apiService.list_approve(apikey, getCurrentUser()?.user_id ?: "").enqueue(object : Callback<TBWAResponse<java.util.ArrayList<Approval>>> {
            override fun onResponse(call: Call<TBWAResponse<java.util.ArrayList<Approval>>>?, response: Response<TBWAResponse<java.util.ArrayList<Approval>>>?) {
                if (response?.body()?.data != null) {
                    listApproveOTList.clear()
                    listApproveOTList.addAll(response.body()?.data!!)

                    val jsonGson = Gson()
                    val json = jsonGson.toJson(listApproveOTList)
                    MyPreference(this@ApprovalOTActivity).saveAPPROVELIST(json)
                    if (listApproveOTList.size == 0) {
                        toast(getString(R.string.listisempty))
                    } else {
                        toast(getString(R.string.success))
                    }

                    approvalOTListAdapter.notifyDataSetChanged()
                    progress.dismiss()

                } else {
                    toast(getString(R.string.listisempty))
                    progress.dismiss()
                }

            }

            override fun onFailure(call: Call<TBWAResponse<java.util.ArrayList<Approval>>>?, t: Throwable?) {
                progress.dismiss()
                Log.e("Overtimelogs", t?.localizedMessage)
                toast(getString(R.string.refreshfailed))
            }
        })
    }

    /**
     * Rebuilds the list from the JSON saved by apiAPPROVELIST. When the stored string is empty,
     * the list keeps whatever it already holds.
     */
    private fun fetchAPPROVELIST() {
        progress.show()
        val myPreference: MyPreference = MyPreference(this)
        val listOvertimeLogs: String = myPreference.getAPPROVELIST()
        if (listOvertimeLogs.isNullOrEmpty()) {
            progress.dismiss()
            Log.e("APISuccess11", "fetch list image type is null")
        } else {

            listApproveOTList.clear()
            val jsonGson = Gson()
            // Generic types are erased at runtime. The anonymous TypeToken subclass keeps
            // ArrayList<Approval>, so Gson builds Approval objects and not plain maps.
            val list: ArrayList<Approval> = jsonGson.fromJson<ArrayList<Approval>>(listOvertimeLogs, object : com.google.gson.reflect.TypeToken<ArrayList<Approval>>() {

            }.type)
            // The list was cleared above, so the cached entries replace the current list rather
            // than being added after it.
            listApproveOTList.addAll(list)

            approvalOTListAdapter.notifyDataSetChanged()
            progress.dismiss()
        }
    }
}
