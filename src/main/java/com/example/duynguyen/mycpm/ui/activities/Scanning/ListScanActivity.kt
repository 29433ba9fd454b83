/*
 * Shows the scan checklist for one plan, keeps a local JSON copy of it on the device, and uploads
 * edited entries to the server. The plan arrives through the intent in onCreate. onResume then
 * loads the list from a per-plan, per-user file, while pull-to-refresh replaces it with server
 * data through requestAPIlistscan. listScan is the one list that everything else works on: the
 * adapter shows it, filter builds a filtered view of it, and each change is written back to the
 * file through updateListScan or savetoFile. Uploading posts each changed entry and then its
 * unsent images, and clears the entry's hasChanged flag only after the server has accepted all of
 * them.
 */
package com.example.duynguyen.mycpm.ui.activities.Scanning

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.adapters.ListScanAdapter
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.Plan
import com.example.duynguyen.mycpm.ui.retrofit.models.ScanDetail
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.example.duynguyen.mycpm.ui.utils.Singleton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import kotlin.comparisons.compareBy
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONArray
import org.jetbrains.anko.yesButton
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as its own click listener for list rows and its own refresh listener; both are wired up in
 * onCreate.
 */
class ListScanActivity : BaseActivity(), ListScanAdapter.OnViewSelectedListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Asks for confirmation before replacing the list with server data, because a successful
     * reload overwrites the saved file, including entries still marked hasChanged.
     */
    override fun onRefresh() {
        val swipe = findViewById<SwipeRefreshLayout>(R.id.listscanactivity_refresh)
        // The swipe spinner stops at once; the progress dialog from requestAPIlistscan shows the
        // load instead.
        if(swipe.isRefreshing){
            swipe.isRefreshing = false
        }
        // When offline, only a notice is shown and the list is left untouched.
        if (!isConnected(this)) {
            AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.networkFound), this, null);
        } else {
            // The two branches differ only in dialog text; an empty list has no unsent edits to
            // warn about.
            if (listScan.size == 0) {
                alert(getString(R.string.refresh_data),"") {
                    yesButton {
                        // The list is cleared before the request, so if the response has no data
                        // the list stays empty and requestAPIlistscan shows the empty-list toast.
                        listScan.clear()
                        // planDetail and its plan_id must have been set in onCreate, or this
                        // throws.
                        requestAPIlistscan(planDetail!!.plan_id!!)
                    }
                    negativeButton(getString(R.string.cancel)) {

                    }
                }.show()
            } else {
                // For a non-empty list, the dialog warns with a fixed message that a reload drops
                // data not yet uploaded.
                alert("*Lưu ý: Mọi dữ liệu cũ chưa upload sẽ bị mất khi tải dữ liệu mới. ", "Tải dữ liệu mới?") {
                    yesButton {
                        listScan.clear()
                        requestAPIlistscan(planDetail!!.plan_id!!)
                    }
                    negativeButton(getString(R.string.cancel)) {

                    }
                }.show()
            }
        }
    }

    /**
     * Opens the detail screen for the tapped entry, passing it as a Serializable extra under
     * "scan_detail" inside the "bd" bundle.
     */
    override fun onSelected(itemSelected: ScanDetail, position: Int) {
        val intent = Intent(this@ListScanActivity, ScanDetailActivity::class.java)
        val bundle = Bundle()
        bundle.putSerializable("scan_detail", itemSelected)
        intent.putExtra("bd", bundle)
        // The entry is also stored on the shared Singleton.
        Singleton.instance.scanDetail = itemSelected
        // The request code is 0. When this screen returns to the foreground, onResume reloads the
        // list from the saved file.
        startActivityForResult(intent, SECOND_ACTIVITY_RESULT_CODE)
    }


    /**
     * Log tag used by the image-upload failure path and updateListScan.
     */
    val TAG = "_ListScanActivity"
    private lateinit var listScanAdapter: ListScanAdapter
    var planDetail: Plan? = null
    private lateinit var progress: ProgressDialog
    /**
     * Used as the request code for startActivityForResult and never changed here.
     */
    private var SECOND_ACTIVITY_RESULT_CODE = 0
    /**
     * Scratch counter of entries with hasChanged set. It is recomputed when Upload is confirmed,
     * and zero means there is nothing to send.
     */
    var devicehaschanged = 0
    /**
     * Scratch counter recomputed after each accepted entry. Reaching zero means no changed entry
     * is left, so the progress dialog can close.
     */
    var devicecheck = 0
    /**
     * Scratch counter of one entry's images not yet uploaded. Zero sends the entry straight to the
     * done state.
     */
    var imgupload = 0
    /**
     * The backing list shared by the adapter, filter, the upload flow and the saved file. It is
     * refilled in place with clear and addAll, so the object handed to the adapter in onCreate
     * stays the one being filled.
     */
    val listScan = ArrayList<ScanDetail>()

    /**
     * Sets up the list, the progress dialog and the controls. The data itself is loaded later, in
     * onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_list_scan)
        findViewById<SwipeRefreshLayout>(R.id.listscanactivity_refresh).setOnRefreshListener(this)
        progress = ProgressDialog(this)
        // Prevents a touch outside the dialog from dismissing it while a request is in flight.
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))
        listScanAdapter = ListScanAdapter(listScan, this, this)
        findViewById<RecyclerView>(R.id.listscanactivity_recycler).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.listscanactivity_recycler).adapter = listScanAdapter
        // The launcher must put a Plan under "plan_scan" inside a bundle named "bd". Without it,
        // planDetail stays null and onResume fails on its !!.
        val bundle = intent.getBundleExtra("bd")
        if (bundle != null) {
            planDetail = bundle.getSerializable("plan_scan") as Plan
            // updateListScan saves under this id instead of reading planDetail.
            Singleton.instance.planid_listscan= planDetail!!.plan_id!!
        }

        findViewById<ImageView>(R.id.listscanactivity_back).setOnClickListener {
            onBackPressed()
        }

        // Upload: after confirmation, sends every entry with hasChanged set, one request per
        // entry. The requests start in list order without waiting for earlier ones to finish.
        findViewById<ImageView>(R.id.listscanactivity_upload).setOnClickListener { view ->

            alert(getString(R.string.updatedevicelist)) {
                yesButton {
                    if (!isConnected(this@ListScanActivity)) {
                        AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.networkFound), this@ListScanActivity, null);
                    } else {
                        // Counted first so that an unchanged list gives a toast instead of a
                        // progress dialog.
                        devicehaschanged = 0
                        for (item in listScan) {
                            if (item.hasChanged) {
                                devicehaschanged += 1
                            }
                        }
                        if (devicehaschanged == 0) {
                            toast(getString(R.string.dontanychange))
                        } else {
                            for (item in listScan) {
                                if (item.hasChanged) {
                                    // Shown once for the whole batch; whichever callback finds no
                                    // changed entry left dismisses it.
                                    if (!progress.isShowing) {
                                        progress.show()
                                    }
                                    // A missing or blank quantity is sent as "0".
                                    var soluong = item.soluong
                                    if (soluong == null) {
                                        soluong = "0"
                                    }
                                    if (soluong == "") {
                                        soluong = "0"
                                    }
                                    // A missing status becomes "0", which the next check rejects.
                                    var device_status = item.device_status
                                    if (device_status == null) {
                                        device_status = "0"
                                    }

                                    // An entry without a chosen status stops the loop. Entries
                                    // after it are not sent, while requests already started for
                                    // earlier entries still complete.
                                    if (device_status == "" || device_status == "0") {
                                        if (progress.isShowing) {
                                            progress.dismiss()
                                        }
                                        toast("Please select status for: " + item.device_code)
                                        break
                                    } else {
                                        // Sends the note text when the entry has a note object,
                                        // otherwise an empty string.
                                        var ghichu = ""
                                        if (item.note != null) {
                                            ghichu = item.note?.note!!
                                        }
                                        TBWAClient.apiService.check_device_complete(apikey, "1", item.plan_id!!, item.device_id!!,
                                                ghichu, soluong, device_status).enqueue(object : Callback<TBWAResponse<String>> {
                                            // On a transport failure the dialog closes and the
                                            // entry keeps hasChanged, so the next upload sends it
                                            // again.
                                            override fun onFailure(call: Call<TBWAResponse<String>>?, t: Throwable?) {
                                                if (progress.isShowing) {
                                                    progress.dismiss()
                                                }
                                                toast(getString(R.string.refreshfailed))
                                            }

                                            // Retrofit delivers this callback on the Android main
                                            // thread, so the counters and flags below are updated
                                            // there.
                                            override fun onResponse(call: Call<TBWAResponse<String>>?, response: Response<TBWAResponse<String>>?) {
                                                // An HTTP error has no body; it fails as a failed request does.
                                                val status = response?.body()?.status ?: 0
                                                val message = response?.body()?.message ?: getString(R.string.refreshfailed)

                                                if (status != null) {
                                                    // Any status but 1 carries an error message from the
                                                    // server, and status 1 means success.
                                                    if (status != 1) {
                                                        // On an error status the dialog closes, even if
                                                        // other entries are still in flight, and this entry
                                                        // stays changed.
                                                        if (progress.isShowing) {
                                                            progress.dismiss()
                                                        }
                                                        toast(message.toString())
                                                    } else if (status == 1) {
                                                        // With no image list, the entry is done as soon as
                                                        // the server accepts it: its flag is cleared, it is
                                                        // marked checked and it is saved.
                                                        if (item.img_upload == null) {
                                                            item.hasChanged = false
                                                            item.is_checked = "1"
                                                            updateListScan(item)
                                                            listScanAdapter.notifyDataSetChanged()
                                                            // The count covers the whole list because callbacks
                                                            // for different entries arrive in any order. With
                                                            // three changed entries, the first two responses
                                                            // count 2 and then 1, and the third counts 0 and
                                                            // shows success.
                                                            devicecheck = 0
                                                            for (items in listScan) {
                                                                if (items.hasChanged) {
                                                                    devicecheck += 1
                                                                }
                                                            }
                                                            if (devicecheck == 0) {
                                                                if (progress.isShowing) {
                                                                    progress.dismiss()
                                                                }

                                                                toast(getString(R.string.success))
                                                            }
                                                        } else {
                                                            // An empty image list is handled the same way as no
                                                            // list.
                                                            if (item.img_upload!!.size == 0) {
                                                                item.hasChanged = false
                                                                item.is_checked = "1"
                                                                updateListScan(item)
                                                                listScanAdapter.notifyDataSetChanged()
                                                                devicecheck = 0
                                                                for (items in listScan) {
                                                                    if (items.hasChanged) {
                                                                        devicecheck += 1
                                                                    }
                                                                }
                                                                if (devicecheck == 0) {
                                                                    if (progress.isShowing) {
                                                                        progress.dismiss()
                                                                    }

                                                                    toast(getString(R.string.success))
                                                                }
                                                            } else {
                                                                // Counts this entry's unsent images. If all were
                                                                // sent on an earlier attempt, the else branch below
                                                                // completes the entry now.
                                                                imgupload = 0
                                                                for (img in item.img_upload!!) {
                                                                    if (!img.is_upload) {
                                                                        imgupload += 1
                                                                    }
                                                                }
                                                                if (imgupload != 0) {
                                                                    // Starts one multipart request per unsent image, all
                                                                    // at once. The entry stays changed until every one
                                                                    // of them has been accepted.
                                                                    for (img in item.img_upload!!) {
                                                                        if (!img.is_upload) {
                                                                            // img.uri is used as a file path on the device.
                                                                            val upload_file = File(img.uri)
                                                                            val apikey = this@ListScanActivity.apikey
                                                                            try {

                                                                                // The form carries api_key, device_id and the image
                                                                                // file, named with the device id followed by the
                                                                                // device name and ".jpg".
                                                                                val body: MultipartBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                                                                                        .addFormDataPart("api_key", apikey)
                                                                                        .addFormDataPart("device_id", item.device_id)
                                                                                        .addFormDataPart("image", item.device_id + item.device_name + ".jpg", RequestBody.create(MediaType.parse("image/*"), upload_file)).build()
                                                                                TBWAClient.apiService.upload_imagedevice(body).enqueue(object : Callback<TBWAResponse<String>> {
                                                                                    // A failed image upload closes the dialog and leaves
                                                                                    // the entry changed, so the next upload repeats
                                                                                    // check_device_complete and sends the images still
                                                                                    // unsent.
                                                                                    override fun onFailure(call: Call<TBWAResponse<String>>?, t: Throwable?) {
                                                                                        progress.dismiss()
                                                                                        Log.e(TAG, t?.localizedMessage.toString())
                                                                                        toast(getString(R.string.uploadfailed))
                                                                                    }

                                                                                    override fun onResponse(call: Call<TBWAResponse<String>>?, response: Response<TBWAResponse<String>>?) {
                                                                                        // Without a body the status is null, which falls
                                                                                        // into the error branch below.
                                                                                        val status = response?.body()?.status
                                                                                        val message = response?.body()?.message

                                                                                        if (status == 1) {
                                                                                            // The image is marked sent and saved at once, so a
                                                                                            // later upload skips it even if other images of this
                                                                                            // entry fail.
                                                                                            img.is_upload = true
                                                                                            updateListScan(item)
                                                                                            listScanAdapter.notifyDataSetChanged()
                                                                                            // Both counters are local because several image
                                                                                            // callbacks for the same entry can be running.
                                                                                            var changedCount = 0
                                                                                            var notUploaded = 0
                                                                                            for (image in item.img_upload!!) {
                                                                                                if (!image.is_upload) {
                                                                                                    notUploaded += 1
                                                                                                }
                                                                                            }
                                                                                            // The last accepted image completes the entry.
                                                                                            if (notUploaded == 0) {
                                                                                                item.hasChanged = false
                                                                                                item.is_checked = "1"
                                                                                                updateListScan(item)
                                                                                                listScanAdapter.notifyDataSetChanged()
                                                                                                for (items in listScan) {
                                                                                                    if (items.hasChanged) {
                                                                                                        changedCount += 1
                                                                                                    }
                                                                                                }
                                                                                                // When no entry in the list is still changed, the
                                                                                                // batch is finished. The list is then reloaded from
                                                                                                // the server, which also rewrites the saved file.
                                                                                                if (changedCount == 0) {
                                                                                                    if (progress.isShowing) {
                                                                                                        progress.dismiss()
                                                                                                    }

                                                                                                    requestAPIlistscan(planDetail?.plan_id!!)
                                                                                                    toast(getString(R.string.success))
                                                                                                }
                                                                                            }

                                                                                        } else {
                                                                                            if (progress.isShowing) {
                                                                                                progress.dismiss()
                                                                                            }
                                                                                            // A null message is shown as "null", since toString
                                                                                            // on a nullable value gives that string.
                                                                                            toast(message.toString())
                                                                                        }
                                                                                    }

                                                                                })
                                                                            } catch (e: OutOfMemoryError) {

                                                                                // If an OutOfMemoryError is raised while building or
                                                                                // starting the upload, the dialog closes and return
                                                                                // leaves this onResponse, so later images of this
                                                                                // entry are not attempted.
                                                                                if (progress.isShowing) {
                                                                                    progress.dismiss()
                                                                                }
                                                                                Log.e("working_outmemory", e.message)
                                                                                toast(getString(R.string.uploadfailed))
                                                                                return
                                                                            }

                                                                        }
                                                                    }
                                                                } else {

                                                                    // Every image was sent earlier, so the entry is
                                                                    // done. This branch closes the dialog and reports
                                                                    // success without checking other entries.
                                                                    item.hasChanged = false
                                                                    item.is_checked = "1"
                                                                    updateListScan(item)
                                                                    listScanAdapter.notifyDataSetChanged()
                                                                    if (progress.isShowing) {
                                                                        progress.dismiss()
                                                                    }

                                                                    toast(getString(R.string.success))
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        })
                                    }
                                }
                            }
                        }
                    }
                }
                negativeButton(getString(R.string.cancel)) {

                }
            }.show()
        }

        // Refilters the list after every edit of the search field.
        findViewById<EditText>(R.id.listscanactivity_edt_search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable) {
                filter(text.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })
    }


    /**
     * Reloads from the saved file each time the screen comes to the foreground; planDetail must be
     * set.
     */
    override fun onResume() {
        super.onResume()
        fetchListScan(planDetail!!.plan_id!!)
    }


    /**
     * Builds the matching subset on a background thread and hands it to the adapter on the UI
     * thread; listScan itself is not changed.
     */
    private fun filter(text: String) {

        doAsync {
            val filteredlistscan = java.util.ArrayList<ScanDetail>()
            for (item in listScan) {
                // Case-insensitive substring match on full name or device code. An empty query
                // matches every entry, since any string contains the empty string. fullname and
                // device_code must be non-null or this throws.
                val searchName = item.fullname!!.toLowerCase().contains(text.toLowerCase())
                val searchCode = item.device_code!!.toLowerCase().contains(text.toLowerCase())
                var search = false

                if (searchName) {
                    search = true
                }

                if (searchCode) {
                    search = true
                }
                if (search) {
                    filteredlistscan.add(item)
                }
            }
            runOnUiThread {
                listScanAdapter.filterList(filteredlistscan)
            }
        }

    }

    /**
     * Loads the plan's list from the server, replaces listScan with it and saves it to the file.
     * It is called from refresh and after a finished upload.
     */
    fun requestAPIlistscan(id: String) {
        progress.show()
        TBWAClient.apiService.getlistscan(apikey, id).enqueue(object : Callback<TBWAResponse<java.util.ArrayList<ScanDetail>>> {
            override fun onResponse(call: Call<TBWAResponse<java.util.ArrayList<ScanDetail>>>?, response: Response<TBWAResponse<java.util.ArrayList<ScanDetail>>>?) {

                val listdevice = response?.body()?.data

                // A response without data, such as an HTTP error, leaves listScan as it was.
                if (listdevice != null) {
                    listScan.clear()
                    // Two stable sorts: the second sets the main order, unchanged entries before
                    // changed ones, and the first survives only within each group, by is_checked
                    // with null first. A("1", unchanged), B("0", changed), C("0", unchanged)
                    // become B, C, A after the first sort and C, A, B after the second.
                    listScan.addAll(response.body()!!.data!!.sortedWith(compareBy { it.is_checked }).sortedWith(compareBy { it.hasChanged }))
                    val listDeviceSave = Gson().toJson(listScan)

                    Singleton.instance.listScan = listScan
                    // Saved under planDetail's id, which onCreate also stored in Singleton for
                    // updateListScan, so both write to the same file.
                    this@ListScanActivity.savetoFile(listDeviceSave, planDetail!!.plan_id!!)

                }

                progress.dismiss()
                listScanAdapter.notifyDataSetChanged()
                // Reapplies the current search so the adapter's filtered view matches the new
                // list.
                filter(findViewById<EditText>(R.id.listscanactivity_edt_search).text.toString())

                if (listScan.size == 0) {
                    Toast.makeText(this@ListScanActivity, getString(R.string.listisempty), Toast.LENGTH_SHORT).show()

                } else {
                    Toast.makeText(this@ListScanActivity, getString(R.string.success), Toast.LENGTH_SHORT).show()

                }
            }

            override fun onFailure(call: Call<TBWAResponse<java.util.ArrayList<ScanDetail>>>?, t: Throwable?) {
                Log.e("failedlistscan", t.toString())
                Toast.makeText(this@ListScanActivity, getString(R.string.refreshfailed), Toast.LENGTH_SHORT).show()
                progress.dismiss()
            }

        })
    }

    /**
     * Puts the given entry back into listScan by device_id and rewrites the whole saved file. It
     * is called after each state change in the upload flow.
     */
    fun updateListScan(device: ScanDetail) {
        // Replace the stored entry for the same device, then persist the whole list
        val n = this.listScan.size - 1
        // 0..n is empty when the list is empty (n is -1), so nothing is replaced but the file is
        // still rewritten. Only the first entry with a matching device_id is replaced.
        for (i in 0..n) {
            if (this.listScan[i].device_id == device.device_id) {
                this.listScan[i] = device
                break
            }
        }
        val listDeviceSave = Gson().toJson(this.listScan)
        Log.e(TAG, "saved")

        // Needs Singleton.instance.planid_listscan, which onCreate sets when a plan is passed in.
        this.savetoFile(listDeviceSave, Singleton.instance.planid_listscan!!)
    }

    /**
     * Overwrites the plan's file in app-private storage with the given JSON. A write error is only
     * logged, so the file can then differ from listScan.
     */
    private fun savetoFile(data: String, id: String) {

        try {
            // The file name is plan id + "ListScan" + username + ".txt"; plan "12" and user "u1"
            // give "12ListScanu1.txt". With no current user, the string "null" takes the
            // username's place.
            val outputStreamWriter = OutputStreamWriter(openFileOutput(id + "ListScan" + getCurrentUser()?.username + ".txt", Context.MODE_PRIVATE))
            outputStreamWriter.write(data)
            outputStreamWriter.close()
        } catch (e: IOException) {
            Log.e("Exception", "File write failed: " + e.toString())
        }
    }

    /**
     * Reads the saved list off the UI thread, then refills listScan on the UI thread.
     */
    private fun fetchListScan(id: String) {

        progress.show()
        doAsync {
            // An empty result means the file was missing, unreadable or empty, and nothing more is
            // done here.
            val ret = readFromFile(id)

            if (ret.length != 0) {
                val jsonArray = JSONArray(ret)
                Log.e("ListDeviceActivity222", jsonArray.toString())
                // A saved empty array gives a device-empty toast and leaves listScan as it was.
                if (jsonArray.length() == 0) {
                    runOnUiThread {
                        progress.dismiss()
                        Toast.makeText(this@ListScanActivity, getString(R.string.deviceempty), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    val listtype = object : TypeToken<ArrayList<ScanDetail>>() {}.type
                    val findlistdevice: ArrayList<ScanDetail> = Gson().fromJson(ret, listtype)
                    // Refilled on the UI thread, where the adapter and the upload read listScan.
                    runOnUiThread {
                        listScan.clear()
                        // Uses the same two stable sorts as requestAPIlistscan, but with the
                        // second key negated, so changed entries come first: the A, B, C example
                        // ends as B, C, A.
                        listScan.addAll(findlistdevice.sortedWith(compareBy { it.is_checked }).sortedWith(compareBy { !it.hasChanged }))
                        Singleton.instance.listScan = listScan
                        progress.dismiss()
                        listScanAdapter.notifyDataSetChanged()
                        filter(findViewById<EditText>(R.id.listscanactivity_edt_search).text.toString())
                    }
                }
            }
        }
    }

    /**
     * Returns the saved JSON for the plan, or an empty string when the file is missing or cannot
     * be read.
     */
    fun readFromFile(id: String): String {

        var ret = ""
        try {
            val inputStream = openFileInput(id + "ListScan" + getCurrentUser()?.username + ".txt")

            if (inputStream != null) {
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                var receiveString: String? = ""
                val stringBuilder = StringBuilder()

                // Only the first line is read. Gson's default compact output has no line breaks,
                // so the whole array written by savetoFile is on that line.
                receiveString = bufferedReader.readLine()
                if (receiveString != null) {
                    stringBuilder.append(receiveString)
                }

                inputStream.close()
                ret = stringBuilder.toString()
            }
        } catch (e: FileNotFoundException) {
            // No file exists until requestAPIlistscan or updateListScan has saved one. The
            // progress dialog opened by fetchListScan is closed here because nothing will be
            // loaded.
            progress.dismiss()
            Log.e("BaseVC", "File not found: " + e.toString())
        } catch (e: IOException) {
            progress.dismiss()
            Log.e("BaseVC", "Can not read file: " + e.toString())
        }

        return ret
    }

}
