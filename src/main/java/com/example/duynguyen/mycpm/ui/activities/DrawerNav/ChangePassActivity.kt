/*
 * Lets a signed-in user change their password. The button checks that both fields are filled and
 * that the network is up, then sends the user id with the old and new passwords to the API. A
 * reply with status 0 shows the server message. A reply with status 1 signs the user out locally:
 * it unsubscribes from the "mycpm" topic, deletes the stored user file and this user's backup
 * cache, then opens LoginActivity and finishes this screen. The progress dialog is created in
 * onCreate and shown while the request runs.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav

import android.app.ProgressDialog
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.activities.LoginActivity
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.retrofit.models.User
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.google.firebase.messaging.FirebaseMessaging

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChangePassActivity : BaseActivity() {
    private lateinit var progress: ProgressDialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_pass)
        progress = ProgressDialog(this)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))
        findViewById<ImageView>(R.id.backNav).setOnClickListener {
            onBackPressed()
        }
        // Validation stops at the first blank field, and each check that passes clears that
        // field's earlier error. Example: old password filled and new one blank gives old error
        // cleared, new error set, and no request sent.
        findViewById<Button>(R.id.changePassBtn).setOnClickListener {
            if (this.findViewById<TextInputEditText>(R.id.oldPassInput).text.isBlank()) {
                this.findViewById<TextInputLayout>(R.id.oldPassTv).error = this.resources.getString(R.string.login_password_require)
                return@setOnClickListener
            }
            this.findViewById<TextInputLayout>(R.id.oldPassTv).error = null
            if (this.findViewById<TextInputEditText>(R.id.newPassInput).text.isBlank()) {
                this.findViewById<TextInputLayout>(R.id.newPassTv).error = this.resources.getString(R.string.login_password_require)
                return@setOnClickListener
            }
            this.findViewById<TextInputLayout>(R.id.newPassTv).error = null
            // If there is no user id, the click does nothing and shows no message.
            val userid = getCurrentUser()?.user_id
            val oldPass = this.findViewById<TextInputEditText>(R.id.oldPassInput).text.toString()
            val newPass = this.findViewById<TextInputEditText>(R.id.newPassInput).text.toString()
            if (userid != null) {
                if (!isConnected(this)) {
                    AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.networkFound), this, null)
                } else {
                    requestAPIChangePassword(userid, oldPass, newPass)
                }
            }
        }
    }

    private fun requestAPIChangePassword(userid: String, oldpass: String, newPass: String) {
        progress.show()
        TBWAClient.apiService.changepassword(apikey,userid,oldpass,newPass)
            .enqueue(object : Callback<TBWAResponse<User>> {
                // A failure only closes the dialog and logs the throwable; the user gets no
                // message.
                override fun onFailure(call: Call<TBWAResponse<User>>?, t: Throwable?) {
                    progress.dismiss()
                    Log.e("APIForgot",t.toString())
                }
                override fun onResponse(call: Call<TBWAResponse<User>>?, response: Response<TBWAResponse<User>>?) {
                    Log.e("APIForgot",response?.body().toString())
                    val status = response?.body()?.status
                    val msg = response?.body()?.message
                    progress.dismiss()
                    // Status values other than 0 and 1, or a missing body, just close the dialog
                    // without any feedback.
                    if (status != null && status == 0) {
                        Toast.makeText(this@ChangePassActivity,msg, Toast.LENGTH_SHORT).show()
                    }
                    // Password changed: sign out locally and return to login
                    if (status != null && status == 1) {
                        progress.show()
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("mycpm")
                        deleteFile("userJson.txt")
                        // This name matches the cache file BackupAppActivity writes, so the user's
                        // cached app list is removed.
                        deleteFile("ListBackupJson_" + getCurrentUser()?.username + ".txt")
                        progress.dismiss()
                        // finish takes this screen off the back stack once the login screen opens.
                        // The toast adds a fixed suffix to the server message.
                        startActivity<LoginActivity>()
                        finish()
                        toast(msg + ". Vui lòng đăng nhập lại.")
                    }
                }
            })
    }
}
