/*
 * Fetches a user's tasks from a remote service, shows them in a list, and lets the user narrow
 * that list by week and by group. On create, week entries are read from a bundled JSON asset on a
 * background thread. Back on the UI thread, the entry for the current calendar week is picked and
 * the task request is started. A successful response replaces the shared groupList and taskList,
 * then re-applies the current week and group filter to the task adapter. The selection callbacks
 * update weekSelected or groupSelected and filter again, while swipe and button refresh ask for
 * confirmation and check connectivity before fetching again.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav.Task

import android.app.Dialog
import android.app.ProgressDialog
import android.graphics.Color
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.text.Html
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.adapters.Task.GroupListAdapter
import com.example.duynguyen.mycpm.ui.adapters.Task.TaskListAdapter
import com.example.duynguyen.mycpm.ui.adapters.Task.WeekListAdapter
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.Task
import com.example.duynguyen.mycpm.ui.retrofit.models.TaskResponse
import com.example.duynguyen.mycpm.ui.retrofit.models.Week
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.example.duynguyen.mycpm.ui.utils.Singleton

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.Calendar
import java.util.Scanner

import kotlinx.android.synthetic.main.activity_task_list.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TaskListActivity : BaseActivity(),
        SwipeRefreshLayout.OnRefreshListener,
        WeekListAdapter.OnViewSelectedListener,
        GroupListAdapter.OnViewSelectedListener {

    private lateinit var weekListAdapter: WeekListAdapter
    private lateinit var groupListAdapter: GroupListAdapter
    internal lateinit var taskListAdapter: TaskListAdapter
    private lateinit var dialog: Dialog
    private lateinit var progress: ProgressDialog

    /**
     * An empty string means no filter, because contains("") is true for any string, so the "All"
     * choice is stored as "".
     */
    private var weekSelected = ""
    private var groupSelected = ""

    /**
     * groupList and weekList are handed to the list adapters in onCreate and filled later;
     * taskList keeps the last unfiltered server result.
     */
    val groupList = ArrayList<String>()
    val weekList = ArrayList<Week>()
    val taskList = ArrayList<Task>()

    /**
     * Picking "All" sets groupSelected to "", so filterTask keeps tasks from every group and
     * filters only by week.
     */
    override fun onSelectedGroup(itemSelected: String, position: Int) {
        _tasklist_grouptitle.text = Html.fromHtml(itemSelected)
        groupSelected = if (itemSelected == "All") "" else itemSelected
        filterTask(weekSelected, groupSelected)
    }

    override fun onSelectedWeek(itemSelected: Week, position: Int) {
        _tasklist_weektitle.text = itemSelected.value
        weekSelected = if (itemSelected.value == "All") "" else itemSelected.value
        filterTask(weekSelected, groupSelected)
    }

    override fun onRefresh() {
        // The swipe spinner is switched off at once, so while the request runs only the progress
        // dialog from apiGetTaskList shows loading.
        if (_tasklist_refreshrecycler.isRefreshing) _tasklist_refreshrecycler.isRefreshing = false
        alert(getString(R.string.refresh_data)){
            positiveButton(getString(R.string.ok)){
                if (!isConnected(this@TaskListActivity)){
                    toast(getString(R.string.networkFound))
                    return@positiveButton
                }

                apiGetTaskList()
            }
            negativeButton(getString(R.string.cancel)){
                it.dismiss()
            }
        }.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_list)

        val background = Singleton.instance.background
        toolbarChangePass.setBackgroundColor(Color.parseColor(background?.color ?: "#18191B"))

        _tasklist_refreshrecycler.setOnRefreshListener(this)

        // One Dialog instance is shared by both adapters and by both list dialogs opened from the
        // week and group buttons.
        dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progress = ProgressDialog(this)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))

        weekListAdapter = WeekListAdapter(weekList, dialog, null, this, this)
        groupListAdapter = GroupListAdapter(groupList, dialog, null, this, this)

        taskListAdapter = TaskListAdapter(taskList, this)
        _tasklist_recycler.layoutManager = LinearLayoutManager(this)
        _tasklist_recycler.adapter = taskListAdapter

        _tasklist_back.setOnClickListener {
            onBackPressed()
        }

        _tasklist_refresh.setOnClickListener {
            alert(getString(R.string.refresh_data)){
                positiveButton(getString(R.string.ok)){
                    if (!isConnected(this@TaskListActivity)){
                        toast(getString(R.string.networkFound))
                        return@positiveButton
                    }

                    apiGetTaskList()
                }
                negativeButton(getString(R.string.cancel)){
                    it.dismiss()
                }
            }.show()
        }

        _tasklist_add.setOnClickListener { }

        _tasklist_week.setOnClickListener {
            AppDialog.showWeekListDialog(dialog, "Week List", this, weekListAdapter)
        }
        _tasklist_group.setOnClickListener {
            AppDialog.showGroupListDialog(dialog, "Group List", this, groupListAdapter)
        }

        // The week title view is passed along so setupUI can show the current week once the asset
        // is parsed.
        fetchWeeks(_tasklist_weektitle)
    }

    /**
     * Lines are joined without separators, and the loop stops when hasNext finds no more tokens,
     * so trailing blank lines are never read.
     */
    private fun fetchWeeks(tv: TextView){
        doAsync {
            val reader = assets.open("weeks.json")
            val scanner = Scanner(reader)
            val builder = StringBuilder()

            while (scanner.hasNext()){
                builder.append(scanner.nextLine())
            }
            scanner.close()

            val type = object: TypeToken<ArrayList<Week>>(){}.type
            val jsonResult = Gson().fromJson<ArrayList<Week>>(builder.toString(), type)

            uiThread {
                // Entries are appended rather than replacing the list, so each call to fetchWeeks
                // adds the asset's weeks again.
                weekList.addAll(jsonResult)
                setupUI(weekList, tv)
            }
        }
    }

    internal fun setupUI(data: ArrayList<Week>, tv: TextView){
        // WEEK_OF_YEAR follows the device locale's week rules. If the current week is 12, the
        // first entry with number 12 sets the title and filter and starts the fetch. If no entry
        // matches, no fetch happens and the title is left unchanged.
        val currentWeek = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR)
        for (item in data){
            if (item.number == currentWeek){
                //Show data with current week
                tv.text = item.value
                weekSelected = item.value

                apiGetTaskList()

                break
            }
        }

        // The group title is visible only when the current user's id equals this fixed value. The
        // add button is hidden in both branches.
        if (getCurrentUser()?.user_id == "3387") {
            _tasklist_add.visibility = View.GONE
            _tasklist_grouptitle.visibility = View.VISIBLE
        }
        else{
            _tasklist_add.visibility = View.GONE
            _tasklist_grouptitle.visibility = View.GONE
        }
    }

    internal fun apiGetTaskList() {
        progress.show()

        // The !! throws a NullPointerException if getCurrentUser() or its user_id is null, before
        // any request is queued.
        TBWAClient.apiService.getTaskList(apikey, getCurrentUser()?.user_id!!).enqueue(object : Callback<TaskResponse<ArrayList<Task>>>{
            override fun onFailure(call: Call<TaskResponse<ArrayList<Task>>>?, t: Throwable?) {
                progress.dismiss()
                Log.e("_Base", t?.localizedMessage)
                toast(getString(R.string.refreshfailed))
            }

            override fun onResponse(call: Call<TaskResponse<ArrayList<Task>>>?, response: Response<TaskResponse<ArrayList<Task>>>?) {
                val status = response?.body()?.status
                val message = response?.body()?.message

                progress.dismiss()
                // The server's message is shown for every response, whatever its status, and the
                // fallback text is used only when the body or message is null.
                toast(message ?: getString(R.string.refreshfailed))

                // Only status 1 replaces the data. Any other status, or a missing body, leaves the
                // previous groups and tasks on screen.
                if (status != null && status == 1){
                    val groups = response?.body()?.groups ?: ArrayList<String>()
                    groupList.clear()
                    // "All" is always placed first so the group dialog offers a way to clear the
                    // group filter.
                    groupList.addAll(listOf("All"))
                    groupList.addAll(groups)

                    val data = response?.body()?.data ?: ArrayList<Task>()
                    taskList.clear()
                    taskList.addAll(data)
                    // The new data is filtered right away with the saved selections, so a refresh
                    // keeps the user's current week and group.
                    filterTask(weekSelected, groupSelected)
                }
            }

        })
    }

    private fun filterTask(weekTitle: String, groupTitle: String){
        // Filtering runs off the main thread on a copy of the tasks, and the adapter is only updated inside uiThread.
        val tasks = ArrayList(taskList)
        doAsync {
            val result = ArrayList<Task>()
            for (item in tasks){
                // The match is a case-insensitive substring test on both fields. For example,
                // weekTitle "" and groupTitle "design" keep a task whose groupname is "UI Design".
                // A null week or groupname throws here because of !!.
                if (item.week!!.toLowerCase().contains(weekTitle.toLowerCase())
                        && item.groupname!!.toLowerCase().contains(groupTitle.toLowerCase()))
                    result.add(item)
            }

            uiThread {
                taskListAdapter.filterList(result)
            }
        }
    }
}
