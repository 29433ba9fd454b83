/*
 * Loads the current user's plans from the API service into listPlan and shows them in a
 * RecyclerView through ListPlanAdapter, which holds that same list. onCreate builds the progress
 * dialog and the adapter, wires the refresh, back and search controls, then makes the first
 * request. Pull-to-refresh makes the request again, but only when connected. Each response
 * replaces the list contents in place and notifies the adapter. Selecting a plan opens
 * ListScanActivity with that plan attached.
 */
package com.example.duynguyen.mycpm.ui.activities.Scanning

import android.app.ActivityOptions
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.widget.Toast

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.ListDeviceActivity
import com.example.duynguyen.mycpm.ui.adapters.ListPlanAdapter
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.Plan
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.utils.AppDialog

import kotlinx.android.synthetic.main.activity_plan.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PlanActivity : BaseActivity(), ListPlanAdapter.OnViewSelectedListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Shown when each request starts and dismissed in both callbacks; it is lateinit, so onCreate
     * must assign it before the first request.
     */
    private lateinit var progress: ProgressDialog
    private lateinit var listPlanAdapter: ListPlanAdapter
    /**
     * The adapter is given this same list, so responses change it in place and then notify the
     * adapter, rather than assigning a new list.
     */
    val listPlan = arrayListOf<Plan>()

    override fun onSelected(itemSelected: Plan, position: Int) {
        val intent = Intent(this, ListScanActivity::class.java)
        val bundle = Bundle().apply {
            // The plan goes in as a Serializable inside a nested bundle: the intent extra "bd"
            // holds a bundle, and that bundle holds the plan under "plan_scan".
            putSerializable("plan_scan", itemSelected)
        }
        intent.putExtra("bd", bundle)
        startActivity(intent, ActivityOptions.makeCustomAnimation(this, R.anim.tooltip_enter, R.anim.tooltip_exit).toBundle())
    }

    override fun onRefresh() {
        // The swipe spinner is stopped at once, and the progress dialog in requestAPIlistplan
        // shows the loading instead.
        if (planactivity_refresh.isRefreshing) planactivity_refresh.isRefreshing = false

        if (!isConnected(this)) {
            // With no connection the list is left as it is and only a dialog is shown.
            AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.networkFound), this, null)
        } else {
            requestAPIlistplan()
        }
    }

    // region Override methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan)
        // Built before requestAPIlistplan runs at the end of onCreate, because the request shows
        // this dialog at its start.
        progress = ProgressDialog(this@PlanActivity).apply {
            setCanceledOnTouchOutside(false)
            setMessage(getString(R.string.loading))
        }
        // Refresh to get newest list items
        planactivity_refresh.setOnRefreshListener(this)

        //  Init plan list view
        listPlanAdapter = ListPlanAdapter(listPlan, this@PlanActivity, this)
        planactivity_recycler_plan.layoutManager = LinearLayoutManager(this@PlanActivity)
        planactivity_recycler_plan.adapter = listPlanAdapter

        planactivity_back.setOnClickListener {
            onBackPressed()
        }
        //Chuyen sang giao dien tim kiem theo ma
        planactivity_search.setOnClickListener {
            val intent = Intent(this@PlanActivity, ListDeviceActivity::class.java)
            val bundle = ActivityOptions.makeCustomAnimation(this@PlanActivity, R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom).toBundle()
            startActivity(intent, bundle)
        }


        //  Request data from API
        requestAPIlistplan()
    }

    private fun requestAPIlistplan() {
        progress.show()
        // Retrofit on Android delivers these callbacks on the main thread, so they can update the
        // list, adapter and toasts directly.
        TBWAClient.apiService.getlistplan(apikey, this@PlanActivity.getCurrentUser()?.user_id!!).enqueue(object : Callback<TBWAResponse<ArrayList<Plan>>> {
            override fun onFailure(call: Call<TBWAResponse<ArrayList<Plan>>>?, t: Throwable?) {
                // A network or conversion failure keeps the plans already shown and dismisses the
                // dialog so the screen does not stay blocked.
                Log.e("failed", t.toString())
                Toast.makeText(this@PlanActivity, getString(R.string.refreshfailed), Toast.LENGTH_SHORT).show()
                progress.dismiss()
            }

            override fun onResponse(call: Call<TBWAResponse<ArrayList<Plan>>>?, response: Response<TBWAResponse<ArrayList<Plan>>>?) {
                // A null body, which Retrofit gives for non-2xx responses, or null data keeps the
                // list. Data replaces it: cleared first because addAll appends.
                response?.body()?.data?.let {
                    listPlan.clear()
                    listPlan.addAll(it)
                }
                progress.dismiss()
                // Notifies on every response, including one that left the list unchanged, which
                // redraws the same items.
                listPlanAdapter.notifyDataSetChanged()

                // An error response keeps the shown plans and says the request failed.
                if (response?.body()?.data == null)
                    Toast.makeText(this@PlanActivity, getString(R.string.refreshfailed), Toast.LENGTH_SHORT).show()
                else if (listPlan.size == 0)
                    Toast.makeText(this@PlanActivity, getString(R.string.listisempty), Toast.LENGTH_SHORT).show()
                else Toast.makeText(this@PlanActivity, getString(R.string.success), Toast.LENGTH_SHORT).show()
            }
        })
    }
}
