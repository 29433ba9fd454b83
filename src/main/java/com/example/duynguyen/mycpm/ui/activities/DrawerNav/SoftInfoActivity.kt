/*
 * Shows the current user's apps in a swipe-to-refresh list. When online it loads them from the
 * server, and when offline it reads them from a cache file kept for each user. A successful server
 * response replaces the shared listApps in place, is saved to the cache as JSON, and tells the
 * adapter to redraw. The offline path reads that same file back off the main thread. Tapping an
 * item opens its detail screen, and the adapter's download callback offers a dialog that opens or
 * copies the link for the chosen platform.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav

import android.app.ActivityOptions
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.widget.Toast

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.adapters.ListAppAdapter
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.AppList
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

import kotlinx.android.synthetic.main.activity_soft_info.*

import org.jetbrains.anko.browse
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread
import org.json.JSONArray

import retrofit2.Call
import retrofit2.Response

class SoftInfoActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener,
    ListAppAdapter.OnViewSelectedListener {

    /**
     * These labels are both the dialog's items and the text the click handlers match in their when
     * branches, so changing a label here means changing it in each branch below.
     */
    private var question = arrayOf("Tải xuống", "Sao chép Link App")
    /**
     * The platform tag from the adapter picks which URL is used: "APK" uses file, "iOS" uses
     * app_store and "Android" uses play_store. Any other tag shows no dialog. The first option
     * opens the link with Anko's browse without a new task, and the second copies it to the
     * clipboard under the label "urlapk".
     */
    override fun onSelectedDown(from: String, itemSelected: AppList) {
        when (from) {
            "APK" -> {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Chọn hàng động")
                builder.setItems(question) { _, i ->
                    when (question[i]) {
                        "Tải xuống" -> {
                            browse(itemSelected.file, false)
                        }
                        "Sao chép Link App" -> {
                            toast("Đã sao chép")
                            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText("urlapk", itemSelected.file)
                            clipboard.primaryClip = clip

                        }
                    }
                }
                builder.show()
            }
            "iOS" -> {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Chọn hành động")
                builder.setItems(question) { _, i ->
                    when (question[i]) {
                        "Tải xuống" -> {
                            browse(itemSelected.app_store, false)
                        }
                        "Sao chép Link App" -> {
                            toast("Đã sao chép")
                            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText("urlapk", itemSelected.app_store)
                            clipboard.primaryClip = clip

                        }
                    }
                }
                builder.show()
            }
            "Android" -> {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Chọn hàng động")
                builder.setItems(question) { _, i ->
                    when (question[i]) {
                        "Tải xuống" -> {
                            browse(itemSelected.play_store, false)
                        }
                        "Sao chép Link App" -> {
                            toast("Đã sao chép")
                            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText("urlapk", itemSelected.play_store)
                            clipboard.primaryClip = clip

                        }
                    }
                }
                builder.show()
            }
        }
    }


    /**
     * Wraps the tapped item in a Bundle under "app_detail" and stores that Bundle as the "bd"
     * extra, so the receiver has to unwrap both keys. AppList must be Serializable for
     * putSerializable. position is not used.
     */
    override fun onSelectedApp(itemSelected: AppList, position: Int) {
        val intent = Intent(this, AppDetailActivity::class.java)
        val b = Bundle()
        b.putSerializable("app_detail", itemSelected)
        intent.putExtra("bd", b)
        val bundle = ActivityOptions.makeCustomAnimation(this, R.anim.tooltip_enter, R.anim.tooltip_exit).toBundle()
        startActivity(intent, bundle)
    }

    /**
     * The adapter holds this same instance. It is only cleared and refilled in place, never
     * reassigned, so notifyDataSetChanged picks up the new rows.
     */
    val listApps = ArrayList<AppList>()
    private lateinit var ListAppAdapter: ListAppAdapter

    private lateinit var progress: ProgressDialog

    /**
     * Stops the swipe spinner at once, because requestAPIAppList shows its own progress dialog.
     * When offline it only shows a notice and keeps the current rows.
     */
    override fun onRefresh() {
        val refreshList: SwipeRefreshLayout = findViewById(R.id.applist_refresh)
        if (refreshList.isRefreshing) {
            applist_refresh.isRefreshing = false
        }
        if (!isConnected(this)) {
            val tilte = getString(R.string.thongbao)
            val message = getString(R.string.networkFound)
            AppDialog.showNotificationDialog(tilte,message,this,null)
        } else {
            requestAPIAppList()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_soft_info)
        backNavSof.setOnClickListener {
            onBackPressed()
        }
        applist_refresh.setOnRefreshListener(this)
        // progress is lateinit, so it must be built here before requestAPIAppList or readFromFile
        // touch it.
        progress = ProgressDialog(this)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))
        val dialog = Dialog(this)
        // The adapter and recycler are set up before either load path below, since both paths fill
        // listApps and notify ListAppAdapter.
        ListAppAdapter = ListAppAdapter(listApps, dialog, this, this)
        applist_recycler.layoutManager = LinearLayoutManager(this)
        applist_recycler.adapter = ListAppAdapter

        if (!isConnected(this)) {
            readJsonFile()
        } else {
            requestAPIAppList()
        }

    }

    /**
     * Fetches the list for the logged-in user; the !! throws if no current user is stored. A body
     * with data replaces and caches the list. When data is null, from an error code or a missing
     * field, the old rows stay and only the failure toast shows. Example: an empty data array
     * clears listApps, writes "[]" to the cache and shows the no-data toast.
     */
    private fun requestAPIAppList() {
        progress.show()
        val apiService = TBWAClient.apiService
        val user_id = getCurrentUser()?.user_id!!
        val myPros = apiService.getmyProject(apikey, user_id)
        myPros.enqueue(object : retrofit2.Callback<TBWAResponse<ArrayList<AppList>>> {
            override fun onResponse(
                call: Call<TBWAResponse<ArrayList<AppList>>>?,
                response: Response<TBWAResponse<ArrayList<AppList>>>?
            ) {
                val responseFromServer = response?.body()?.data
                if (responseFromServer != null) {
                    listApps.clear()
                    listApps.addAll(responseFromServer)
                    val listAppsJson = Gson().toJson(listApps)
                    writeToFile(listAppsJson)
                }
                // Runs on every response, so the progress dialog is dismissed and the list redrawn
                // even when nothing changed.
                ListAppAdapter.notifyDataSetChanged()
                progress.dismiss()
                // A failed response or one without data says the refresh failed; an empty list
                // shows the "no data" toast.
                if (responseFromServer == null) {
                    Toast.makeText(this@SoftInfoActivity, getString(R.string.refreshfailed), Toast.LENGTH_SHORT).show()
                } else if (listApps.size == 0) {
                    Toast.makeText(
                        this@SoftInfoActivity,
                        "Bạn không có bất kì thông báo nào.",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                } else {
                    Toast.makeText(
                        this@SoftInfoActivity,
                        "Tải dữ liệu mới thành công.",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }

            // Network or parsing errors leave listApps and the cache untouched.
            override fun onFailure(call: Call<TBWAResponse<ArrayList<AppList>>>?, t: Throwable?) {
                Log.e("dofdofisf", t.toString())
                Toast.makeText(
                    this@SoftInfoActivity,
                    getString(R.string.refreshfailed),
                    Toast.LENGTH_SHORT
                )
                    .show()
                progress.dismiss()
            }
        })
    }

    // Load the cached app list when offline
    private fun readJsonFile() {
        // Reading the file and parsing the JSON run off the main thread, and only adding rows and
        // notifying the adapter go back to it through uiThread. The JSONArray parse only serves to
        // skip an empty array: a cache of "[]" adds nothing, while a non-empty one is decoded by
        // Gson into AppList objects and appended.
        doAsync {
            val listAppJsonString = readFromFile()
            if (listAppJsonString.isNotEmpty()) {
                val listAppsJsonArray = JSONArray(listAppJsonString)
                Log.e("ListAppsJson", listAppsJsonArray.toString())
                if (listAppsJsonArray.length() != 0) {
                    val gson = Gson()
                    val type = object : TypeToken<ArrayList<AppList>>() {}.type
                    val readedList: ArrayList<AppList> = gson.fromJson<ArrayList<AppList>>(listAppJsonString, type)
                    uiThread {
                        listApps.addAll(readedList)
                        ListAppAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    private fun writeToFile(data: String) {
        try {
            // The file name comes from the username, so a missing user gives
            // "ListAppsJson_null.txt". MODE_PRIVATE replaces the earlier contents. Write errors
            // are only logged, and the list on screen is not affected.
            OutputStreamWriter(openFileOutput("ListAppsJson_" + getCurrentUser()?.username + ".txt", Context.MODE_PRIVATE)).use { it.write(data) }
        } catch (e: IOException) {
            Log.e("Exception", "File write failed: " + e.toString())
        }
    }

    /**
     * Opens the file under the same name that writeToFile builds. If the file is missing or cannot
     * be read, it returns empty text, which readJsonFile treats as no cache.
     */
    private fun readFromFile(): String {
        var ret = ""

        try {
            val inputStream = openFileInput("ListAppsJson_" + getCurrentUser()?.username + ".txt")

            if (inputStream != null) inputStream.use {
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                val stringBuilder = StringBuilder()
                // Only the first line is kept, because the loop appends once and then breaks.
                // Gson's default toJson output has no line breaks, so the whole cached array is on
                // that line.
                var receiveString: String? = bufferedReader.readLine()
                while (receiveString != null) {
                    stringBuilder.append(receiveString)
                    break
                }

                inputStream.close()
                ret = stringBuilder.toString()
            }
        } catch (e: FileNotFoundException) {
            progress.dismiss()
            Log.e("BaseVC", "File not found: " + e.toString())
        } catch (e: IOException) {
            progress.dismiss()
            Log.e("BaseVC", "Can not read file: " + e.toString())
        }

        return ret
    }
}
