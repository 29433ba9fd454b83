/*
 * Runs the launch permission and data flow for the app: ask for the listed permissions, then
 * record a device id, fetch the user email list and open MainActivity. onCreate prepares a
 * progress dialog and a preference store, then calls requestPermission. Its result returns through
 * onRequestPermissionsResult or, after a trip to the system settings screen, through
 * onActivityResult; both lead back to requestPermission or on to pushtoMain. pushtoMain either
 * opens MainActivity after a delay or calls apiGetEmailUser. That call saves the list as JSON and
 * moves on, or keeps offering retries through dialogs.
 */
package com.example.duynguyen.mycpm.ui.activities

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.telephony.TelephonyManager
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.example.duynguyen.mycpm.ui.utils.MyPreference
import com.google.gson.Gson

import io.fabric.sdk.android.Fabric

import org.jetbrains.anko.toast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashActivity : AppCompatActivity() {


    /**
     * Request codes for the permission prompt and the settings screen. They must differ so each
     * callback can tell its own result apart.
     */
    private val PERMISSION_CALLBACK_CONSTANT = 100
    private val REQUEST_PERMISSION_SETTING = 101
    /**
     * Holds one flag, keyed by the camera permission name, that is set once this activity has
     * asked for permissions.
     */
    private var permissionStatus: SharedPreferences? = null
    private var sentToSettings = false
    private var permissionsRequired = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /**
     * lateinit: it must be set in onCreate before apiGetEmailUser calls show or dismiss on it.
     */
    private lateinit var progress: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Crash reporting starts before any permission step, so it also covers the dialogs below.
        Fabric.with(this, Crashlytics())


        progress = ProgressDialog(this)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))

        permissionStatus = getSharedPreferences("permissionStatus", Context.MODE_PRIVATE)

        requestPermission()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_CALLBACK_CONSTANT) {
            // An empty result array, as from an interrupted request, counts as a denial, as does
            // any one of the five permissions being refused.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                pushtoMain()
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsRequired[0])
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsRequired[1])
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsRequired[2])) {
                getAlertDialog()
            } else {
                // With no rationale to show, the user has declined without a prompt being
                // possible, so the activity closes.
                finish()
                Toast.makeText(getApplicationContext(), "Không đủ quyền truy cập.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun requestPermission() {
        // Only the first three entries, camera and the two location permissions, decide whether to
        // skip the request.
        if (ActivityCompat.checkSelfPermission(this, permissionsRequired[0]) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, permissionsRequired[1]) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, permissionsRequired[2]) == PackageManager.PERMISSION_GRANTED) {
            pushtoMain()
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsRequired[0])
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsRequired[1])
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsRequired[2])) {
                getAlertDialog()
            } else if (permissionStatus!!.getBoolean(permissionsRequired[0], false)) {
                val builder = AlertDialog.Builder(this@SplashActivity)
                builder.setTitle("Cần thêm quyền.")
                builder.setMessage("Ứng dụng này cần đầy đủ quyền để sử dụng.")
                builder.setPositiveButton("Cài đặt", DialogInterface.OnClickListener { dialog, which ->
                    dialog.cancel()

                    sentToSettings = true
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", packageName, null)
                    intent.setData(uri)
                    // Returning from this screen calls onActivityResult, which runs this method
                    // again.
                    startActivityForResult(intent, REQUEST_PERMISSION_SETTING)
                })
                builder.setNegativeButton("Huỷ") { dialog, which ->
                    dialog.cancel()
                    finish()
                }
                builder.show()
            } else {
                // First run: the flag is still false, so the system prompt is shown. The flag
                // written just below sends later launches with no rationale to the settings
                // branch.
                ActivityCompat.requestPermissions(this, permissionsRequired, PERMISSION_CALLBACK_CONSTANT)
            }

            // This is written on every path where a permission is missing, after the branch has
            // been chosen. That order lets the first launch reach the system prompt.
            val permissionStatusEdit = permissionStatus!!.edit()
            permissionStatusEdit.putBoolean(permissionsRequired[0], true)
            permissionStatusEdit.apply()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Back from the settings screen: the permissions are checked again.
        if (requestCode == REQUEST_PERMISSION_SETTING) requestPermission()
    }

    /**
     * Positive re-asks for all five permissions, which loops back through
     * onRequestPermissionsResult. Negative closes the activity.
     */
    private fun getAlertDialog() {
        val builder = AlertDialog.Builder(this@SplashActivity)
        builder.setTitle("Cần thêm quyền.")
        builder.setMessage("Ứng dụng này cần đầy đủ quyền để sử dụng.")
        builder.setPositiveButton("Cài đặt", DialogInterface.OnClickListener { dialog, which ->
            dialog.cancel()
            ActivityCompat.requestPermissions(this@SplashActivity, permissionsRequired, PERMISSION_CALLBACK_CONSTANT)
        })
        builder.setNegativeButton("Huỷ") { dialog, _ ->
            dialog.cancel()
            finish()
        }
        builder.show()
    }

    /**
     * Without a saved email value it must fetch one. With a saved value it refreshes when online.
     * When offline it opens MainActivity after 1000 ms and uses the stored value.
     */
    private fun pushtoMain() {
        val pref = MyPreference(this)
        // The device id sent with check-ins, read once permissions are granted.
        pref.saveIMEI((getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId ?: "")
        if (pref.getEmailUser() == "") {
            apiGetEmailUser()
        } else {
            if (!isConnected(this)) {
                Handler().postDelayed({
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                    finish()
                }, 1000)
            } else {
                apiGetEmailUser()
            }
        }
    }

    //get email user API
    fun apiGetEmailUser() {
        // The dialog is dismissed at the start of both callbacks, so it stays up only while the
        // call is in flight.
        progress.show()
        val apiService = TBWAClient.apiService

        apiService.get_emailuser().enqueue(object : Callback<TBWAResponse<ArrayList<String>>> {
            override fun onFailure(call: Call<TBWAResponse<ArrayList<String>>>?, t: Throwable?) {
                progress.dismiss()
                AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.message_data_needed), this@SplashActivity, object : AppDialog.Companion.ConfirmListener {
                    override fun onConfirm() {
                        // Both branches retry. The offline branch also shows a toast, so a retry
                        // is sent even without a network.
                        if (!isConnected(this@SplashActivity)) {
                            apiGetEmailUser()
                            toast(R.string.networkFound)
                        } else {
                            apiGetEmailUser()
                        }
                    }
                })
            }

            override fun onResponse(call: Call<TBWAResponse<ArrayList<String>>>?, response: Response<TBWAResponse<ArrayList<String>>>?) {
                // A missing body or null status is treated like any status other than 1.
                val status = response?.body()?.status
                val msg = response?.body()?.data
                progress.dismiss()
                if (status == null || status != 1) {
                    AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.message_data_needed), this@SplashActivity, object : AppDialog.Companion.ConfirmListener {
                        override fun onConfirm() {
                            if (!isConnected(this@SplashActivity)) {
                                // Passing this, the same listener, re-shows the dialog each time
                                // it is confirmed while offline. The loop ends only when a
                                // connection exists and the call is retried.
                                AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.networkFound), this@SplashActivity, this)
                            } else {
                                apiGetEmailUser()
                            }
                        }
                    })
                } else {
                    Log.e("_Base", "email user recevied: ${msg?.size}")
                    val msgJson = Gson().toJson(msg)

                    val preference = MyPreference(this@SplashActivity)
                    preference.saveEmailUser(msgJson)
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                    finish()
                }
            }
        })
    }

    /**
     * Returns true as soon as the mobile network reports CONNECTED. Wi-Fi is checked only when
     * mobile is missing or in another state.
     */
    fun isConnected(ctx: Context): Boolean {
        val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Connected means the mobile or Wi-Fi network reports CONNECTED. Any other type counts as offline.
        return if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() === NetworkInfo.State.CONNECTED) {
            true
        } else if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() === NetworkInfo.State.CONNECTED) {
            true
        } else false
    }
}
