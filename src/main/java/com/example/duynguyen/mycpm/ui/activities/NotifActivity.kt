/*
 * Shows the current user's notifications in a list. On create, the list is loaded from a per-user
 * JSON cache file, and a pull-to-refresh replaces it with data from the API. Both paths fill the
 * same listNotif that the adapter was built with, so the screen updates only through
 * notifyDataSetChanged. A successful API result is reversed and written back to the cache as the
 * JSON that readFromFile reads back as one line. The progress dialog must be created in onCreate
 * before readJsonFile or requestAPINotif call show on it.
 */
package com.example.duynguyen.mycpm.ui.activities

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.widget.Toast
import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.adapters.ListNotifAdapter
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.Notification
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_notif.*
import org.jetbrains.anko.startActivity
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

class NotifActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    private lateinit var progress: ProgressDialog
    private lateinit var listNotifAdapter: ListNotifAdapter
    /**
     * The adapter holds this list, so it is cleared and refilled in place rather than replaced.
     */
    val listNotif= ArrayList<Notification>()
    /**
     * When false, going back also opens MainActivity.
     */
    var fromMain=false

    override fun onRefresh() {
        val mSwipeRefreshLayout = notif_refresh
        // The swipe spinner is stopped at once, and the progress dialog shows loading instead.
        if (mSwipeRefreshLayout.isRefreshing) {
            notif_refresh.isRefreshing=false
        }
        // When offline, only the dialog is shown and no request is sent.
        if (!isConnected(this)){
            AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.networkFound), this, null)
        }
        else{
            requestAPINotif()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notif)
        // Only the string "1" under "frommain" sets fromMain; a missing bundle or any other value
        // leaves it false.
        val bundle:Bundle? =intent.getBundleExtra("bd")
        if (bundle!=null){
            fromMain=bundle.getString("frommain")=="1"
        }
        notif_dismiss.setOnClickListener {
            onBackPressed()
        }
        notif_refresh.setOnRefreshListener(this)
        progress = ProgressDialog(this)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))
        listNotifAdapter= ListNotifAdapter(listNotif,Dialog(this),this)
        notif_recycler.layoutManager= LinearLayoutManager(this)
        notif_recycler.adapter=listNotifAdapter

        // Runs after the adapter is attached, so the cached items reach the recycler.
        readJsonFile()

    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Back handling runs first, then MainActivity is opened and this activity is finished.
        if (!fromMain) {
            startActivity<MainActivity>()
            finish()
        }
    }

    private fun requestAPINotif(){
        progress.show()
        // Needs a current user with a user_id; a null one throws before the call is enqueued.
        TBWAClient.apiService.getnotification(apikey, getCurrentUser()?.user_id!!).enqueue(object :
            Callback<TBWAResponse<ArrayList<Notification>>>{
            override fun onFailure(call: Call<TBWAResponse<ArrayList<Notification>>>?, t: Throwable?) {
                Log.e("dofdofisf",t.toString())
                Toast.makeText(this@NotifActivity,getString(R.string.refreshfailed),Toast.LENGTH_SHORT).show()
                progress.dismiss()
            }

            override fun onResponse(call: Call<TBWAResponse<ArrayList<Notification>>>?, response: Response<TBWAResponse<ArrayList<Notification>>>?) {
                // Only non-null data replaces the list and the cache; otherwise the previous items
                // stay.
                if (response?.body()?.data!=null){
                    listNotif.clear()
                    listNotif.addAll(response.body()?.data!!)
                    // The received order is reversed before display and before caching.
                    listNotif.reverse()
                    writeToFile(Gson().toJson(listNotif))
                }
                listNotifAdapter.notifyDataSetChanged()
                progress.dismiss()
                // An empty list takes priority: null data with no cached items shows notifempty,
                // null data with cached items shows refreshfailed, and any other case shows the
                // success dialog.
                if (listNotif.size==0){
                    Toast.makeText(this@NotifActivity,getString(R.string.notifempty),Toast.LENGTH_SHORT).show()
                }
                else if (response?.body()?.data == null){
                    Toast.makeText(this@NotifActivity,getString(R.string.refreshfailed),Toast.LENGTH_SHORT).show()
                }
                else{
                    AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.success), this@NotifActivity, null)
                }
            }

        })
    }

    private fun readJsonFile() {
        progress.show()
        var jsonString= readFromFile()
        // An empty string comes from a missing, unreadable or empty cache file.
        if (jsonString.isEmpty()){
            Toast.makeText(this,getString(R.string.notifempty),Toast.LENGTH_SHORT).show()
        }
        else{
            // Each array element is turned into a Notification through its JSONObject constructor.
            val jsonArray= JSONArray(jsonString)
            listNotif.clear()
            (0 until jsonArray.length())
                    .map { jsonArray.getJSONObject(it) }
                    .forEach {
                        listNotif.add(Notification(it))
                        listNotifAdapter.notifyDataSetChanged()
                    }
        }
        progress.dismiss()
    }

    private fun writeToFile(data: String) {
        try {
            // The file name is built from the username, one cache per user; MODE_PRIVATE replaces
            // any earlier content.
            val outputStreamWriter = OutputStreamWriter(openFileOutput("ListNotifJson_"+getCurrentUser()?.username+".txt", Context.MODE_PRIVATE))
            outputStreamWriter.write(data)
            outputStreamWriter.close()
        } catch (e: IOException) {
            Log.e("Exception", "File write failed: " + e.toString())
        }
    }

    private fun readFromFile(): String {
        var ret = ""
        try {
            // Uses the same per-user name as writeToFile, so it reads what the last successful
            // refresh stored.
            val inputStream = openFileInput("ListNotifJson_"+getCurrentUser()?.username+".txt")
            if (inputStream != null) {
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                val stringBuilder = StringBuilder()
                // The cached list is written as a single JSON line, so only the first line is read
                var receiveString: String?= bufferedReader.readLine()
                while (receiveString != null) {
                    stringBuilder.append(receiveString)
                    break
                }

                inputStream.close()
                ret = stringBuilder.toString()
            }
        } catch (e: FileNotFoundException) {
            // On failure, the dialog is closed and an empty string is returned.
            progress.dismiss()
            Log.e("BaseVC", "File not found: " + e.toString())
        } catch (e: IOException) {
            progress.dismiss()
            Log.e("BaseVC", "Can not read file: " + e.toString())
        }

        return ret
    }

}
