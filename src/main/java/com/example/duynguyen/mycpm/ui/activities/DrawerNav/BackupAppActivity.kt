/*
 * Shows the current user's apps in a list, loading them from the API when online and from a
 * per-user JSON cache file when offline. Every successful API reply replaces the contents of
 * listApps and rewrites that cache, so a later offline start can show the last list fetched. The
 * adapter is built on listApps and is told of each change with notifyDataSetChanged.
 * Pull-to-refresh repeats the request or shows a no-network dialog. Tapping an item opens
 * MainBackupActivity with that item attached.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav

import android.app.ActivityOptions
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.widget.Toast

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.adapters.ListBackupAdapter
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

import kotlinx.android.synthetic.main.activity_backup_app.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONArray

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BackupAppActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener,
    ListBackupAdapter.OnViewSelectedListener {

    /**
     * Pull-to-refresh handler: it stops the swipe spinner at once, because requestAPIAppList shows
     * the progress dialog for the load instead.
     */
    override fun onRefresh() {
        if (_backuprefresh.isRefreshing) {
            _backuprefresh.isRefreshing = false
        }
        if (!isConnected(this)) {
            AppDialog.showNotificationDialog(
                getString(R.string.thongbao),
                getString(R.string.networkFound),
                this,
                null
            )
        } else {
            requestAPIAppList()
        }
    }

    /**
     * The selected AppList goes under key "backupapp_detail" inside a Bundle, and that Bundle is
     * stored as extra "bd". The receiving activity has to unwrap both keys to get the item.
     */
    override fun onSelectedApp(itemSelected: AppList, position: Int) {
        val intent = Intent(this, MainBackupActivity::class.java)
        val b = Bundle()
        b.putSerializable("backupapp_detail", itemSelected)
        intent.putExtra("bd", b)
        val options = ActivityOptions.makeCustomAnimation(
            this,
            R.anim.tooltip_enter, R.anim.tooltip_exit
        )
        startActivity(intent, options.toBundle())

    }

    /**
     * This list is changed in place with clear and addAll and is never reassigned. The adapter was
     * constructed with this same instance.
     */
    private val listApps = arrayListOf<AppList>()
    private lateinit var ListBackupAdapter: ListBackupAdapter
    /**
     * Created in onCreate, and must exist before requestAPIAppList or readFromFile use it.
     */
    private lateinit var progress: ProgressDialog

    fun getListApps() = listApps

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup_app)
        _backupback.setOnClickListener { onBackPressed() }
        _backuprefresh.setOnRefreshListener(this)
        progress = ProgressDialog(this)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))
        // The adapter is built before any load, so the callbacks in requestAPIAppList and
        // readJsonFile can notify it.
        ListBackupAdapter = ListBackupAdapter(listApps, Dialog(this), this, this)
        _backupreycler.layoutManager = LinearLayoutManager(this)
        _backupreycler.adapter = ListBackupAdapter
        // Offline: show the cached list instead of calling the API
        if (!isConnected(this)) {
            readJsonFile()
        } else {
            requestAPIAppList()
        }
    }

    /**
     * Shows the progress dialog, then asks the API for the current user's projects. Retrofit
     * delivers the callbacks below on the main thread, so they can touch the list and the views.
     */
    private fun requestAPIAppList() {
        progress.show()
        TBWAClient.apiService.getmyProject(apikey, getCurrentUser()?.user_id!!)
            .enqueue(object : Callback<TBWAResponse<ArrayList<AppList>>> {
                override fun onFailure(call: Call<TBWAResponse<ArrayList<AppList>>>?, t: Throwable?) {
                    Log.e("dofdofisf", t.toString())
                    Toast.makeText(this@BackupAppActivity, getString(R.string.refreshfailed), Toast.LENGTH_SHORT).show()
                    progress.dismiss()
                }

                override fun onResponse(
                    call: Call<TBWAResponse<ArrayList<AppList>>>?,
                    response: Response<TBWAResponse<ArrayList<AppList>>>?
                ) {
                    // When data is present, the list contents are replaced wholesale and the new
                    // list is saved as JSON for readJsonFile. When data is null, both the list and
                    // the cache are left as they were.
                    if (response?.body()?.data != null) {
                        getListApps().clear()
                        getListApps().addAll(response?.body()?.data!!)
                        val writeJson = Gson().toJson(getListApps())
                        writeToFile(writeJson)
                    }
                    // This runs whether or not data was present, so the adapter is refreshed and
                    // the dialog is closed in every reply.
                    ListBackupAdapter.notifyDataSetChanged()
                    progress.dismiss()
                    // A response without data reports a failed refresh; otherwise the size of the
                    // updated list picks the message.
                    if (response?.body()?.data == null) {
                        Toast.makeText(this@BackupAppActivity, getString(R.string.refreshfailed), Toast.LENGTH_SHORT).show()
                    } else if (getListApps().size == 0) {
                        // This branch is reached for a non-null but empty array: the list was
                        // cleared and the cache rewritten as [] just before.
                        Toast.makeText(this@BackupAppActivity, "Bạn không có bất kì thông báo nào.", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@BackupAppActivity, "Tải dữ liệu mới thành công.", Toast.LENGTH_SHORT).show()
                    }
                }

            })
    }

    /**
     * The file is read and parsed off the main thread with Anko doAsync. Work then moves back
     * through uiThread before the list and adapter change. An empty file or an empty JSON array
     * adds nothing to the list.
     */
    private fun readJsonFile() {
        this.doAsync {
            val readjson = readFromFile()
            if (readjson.isNotEmpty()) {
                val jsonArray = JSONArray(readjson)
                Log.e("ListAppsJson", jsonArray.toString())
                if (jsonArray.length() != 0) {
                    // TypeToken keeps the generic ArrayList<AppList> type that erasure would drop,
                    // so Gson builds AppList objects rather than maps.
                    val itemType = object : TypeToken<ArrayList<AppList>>() {}.type
                    val apps = Gson().fromJson<ArrayList<AppList>>(readjson, itemType)
                    uiThread {
                        getListApps().addAll(apps)
                        ListBackupAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * The file name includes the username, so each account has its own cache. MODE_PRIVATE
     * replaces any earlier content. use closes the writer even if write throws, and IO errors are
     * only logged.
     */
    private fun writeToFile(data: String) {
        try {
            OutputStreamWriter(openFileOutput("ListBackupJson_" + getCurrentUser()?.username + ".txt", Context.MODE_PRIVATE))
                .use { it.write(data) }
        } catch (e: IOException) {
            Log.e("Exception", "File write failed: " + e.toString())
        }
    }

    /**
     * If the file is missing or unreadable, this returns an empty string after logging.
     * readJsonFile treats that as having no cache.
     */
    private fun readFromFile(): String {
        var ret = ""
        try {
            val inputStream = openFileInput("ListBackupJson_" + getCurrentUser()?.username + ".txt")
            if (inputStream != null) {
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                val stringBuilder = StringBuilder()
                // The cache holds the whole list as a single line of JSON
                val receiveString = bufferedReader.readLine()
                if (receiveString != null) {
                    stringBuilder.append(receiveString)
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
