/*
 * Shows absence requests awaiting approval. They are loaded from a remote API and cached as JSON
 * in preferences, so the last loaded list can be shown offline. onCreate sets up the progress
 * dialog, adapter and refresh controls, then reads the cache through fetchAPPROVE when offline or
 * calls APIListApprove when online. APIListApprove refills the shared listAbsentArr, sorts it by
 * status and saves it. APIAbsentAction sends an approve or reject request and reloads the list
 * once the user confirms the server's message. Every loader shows progress first, so onCreate must
 * create it before any load runs.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav.Absent

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.activities.MainActivity
import com.example.duynguyen.mycpm.ui.adapters.ListApproveAdapter
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.ListAbsent
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.example.duynguyen.mycpm.ui.utils.MyPreference
import com.example.duynguyen.mycpm.ui.utils.Singleton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_list_approve.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.lang.reflect.Type

class ListApproveActivity : BaseActivity(), ListApproveAdapter.OnViewSelectedListener,
    SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set in onCreate only when the "bd" bundle's "frommain" value equals "1". It stays false when
     * no bundle is passed, and onBackPressed then opens MainActivity.
     */
    var fromMain = false
    val TAG = "_ListApproveActivity"
    private lateinit var listApproveAdapter : ListApproveAdapter
    /**
     * The adapter holds this same list, so it is cleared and refilled in place rather than
     * reassigned, and notifyDataSetChanged is called after each refill.
     */
    val listAbsentArr = arrayListOf<ListAbsent>()
    /**
     * lateinit: it is created in onCreate, and any load method called earlier throws.
     */
    lateinit var progress: ProgressDialog

    /**
     * The swipe spinner is stopped at once and the progress dialog shows loading instead. A reload
     * happens only after the user presses OK and a connection is found.
     */
    override fun onRefresh() {
        if (recyclerview_refresh.isRefreshing)
            recyclerview_refresh.isRefreshing = false
        alert(getString(R.string.refresh_data)) {
            positiveButton(getString(R.string.ok)) {
                if (!isConnected(this@ListApproveActivity)) {
                    AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.networkFound), this@ListApproveActivity, null)
                }else APIListApprove()
            }
            negativeButton(getString(R.string.cancel)) { dialog ->
                dialog.dismiss()
            }
        }.show()
    }

    /**
     * action true sends the approve route and false sends the reject route, both with the item's
     * user and token. The !! assertions throw when the user presses OK on an item whose user or
     * token is null.
     */
    override fun onSelectedButton(itemSelected: ListAbsent, action: Boolean) {
        val user_id = itemSelected.user
        val token = itemSelected.token
        if (action){
            alert(getString(R.string.Accept_absence)) {
                positiveButton(getString(R.string.ok)) {
                    APIAbsentAction(user_id!!,token!!,"mycpm/index.php?route=api/absent/approve")
                }
                negativeButton(getString(R.string.cancel)) { dialog ->
                    dialog.dismiss()
                }
            }.show()
        }else {
            alert(getString(R.string.reject_absence)) {
                positiveButton(getString(R.string.ok)) {
                    APIAbsentAction(user_id!!,token!!,"mycpm/index.php?route=api/absent/reject")
                }
                negativeButton(getString(R.string.cancel)) { dialog ->
                    dialog.dismiss()
                }
            }.show()
        }
    }

    override fun onSelectedAction(itemSelected: ListAbsent, position: Int) {
        // Flips contentHide on every item whose absent_id matches the selected one and refreshes
        // the whole adapter for each match.
        listAbsentArr.forEach {
            if (it.absent_id==itemSelected.absent_id){
                it.contentHide = !it.contentHide
                listApproveAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_approve)
        val context : Context = this
        progress = ProgressDialog(context)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))
        recyclerview_refresh.setOnRefreshListener(this)
        val bg = Singleton.instance.background
        // Falls back to a fixed dark colour when the singleton has no background or colour.
        toolbarChangePass.setBackgroundColor(Color.parseColor(bg?.color?:"#18191B"))
        val b = intent.getBundleExtra("bd")
        b?.let { fromMain = ((it.getString("frommain")=="1")) }
        approve_back.setOnClickListener { onBackPressed() }
        listApproveAdapter = ListApproveAdapter(listAbsentArr,context,this)
        recyclerview_approve.layoutManager = LinearLayoutManager(context)
        recyclerview_approve.adapter = listApproveAdapter
        approve_refresh.setOnClickListener {
            alert(getString(R.string.refresh_data)) {
                positiveButton(getString(R.string.ok)) {
                    if (!isConnected(this@ListApproveActivity))
                        AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.networkFound), this@ListApproveActivity, null)
                    else APIListApprove()
                }
                negativeButton(getString(R.string.cancel)) { dialog ->
                    dialog.dismiss()
                }
            }.show()
        }
        // Offline: show the list cached by the last successful load
        if (!isConnected(context))fetchAPPROVE()
        else APIListApprove()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // super.onBackPressed already finishes this screen. When it was not opened from the main
        // screen, MainActivity is started afterwards.
        if (!fromMain) {
            startActivity<MainActivity>()
            finish()
        }
    }

    fun APIListApprove(){
        progress.show()
        // The !! throws if there is no current user or the user has no user_id.
        TBWAClient.apiService.getlistapprove(apikey = apikey, user_id = getCurrentUser()?.user_id!!)
            .enqueue(object : Callback<TBWAResponse<ArrayList<ListAbsent>>> {
                override fun onResponse(
                    call: Call<TBWAResponse<ArrayList<ListAbsent>>>,
                    response: Response<TBWAResponse<ArrayList<ListAbsent>>>
                ) {
                    // When the body or its data is null, the shown list and the cache stay
                    // unchanged and only the dialog is closed.
                    if (response.body()?.data != null) {
                        listAbsentArr.clear()
                        val list = response.body()?.data!!
                        // Stable ascending sort by status. For example, statuses 2, 0, 1 become 0,
                        // 1, 2, and items with equal status keep the server's order.
                        val responseList = list.sortedWith(compareBy { it.status }).toList()
                        listAbsentArr.addAll(responseList)
                        // The sorted list is cached, so fetchAPPROVE restores the same order
                        // offline.
                        val s = Gson().toJson(responseList)
                        MyPreference(this@ListApproveActivity).saveAPPROVE(s)
                        listApproveAdapter.notifyDataSetChanged()
                        progress.dismiss()
                    }else progress.dismiss()
                }
                // On failure the previously shown list stays in place, and the error is logged and
                // toasted.
                override fun onFailure(call: Call<TBWAResponse<ArrayList<ListAbsent>>>, t: Throwable?) {
                    progress.dismiss()
                    Log.e(TAG, t?.localizedMessage)
                    toast(getString(R.string.refreshfailed))
                }
            })
    }

    fun APIAbsentAction(user : String, token: String, url: String){
        progress.show()
        TBWAClient.apiService.absentaction(apikey = apikey,
            user_id = user,token = token,
            urll = url)
            .enqueue(object : Callback<TBWAResponse<String>>{
                override fun onResponse(call: Call<TBWAResponse<String>>, response: Response<TBWAResponse<String>>) {
                    progress.dismiss()
                    // The server's message is shown whether or not the action took effect. A
                    // missing body produces the text "null".
                    alert(response.body()?.message.toString()) {
                        positiveButton(getString(R.string.ok)) {
                            if (!isConnected( this@ListApproveActivity)) {
                                AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.networkFound), this@ListApproveActivity, null)
                            }else {
                                // The list is emptied before the reload, and APIListApprove
                                // refills it and notifies the adapter only when the response
                                // carries data.
                                listAbsentArr.clear()
                                APIListApprove()
                            }
                        }
                    }.show()
                }

                override fun onFailure(call: Call<TBWAResponse<String>>, t: Throwable?) {
                    progress.dismiss()
                    Log.e(TAG, t?.localizedMessage)
                    toast(getString(R.string.refreshfailed))
                }
            })
    }

    /**
     * Restores the list that APIListApprove saved. When the stored JSON is empty, the current list
     * is left as is and only the dialog is closed.
     */
    private fun fetchAPPROVE() {
        progress.show()
        val json = MyPreference(this).getAPPROVE()
        if (json.isEmpty()) {
            progress.dismiss()
            Log.e("APISuccess11", "fetch list image type is null")
        } else {
            listAbsentArr.clear()
            val gson = Gson()
            // The TypeToken keeps the ArrayList<ListAbsent> element type, which generics erase at
            // runtime, so Gson can build ListAbsent objects.
            val type: Type = object : TypeToken<ArrayList<ListAbsent>>() {}.type
            val arr = gson.fromJson<ArrayList<ListAbsent>>(json, type)
            listAbsentArr.addAll(arr)
            listApproveAdapter.notifyDataSetChanged()
            progress.dismiss()
        }
    }
}
