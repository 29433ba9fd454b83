/*
 * Shows a map screen that takes one position fix and sends a backup check-in for the plan stored
 * in preferences. On create, getPlanDetail loads the plan and app details from MyPreference, and
 * readJsonFileBase fills listPlanArr from a per-app, per-user file. Once the map is ready and fine
 * location permission is granted, a GoogleApiClient is built; its first fix fills lat, lng and the
 * label, and then updates stop. Tapping check-in sends those values through requestAPIcheckin. A
 * status of 1 marks the plan checked in, stores it in preferences and rewrites the whole list file
 * through updateListPlan.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav.PlanBackup

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.util.Log
import android.widget.Toast
import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.AppList
import com.example.duynguyen.mycpm.ui.retrofit.models.PlanBackup
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.example.duynguyen.mycpm.ui.utils.MyPreference
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import kotlinx.android.synthetic.main.activity_checkin_backup.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CheckinBackupActivity : BaseActivity(), OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Connection failure and suspension do nothing, so lat and lng stay empty until a fix arrives.
     */
    override fun onConnectionFailed(result: ConnectionResult) {
    }

    override fun onConnectionSuspended(cause: Int) {
    }

    private var lastLocation: Location? = null

    /**
     * Built only from onMapReady when permission is granted, so it stays null if the map never
     * loads or permission is missing; onDestroy and onLocationChanged check for null before using
     * it.
     */
    private var client: GoogleApiClient? = null

    private lateinit var mMap: GoogleMap

    /**
     * Both are filled from preferences in getPlanDetail; appid starts as an empty string and later
     * becomes the first part of the list file name.
     */
    private var appdetail: AppList? = null
    private var appid: String? = ""

    lateinit var progress: ProgressDialog // loading.... màn hình chờ
    var planDetail: PlanBackup? = null  // instance PlanBackup class
    /**
     * Both stay empty strings until the first fix; they are sent as they are with the check-in and
     * copied into the plan on success.
     */
    var lat = ""  //biến GPS
    var lng = ""
    /**
     * In-memory copy of the saved plan list; readJsonFileBase refills it on the UI thread and
     * updateListPlan writes it back to the file as a whole.
     */
    val listPlanArr: ArrayList<PlanBackup> = ArrayList()  // mảng planlist

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkin_backup)
        progress = ProgressDialog(this)  // khởi tạo loading....
        // setting dialog
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))
        getPlanDetail() // lấy detail plan
        try {
            // The map view's lifecycle is driven by hand: onCreate, then onResume right away, and
            // getMapAsync later calls onMapReady; an exception here is only printed, leaving the
            // map and location unset.
            mapView.onCreate(savedInstanceState)
            mapView.onResume()
            mapView.getMapAsync(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Khi click back button
        backNav.setOnClickListener {
            onBackPressed()
        }
        // checkin btn
        fragment_checkin_checkinbtn.setOnClickListener {
            if (!isConnected(this)) {
                val title = getString(R.string.thongbao)  // hiển thị notification
                val msg = StringBuilder()
                        .append(getString(R.string.networkFound))
                        .toString()
                AppDialog.showNotificationDialog(title, msg, this, null)
            } else {
                // check if null gps location
                if (fragment_checkin_latlng.text == "Không tìm thấy vị trí. Thử lại sau!") {
                    toast("Không tìm thấy vị trí. Vui lòng kiểm tra lại cài đặt GPS.")
                    return@setOnClickListener
                } else {
                    val preference = MyPreference(this)
                    var imei = preference.getIMEI()
                    // An empty IMEI is replaced by a fixed placeholder, so the request never
                    // carries an empty value.
                    if (imei.isEmpty()) imei = "imei null"
                    // The endpoint path is appended to the project URL, then a fixed host prefix
                    // is removed; a project URL of that prefix plus a/ becomes
                    // a/index.php?route=api/check_in, while other URLs are passed in full.
                    var url = StringBuilder()
                            .append(appdetail!!.project.url)
                            .append("index.php?route=api/check_in")
                            .toString()
                            .replace("https://checkin-api.example/", "")
                    //Gọi Hàm requestAPIcheckin
                    requestAPIcheckin(
                            appdetail?.project!!.api_key,
                            getCurrentUser()!!.user_id,
                            imei,
                            planDetail!!.plan_id,
                            planDetail!!.store_code,
                            lat,
                            lng,
                            "backup",
                            url)
                }

            }
        }
    }

    private var locationRequest: LocationRequest? = null

    override fun onDestroy() {
        if (client != null) {
            // Left before a first fix: the updates are still requested and hold this screen.
            LocationServices.FusedLocationApi.removeLocationUpdates(client, this)
            client!!.disconnect()
        }
        if (mapView != null) {
            mapView!!.onDestroy()
        }
        super.onDestroy()
    }

    // check in API reqest
    private fun requestAPIcheckin(key: String, user_id: String, imei: String, plan_id: String, store_code: String, latitude: String, longitude: String, version: String, url: String) {
        // Checked again here so the request is never queued while offline.
        if (!isConnected(this)) {
            val title = getString(R.string.thongbao)  // hiển thị thông báo
            val msg = StringBuilder()
                    .append(getString(R.string.networkFound))
                    .toString()
            AppDialog.showNotificationDialog(title, msg, this, null)
            return
        }
        progress.show() // hiển thị dialog
        TBWAClient.apiService.checkinbackup(key,user_id,imei,plan_id,store_code,latitude,longitude,version,url).enqueue(object: Callback<TBWAResponse<String>>{
            override fun onFailure(call: Call<TBWAResponse<String>>?, t: Throwable?) { // Nếu request api lỗi
                // On failure the loading dialog stays up two more seconds, then hides and shows a
                // fixed error toast.
                Handler().postDelayed({
                    progress.dismiss()   // ẩn dialog
                    Log.e("APIFailed", t?.localizedMessage.toString())
                    Toast.makeText(this@CheckinBackupActivity, "Lỗi kết nối! Vui lòng thử lại sau.", Toast.LENGTH_SHORT).show()
                }, 2000)
            }

            override fun onResponse(call: Call<TBWAResponse<String>>?, response: Response<TBWAResponse<String>>?) { // Nếu request api thành công
                Log.e("APISucess", response?.body().toString())
                val status = response?.body()?.status   // lấy status
                val msg = response?.body()?.message  // lấy msg
                // Any other status, or a null body, dismisses the loading dialog with the server's
                // message or the connection error.
                when (status) {  // khi status = 0
                    // Status 0 is a rejection: the dialog hides at once, the server message is
                    // shown and the plan is left unchanged.
                    0 -> {
                        progress.dismiss()   // ẩn dialog
                        Toast.makeText(this@CheckinBackupActivity, msg, Toast.LENGTH_SHORT).show()
                    }
                    1 -> {  // khi stastus = 1
                        // lấy giá trị gps
                        planDetail?.plan_status = "2"
                        planDetail?.latitude = lat
                        planDetail?.longitude = lng
                        planDetail?.ischeckin = true

                        // The plan is saved right away; only hiding the dialog and the confirm
                        // prompt wait two seconds, and confirming calls onBackPressed to leave the
                        // screen.
                        updateListPlan(planDetail!!)
                        Handler().postDelayed({
                            progress.dismiss()  // ẩn loading dialog
                            // hiển thị thông báo nếu request api thành công
                            val title = getString(R.string.thongbao)
                            AppDialog.showNotificationDialog(title, "$msg ", this@CheckinBackupActivity, object : AppDialog.Companion.ConfirmListener {
                                override fun onConfirm() {
                                    onBackPressed()
                                }
                            })
                        }, 2000)
                    }
                    else -> {
                        progress.dismiss()
                        Toast.makeText(this@CheckinBackupActivity, msg ?: "Lỗi kết nối! Vui lòng thử lại sau.", Toast.LENGTH_SHORT).show()
                    }
                }
            }

        })
    }

    @Synchronized
    private fun buildGoogleApiClient() {
        // The client uses only the location API, and this activity receives its callbacks, so
        // onConnected starts the updates.
        client = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build()
        client!!.connect()
    }

    override fun onConnected(connectionHint: Bundle?) {
        // A default LocationRequest is used; updates are requested only when fine location
        // permission is granted, otherwise lat and lng stay empty.
        locationRequest = LocationRequest()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(client, locationRequest, this)
        }
    }

    override fun onLocationChanged(location: Location) {
        lastLocation = location
        val latLng = LatLng(location.latitude, location.longitude)

        // lat and lng are set only together with the label, so the values shown and the values
        // sent match.
        if (fragment_checkin_latlng != null) {
            fragment_checkin_latlng.text = "${location.latitude} - ${location.longitude}"
            lat = location.latitude.toString()
            lng = location.longitude.toString()
        }

        Log.e("LocationCurrent", latLng.toString())
        // Centres the map on the fix at zoom level 16.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 16.0f))
        // Updates are removed after the first fix, so the position is taken once per screen rather
        // than tracked.
        if (client != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(client, this)
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        // Both the client and the my-location layer depend on fine location permission, which this
        // screen checks but does not request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            buildGoogleApiClient()
            mMap.isMyLocationEnabled = true
        }
    }

    // Cập nhật list plan khi checkin success
    fun updateListPlan(data: PlanBackup) {
        // Linear search by plan_id. For ids [A, B] and data B, index 1 is replaced and saved to
        // preferences as the current plan detail. With no match, the list is written unchanged and
        // preferences are not touched.
        for (i in 0 until listPlanArr.size) {
            if (listPlanArr[i].plan_id == data.plan_id) {
                listPlanArr[i] = data
                val jsonList = Gson().toJson(data)
                val preference = MyPreference(this)
                preference.savePlanDetail(jsonList)
                break
            }
        }
        // The whole list is written as one JSON line, matching readFromFileBase, which reads only
        // the first line.
        val json = Gson().toJson(listPlanArr)
        writeToFileBase(json)
    }

    // Write plan to file
    private fun writeToFileBase(data: String) {
        try {
            // The file sits in private app storage and is named appid_username_ListPlanArr.txt;
            // for app 7 and user u1 that gives 7_u1_ListPlanArr.txt. MODE_PRIVATE replaces any
            // earlier content.
            val outputStreamWriter = OutputStreamWriter(this.openFileOutput(appid + "_" + getCurrentUser()!!.username + "_" + "ListPlanArr" + ".txt", Context.MODE_PRIVATE))
            outputStreamWriter.write(data)
            outputStreamWriter.close()
        }
        catch (e: IOException) {
            Log.e("Exception", "File write failed: " + e.toString())
        }
    }

    // Lấy plar detail và appdetail từ sharedpref
    private fun getPlanDetail() {
        progress.show()
        // appdetail is null on the first call, so both objects are parsed from preferences; later
        // calls only reread the file.
        if (appdetail == null){
            val gson = Gson()
            val preference = MyPreference(this)
            val sharePplanDetail = preference.getPLANDETAIL() // lấy plan detail từ sharedpref
            planDetail = gson.fromJson(sharePplanDetail, PlanBackup::class.java)

            val shareAppDetail = preference.getAPPDETAIL() // lấy appdetail từ sharedpref
            appdetail = gson.fromJson(shareAppDetail, AppList::class.java)
            appid = appdetail!!.app_id  // lấy appid
            readJsonFileBase(appid!!)
        } else {
            readJsonFileBase(appid!!)
        }
        // Hides the dialog after 500 ms; readJsonFileBase also schedules its own dismiss on the
        // same dialog.
        Handler().postDelayed({
            progress.dismiss()  // ẩn loading dialog
        }, 500)
    }

    // Get planlist array from file by appid
    private fun readJsonFileBase(app_id: String) {
        progress.show()
        // The file is read off the main thread; listPlanArr is cleared and refilled on the UI
        // thread, where updateListPlan reads it, before the dialog is dismissed.
        doAsync {
            val data = readFromFileBase(app_id)
            Log.e("WorkingPlanAT", data)
            // If the file is missing or empty, listPlanArr keeps its contents and only the dialog
            // is hidden.
            when (data.isNullOrEmpty()) {
                false -> {  // Nếu found file data và data không null
                    // The TypeToken keeps the generic element type, so Gson builds PlanBackup
                    // items rather than plain maps.
                    val planListObjs = Gson().fromJson<ArrayList<PlanBackup>>(data, object : TypeToken<ArrayList<PlanBackup>>() {}.type)
                    uiThread {
                        listPlanArr.clear()
                        listPlanArr.addAll(planListObjs)
                        Handler().postDelayed({
                            progress.dismiss()
                        }, 500)
                    }
                }
                true -> { // Nếu data null
                    uiThread {
                        Handler().postDelayed({
                            progress.dismiss()
                        }, 500)
                    }
                }
            }
        }
    }

    // Get Data from file by appid
    fun readFromFileBase(app_id: String): String {
        // Returns an empty string when the file is missing or cannot be read, which
        // readJsonFileBase treats as no data.
        var ret = ""
        try {
            val inputStream: FileInputStream? = this.openFileInput(app_id + "_" + getCurrentUser()!!.username + "_" + "ListPlanArr" + ".txt")

            if (inputStream != null) {
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                val stringBuilder = StringBuilder()
                // the file holds the whole list as a single JSON line
                val receiveString: String? = bufferedReader.readLine()
                if (receiveString != null) {
                    stringBuilder.append(receiveString)
                }

                // Only the stream is closed; the reader wrappers hold no other resource.
                inputStream.close()
                ret = stringBuilder.toString()
            }
        }
        catch (e: FileNotFoundException) {
            Log.e("MainFragment", "File not found: " + e.toString())
        } catch (e: IOException) {
            Log.e("MainFragment", "Can not read file: " + e.toString())
        }

        return ret
    }
}
