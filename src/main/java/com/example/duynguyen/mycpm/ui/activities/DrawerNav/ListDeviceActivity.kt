/*
 * Shows the signed-in user's devices in a searchable list. At start it loads them from a per-user
 * JSON cache file on a background thread. A pull-to-refresh with a connection replaces the list
 * from the server and rewrites the cache. The adapter wraps listDevice itself, so loaders change
 * that list and then call notifyDataSetChanged, while search hands its matches to the adapter
 * separately. onCreate must create progress and the adapter before readJsonFile runs, since both
 * are lateinit and the loaders use them.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav

import android.app.ActivityOptions
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.Toast
import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.adapters.ListDeviceAdapter
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.Device
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import kotlinx.android.synthetic.main.activity_list_device.*
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ListDeviceActivity : BaseActivity(), ListDeviceAdapter.OnViewSelectedListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Shared by the network call, the cache loader and readFromFile's error paths; each of them
     * dismisses it when done.
     */
    private lateinit var progress: ProgressDialog
    private lateinit var ListDeviceAdapter: ListDeviceAdapter
    /**
     * The full, unfiltered list; filter reads from it, so every search covers all loaded devices
     * rather than the current matches.
     */
    val listDevice: ArrayList<Device> = ArrayList()

    override fun onRefresh() {
        // The swipe spinner is stopped at once; the progress dialog shown by the request marks the
        // load instead.
        if (list_device_refresh.isRefreshing) {
            list_device_refresh.isRefreshing = false
        }
        // Offline, only a notice appears and the list is left as it is.
        if (!isConnected(this)) {
            AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.networkFound), this, null)
        } else {
            requestAPIgetlistdevice()
        }

    }

    override fun onSelectedDevice(itemSelected: Device, position: Int) {
        var intent = Intent(this, ListDeviceDetailActivity::class.java)
        var bd = Bundle()
        // The detail screen has to read device_detail from inside the bundle stored under the
        // extra bd, not from the intent directly.
        bd.putSerializable("device_detail", itemSelected)
        intent.putExtra("bd", bd)
        startActivity(intent, ActivityOptions.makeCustomAnimation(this, R.anim.tooltip_enter, R.anim.tooltip_exit).toBundle())
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_device)

        progress = ProgressDialog(this)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))
        list_device_refresh.setOnRefreshListener(this)
        plan_btn_cancel.setOnClickListener { onBackPressed() }
        // The activity is passed as the selection listener, so taps on rows reach
        // onSelectedDevice.
        ListDeviceAdapter = ListDeviceAdapter(listDevice, this, this)
        recyclerListDevice.apply {
            layoutManager = LinearLayoutManager(this@ListDeviceActivity)
        }

        recyclerListDevice.adapter = ListDeviceAdapter

        plan_edt_search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Runs after every edit; an empty query matches every device, because every string
                // contains the empty string.
                filter(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
        // Start-up shows only the cached list; the server is queried only on pull-to-refresh.
        readJsonFile()
    }

    // Matches name or code, case-insensitively, off the UI thread
    private fun filter(text: String){
        doAsync {
            val searchReults = ArrayList<Device>()
            listDevice.forEach {
                // Both sides are lowercased, so the query "AB" matches a device named "Lab PC" as
                // well as one coded "ab-01".
                if(it.device_name.toLowerCase().contains(text.toLowerCase()) or it.device_code.toLowerCase().contains(text.toLowerCase()) ){
                    searchReults.add(it)
                }
            }
            // Only the adapter's shown rows change; listDevice stays complete for the next search.
            runOnUiThread { ListDeviceAdapter.filterList(searchReults) }
        }
    }

    private fun requestAPIgetlistdevice() {
        progress.show()
        // Needs a signed-in user with a user id, which is sent with the API key.
        TBWAClient.apiService.getlistdevice(apikey, getCurrentUser()?.user_id!!).enqueue(object : Callback<TBWAResponse<ArrayList<Device>>>{
            override fun onResponse(call: Call<TBWAResponse<ArrayList<Device>>>?, response: Response<TBWAResponse<ArrayList<Device>>>?) {
                if(response?.body()?.data !=null){
                    // Replaces rather than appends, so entries already loaded from the cache are
                    // not duplicated.
                    listDevice.clear()
                    listDevice.addAll(response.body()!!.data!!)
                    val jsonlist = Gson().toJson(response.body()!!.data)
                    // Saves the fresh list so the next start shows it without a network call.
                    writeToFile(jsonlist)
                }
                // Reached in every onResponse outcome, including error bodies, so the dialog never
                // stays open after a reply.
                progress.dismiss()
                ListDeviceAdapter.notifyDataSetChanged()
                // Without data the cached list stays and the refresh is reported as failed; zero
                // here means the server sent an empty list.
                if (response?.body()?.data == null){
                    Toast.makeText(this@ListDeviceActivity, getString(R.string.refreshfailed), Toast.LENGTH_SHORT).show()
                } else if (listDevice.size == 0){
                    Toast.makeText(this@ListDeviceActivity, getString(R.string.listisempty), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@ListDeviceActivity, getString(R.string.success), Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<TBWAResponse<ArrayList<Device>>>?, t: Throwable?) {
                // Covers network errors and failed conversions; the list and the cache are left
                // untouched.
                Log.e("failed",t.toString())
                progress.dismiss()
                Toast.makeText(this@ListDeviceActivity, getString(R.string.refreshfailed), Toast.LENGTH_SHORT).show()
            }
        } )
    }


    // Caches the device list as JSON in a per-user private file
    private fun writeToFile(data: String) {
        try {
            // The name is built from the current username, so the user "an" gets
            // ListDeviceManager_an.txt; MODE_PRIVATE replaces any earlier content.
            val outputStreamWriter = OutputStreamWriter(this.openFileOutput("ListDeviceManager_" + "${getCurrentUser()?.username}.txt", Context.MODE_PRIVATE))
            outputStreamWriter.write(data)
            outputStreamWriter.close()
        }
        catch (e: IOException) {
            // A failed write is only logged; the screen still shows the new data.
            Log.e("Exception", "File write failed: " + e.toString())
        }
    }

    /**
     * Returns the cached JSON text, or an empty string when the file is missing or unreadable;
     * readJsonFile treats the empty result as no cache.
     */
    fun readFromFile(): String {

        var ret = ""

        try {
            // Uses the same name as writeToFile, so each user reads only their own cache.
            val inputStream: InputStream? = openFileInput("ListDeviceManager_" + "${getCurrentUser()?.username}.txt")

            if ( inputStream != null ) {
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                val stringBuilder = StringBuilder()
                var receiveString: String? = bufferedReader.readLine()
                while ( receiveString != null ) {
                    stringBuilder.append(receiveString)
                    break
                }
                inputStream.close()
                ret = stringBuilder.toString()
            }
            else{
                return ""
            }
        }
        catch (e: FileNotFoundException) {
            // Closes the dialog opened by readJsonFile, since no list will follow.
            progress.dismiss()
            Log.e("BaseVC", "File not found: " + e.toString())
        } catch (e: IOException) {
            progress.dismiss()
            Log.e("BaseVC", "Can not read file: " + e.toString())
        }

        return ret
    }

    // Loads the cached device list written by writeToFile
    private fun readJsonFile(){
        progress.show()
        doAsync {
            val jsonlist = readFromFile()
            // Empty text means there is no cache, and the list stays empty.
            if (jsonlist.length > 0){
                val jsonarray = JSONArray(jsonlist)
                 Log.e("ListDeviceActivity222",jsonarray.toString())
                // An empty array such as [] parses fine but leads to the not-found notice instead.
                if (jsonarray.length() != 0){
                    // The TypeToken keeps the generic element type, so Gson builds Device objects
                    // rather than maps.
                    val itemType = object : TypeToken<ArrayList<Device>>(){}.type
                    val gson = Gson()
                    var entries: ArrayList<Device> = gson.fromJson(jsonlist, itemType)
                    // Appended on the UI thread, where the adapter and the search read the list.
                    runOnUiThread {
                        listDevice.addAll(entries)
                        progress.dismiss()
                        ListDeviceAdapter.notifyDataSetChanged()
                    }
                } else {
                    runOnUiThread {
                        progress.dismiss()
                        Toast.makeText(this@ListDeviceActivity, "Không tìm thấy thiết bị nào.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

    }


}
