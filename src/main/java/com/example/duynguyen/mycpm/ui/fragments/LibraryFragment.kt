/*
 * Shows the signed-in user's devices in a RecyclerView, filled first from a per-user JSON cache
 * file read on a background thread and later, on request, from the remote API. The user taken from
 * MainActivity in onCreateView supplies both the API id and the cache file name, so it has to be
 * set before any read or refresh. The pull-to-refresh gesture and the toolbar's right button both
 * ask for confirmation and check connectivity before calling requestAPIUserDevice. A successful
 * answer replaces the shared userDevice list, rewrites the cache and notifies the adapter, which
 * holds that same list instance.
 */
package com.example.duynguyen.mycpm.ui.fragments

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.MainActivity
import com.example.duynguyen.mycpm.ui.adapters.ListUserDeviceAdapter
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.Device
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.retrofit.models.User
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.example.duynguyen.mycpm.ui.utils.Singleton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.fragment_library.*
import org.json.JSONArray
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.yesButton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

/**
 * Acts as both the adapter's selection listener and the swipe layout's refresh listener;
 * onViewCreated passes it as this to each.
 */
class LibraryFragment : Fragment(),
        ListUserDeviceAdapter.OnViewSelectedListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Only logs the selected device's name; the position is ignored.
     */
    override fun onSelected(itemSelected: Device, position: Int) {
        Log.e("UserDevice", itemSelected.device_name)
    }


    private lateinit var rootView : View
    /**
     * Created in onViewCreated, so any use before then throws for an uninitialized lateinit
     * property.
     */
    private lateinit var ListUserDeviceAdapter: ListUserDeviceAdapter
    /**
     * Also created in onViewCreated; requestAPIUserDevice shows it, and its callbacks and
     * readFromFile's catch branches dismiss it.
     */
    private lateinit var progress: ProgressDialog
    val apikey = "YOUR_API_KEY"
    /**
     * Mutated in place and never reassigned, because the adapter keeps this exact instance.
     */
    val userDevice = ArrayList<Device>()

    /**
     * The swipe spinner is stopped at once because the confirmation dialog and then the
     * ProgressDialog take over signalling the work.
     */
    override fun onRefresh() {
        if(user_device_refresh.isRefreshing)
            user_device_refresh.isRefreshing = false
        activity.alert(getString(R.string.refresh_data), ""
        ) {
            yesButton {
               if(!isConnected(ctx)){
                   AppDialog.showNotificationDialog(getString(R.string.thongbao),getString(R.string.networkFound),ctx,null)
               }else{
                    requestAPIUserDevice()
               }
            }
            negativeButton(getString(R.string.cancel)) {
            }
        }.show()
    }

    /**
     * Null until fetchDatafromMain runs; with a null user the cache name becomes
     * "ListUserDevice_null.txt" and requestAPIUserDevice throws on !!.
     */
    var currentUser: User? = null

    companion object {
        /**
         * The Bundle is empty, and nothing in this class reads arguments.
         */
        fun newInstance(): LibraryFragment {
            val fragment = LibraryFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * fetchDatafromMain runs here, before onViewCreated calls readJsonFile, so the cache file name
     * already contains the user's username.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView= inflater!!.inflate(R.layout.fragment_library, container, false)
        fetchDatafromMain()
        return rootView
    }



    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progress = ProgressDialog(context)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))
        user_device_refresh.setOnRefreshListener(this)
        // The adapter gets the same userDevice list that the network and cache paths later fill.
        ListUserDeviceAdapter = ListUserDeviceAdapter(userDevice,this.context,this)
        user_device_recyclerview.layoutManager = LinearLayoutManager(context)
        user_device_recyclerview.adapter = ListUserDeviceAdapter
        // The host activity's layout must contain R.id.drawer_layout, or findViewById returns null
        // and openDrawer fails.
        lib_menu.setOnClickListener {
            activity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.START)
        }
        // Runs the same confirm, connectivity check and request flow as onRefresh.
        lib_right_nav.setOnClickListener {
            activity.alert(getString(R.string.refresh_data), ""
            ) {
                yesButton {
                    if(user_device_refresh.isRefreshing)
                        user_device_refresh.isRefreshing = false
                    if(!isConnected(ctx)){
                        AppDialog.showNotificationDialog(getString(R.string.thongbao),getString(R.string.networkFound),ctx,null)
                    }else{
                        requestAPIUserDevice()
                    }
                }
                negativeButton(getString(R.string.cancel)) {
                }
            }.show()
        }
        // Starts the cache load without waiting for it; the list fills once the background read
        // finishes.
        readJsonFile()
        // After 500 ms, colours the toolbar from Singleton's background, using "#18191B" when
        // background or its color is null; the ?. call skips this if the view is gone.
        Handler().postDelayed({  val background =   Singleton.instance.background
            if(background != null) {
                _lib_toolbarMain?.setBackgroundColor(Color.parseColor(background.color ?: "#18191B"))
            }
            else
                _lib_toolbarMain?.setBackgroundColor(Color.parseColor("#18191B")) }, 500)
    }

    private fun fetchDatafromMain() {
        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        val mainAct = (activity as MainActivity)
        currentUser = mainAct.myData

    }

    /**
     * Returns true if either mobile or Wi-Fi reports CONNECTED. For example, with mobile
     * disconnected and Wi-Fi connected, the first check fails and the second returns true; a
     * missing NetworkInfo counts as not connected.
     */
    internal fun isConnected(ctx: Context): Boolean {
        val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) {
            return true
        } else if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
            return true
        }
        return false
    }


    /**
     * user_id must be non-null, because !! throws before the call is enqueued; the callbacks
     * return early once the fragment has no activity.
     */
    internal fun requestAPIUserDevice() {
        progress.show()
        TBWAClient.apiService.getlistdeviceuser(apikey, currentUser?.user_id!!)
                .enqueue(object : Callback<TBWAResponse<ArrayList<Device>>> {
                    override fun onFailure(call: Call<TBWAResponse<ArrayList<Device>>>?, t: Throwable?) {
                        if (activity == null) return
                        Log.e("failed", t.toString())
                        activity.toast(getString(R.string.refreshfailed))
                        progress.dismiss()
                    }

                    override fun onResponse(call: Call<TBWAResponse<ArrayList<Device>>>?, response: Response<TBWAResponse<ArrayList<Device>>>?) {
                        if (activity == null) return
                        // A null body or null data is passed to onFailure with a null throwable,
                        // so that path shows the failure toast and dismisses the dialog.
                        if (response?.body()?.data != null) {
                            // The answer replaces the earlier entries; a failed request leaves them
                            // shown.
                            userDevice.clear()
                            userDevice.addAll(response.body()!!.data!!)
                            // Serialises the received list back to JSON so that readJsonFile can
                            // rebuild it on the next start.
                            val json = Gson().toJson(response.body()!!.data)
                            writeToFile(json)
                        } else return onFailure(call, null)
                        progress.dismiss()
                        ListUserDeviceAdapter.notifyDataSetChanged()
                        // The toast reflects the whole list.
                        if (userDevice.size == 0)
                            activity.toast(getString(R.string.deviceempty))
                        else
                            activity.toast(getString(R.string.success))

                    }

                })
    }

    /**
     * MODE_PRIVATE overwrites any earlier file with the same per-user name; write errors are only
     * logged, and the list in memory is already updated.
     */
    private fun writeToFile(data: String) {
        try {
            val outputStreamWriter = OutputStreamWriter(context.openFileOutput("ListUserDevice_" + currentUser?.username+".txt", Context.MODE_PRIVATE))
            outputStreamWriter.write(data)
            outputStreamWriter.close()
        } catch (e: IOException) {
            Log.e("Exception", "File write failed: " + e.toString())
        }

    }
    /**
     * Returns "" when the file is missing or unreadable, which readJsonFile treats as having no
     * cache; only the first line is read.
     */
    internal fun readFromFile(): String {
        var ret = ""
        try {
            val inputStream = context.openFileInput("ListUserDevice_" + currentUser?.username+".txt")
            if (inputStream != null) {
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                val stringBuilder = StringBuilder()
                // The cached list is written as a single JSON line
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
    /**
     * Uses JSONArray only to check and log the length; Gson does the actual parse into Device
     * objects.
     */
    private fun readJsonFile() {
        doAsync(){
            val file = readFromFile()
            if (file.isNotEmpty()) {
                val jsonarray = JSONArray(file)
                Log.e("ListDeviceActivity222",jsonarray.toString())
                // An empty array such as "[]" leaves the list and adapter untouched.
                if (jsonarray.length()==0) {
                    uiThread {
                    }
                }
                else {
                    val type = object : TypeToken<ArrayList<Device>>() {

                    }.type
                    // The cached list is parsed off the main thread, then appended to the same list
                    // the adapter holds on the UI thread, with the change notification.
                    val tmpList: ArrayList<Device> = Gson().fromJson(file, type)
                    uiThread {
                        userDevice.addAll(tmpList)
                        ListUserDeviceAdapter.notifyDataSetChanged()
                    }
                }

            }
        }
    }

}
