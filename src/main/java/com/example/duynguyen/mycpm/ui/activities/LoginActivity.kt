/*
 * Runs the login screen: it checks an email and password, sends them through
 * TBWAClient.apiService.login, and on a success status saves the credentials and image paths via
 * MyPreference, writes the returned user as JSON to a private file, then opens MainActivity and
 * finishes. A fingerprint button reuses the credentials saved by an earlier successful login to
 * refill the fields and call the same requestAPILogin. A forgot-password dialog checks an email
 * and calls requestAPIForgot. Each request shows the ProgressDialog built in onCreate and
 * dismisses it in its callbacks, so onCreate must run before either request method.
 */
package com.example.duynguyen.mycpm.ui.activities

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.retrofit.models.User
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.example.duynguyen.mycpm.ui.utils.FingerprintHelper
import com.example.duynguyen.mycpm.ui.utils.MyPreference
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import java.io.IOException
import java.io.OutputStreamWriter
import kotlinx.android.synthetic.main.activity_login.*
import org.jetbrains.anko.toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : BaseActivity() {

    private val body = HashMap<String, String>()
    /**
     * Assigned in onCreate. Reading it before then throws UninitializedPropertyAccessException, so
     * requestAPILogin and requestAPIForgot depend on onCreate having run.
     */
    private lateinit var progress : ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Runs before the isHardwareDetected, hasEnrolledFingerprints and authenticate calls
        // below, which all go through FingerprintHelper.
        FingerprintHelper.init(this)
        FirebaseMessaging.getInstance().subscribeToTopic("mycpm")

        progress = ProgressDialog(this)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))


        // The button is hidden when no sensor is detected. It is also rechecked on click, because
        // the listener handles the no-hardware case with its own toast.
        if(!FingerprintHelper.isHardwareDetected()){
            login_touchid.visibility = View.GONE
        }
        else{
            login_touchid.visibility = View.VISIBLE
        }
        login_touchid.setOnClickListener{
            if (FingerprintHelper.isHardwareDetected()) {
                if (FingerprintHelper.hasEnrolledFingerprints()) {
                        // The dialog is shown with a null second argument before authenticate
                        // starts. The callback below drives what happens next.
                        AppDialog.showTouchIDDialog(this, null)

                        FingerprintHelper.authenticate(object : FingerprintManagerCompat.AuthenticationCallback() {
                            override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {
                                // Connectivity is checked only after a fingerprint matches.
                                // Offline, a notice dialog is shown and no stored credentials are
                                // read.
                                if (!isConnected(this@LoginActivity)) {
                                    val title = this@LoginActivity.getString(R.string.thongbao)
                                    val message = this@LoginActivity.getString(R.string.networkFound)
                                    AppDialog.showNotificationDialog(title, message, this@LoginActivity, null)
                                } else {
                                    val preference = MyPreference(this@LoginActivity)
                                    val username = preference.getUsername()
                                    val password = preference.getPassword()
                                    // An empty stored username or password means no earlier login
                                    // saved them, for example on first use. The return leaves only
                                    // this callback, so no request is sent.
                                    if(username == "" || password == ""){
                                        Toast.makeText(this@LoginActivity, this@LoginActivity.getString(R.string.accountnotfound), Toast.LENGTH_SHORT).show()
                                        return
                                    }
                                    // The fields are filled before the request because the success
                                    // path of requestAPILogin saves inputName and inputPassword,
                                    // not its parameters. This way the same values are stored
                                    // again.
                                    this@LoginActivity.inputName.setText(username)
                                    this@LoginActivity.inputPassword.setText(password)
                                    this@LoginActivity.requestAPILogin(username, password)
                                    // The sensor is cancelled right after the request is queued.
                                    // The request runs asynchronously and does not wait on it.
                                    FingerprintHelper.cancel()
                                }
                            }

                            override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence?) {
                                // Do nothing
                            }
                            override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
                                // Do nothing
                            }
                            // A non-matching finger only raises a toast. Nothing here closes the
                            // dialog or stops authentication.
                            override fun onAuthenticationFailed() {
                                Toast.makeText(this@LoginActivity, "Không thành công. Chạm nhẹ để thử lại.", Toast.LENGTH_SHORT).show()
                            }
                        })
                } else
                    Toast.makeText(applicationContext, "Bạn đã không ghi lại dấu vân tay nào", Toast.LENGTH_SHORT).show()
            } else
                Toast.makeText(applicationContext, "Điện thoại của bạn không hỗ trợ dấu vân tay", Toast.LENGTH_SHORT).show()
        }

///////// Forgot
        forgotBtn.setOnClickListener(object :View.OnClickListener {
            override fun onClick(v: View?) {
                val dialog = Dialog(this@LoginActivity)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.confirm_edi_forgot_dialog)
                val acceptbutton = dialog.findViewById<Button>(R.id.edittext_confirmButton_Forgot)
                val cancelbutton = dialog.findViewById<Button>(R.id.edittext_cancelButton_Forgot)
                acceptbutton.setOnClickListener {
                    // Sets the activity window to pan for the keyboard when Accept is tapped,
                    // before the input is read.
                    this@LoginActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                    val inputForgot = dialog.findViewById<EditText>(R.id.edittext_text_confrm_Forgot)
                    val input = inputForgot.text.toString()
                    // The dialog is dismissed in every branch before validation feedback. An empty
                    // or malformed email shows a toast, and the user must reopen the dialog to
                    // retry.
                    if(input == ""){
                        dialog.dismiss()
                        toast("Email không được để trống.")
                    }else{

                        dialog.dismiss()
                        if(!isValidEmail(input)){
                            toast("Email không đúng định dạng.")
                        }else{
                            // Offline, a notice dialog is shown in place of the request, so
                            // requestAPIForgot is reached only with a non-empty, valid-format
                            // email and a connection.
                            if (!isConnected(this@LoginActivity)) {
                                val title = this@LoginActivity.getString(R.string.thongbao)
                                val message = this@LoginActivity.getString(R.string.networkFound)
                                AppDialog.showNotificationDialog(title, message, this@LoginActivity, null)
                            } else {
                                requestAPIForgot(input)
                            }
                        }
                    }
                }
                cancelbutton.setOnClickListener {
                    dialog.dismiss()
                }
                dialog.show()
            }
        })
///////////////////////////////// Forgot End
        loginBtn!!.setOnClickListener {
            loginpressed()
        }
        // IME_ACTION_DONE on the password field submits like the button. Returning false leaves
        // the event unconsumed, so default handling still runs.
        inputPassword.setOnEditorActionListener(TextView.OnEditorActionListener { textView, i, keyEvent ->
            if(i == EditorInfo.IME_ACTION_DONE){
                loginpressed()
            }
            return@OnEditorActionListener false
        })
    }

    /**
     * The checks run in order and stop at the first failure, clearing each field's error once it
     * passes. Example: a name of "abc" is not blank but fails isValidEmail, so the email error is
     * set and the password is never checked.
     */
    private fun loginpressed(){
        //        Auth
        if(inputName.text.isBlank()){
            inputNameLayout.error = resources.getString(R.string.login_email_require)
            return
        }else{
            inputNameLayout.error = null
        }
        if(!isValidEmail(inputName.text.toString())) {
            inputNameLayout.error = resources.getString(R.string.login_email_validator)
            return
        }else{
            inputNameLayout.error = null
        }
        if(inputPassword.text.isBlank()){
            inputPasswordLayout.error = resources.getString(R.string.login_password_require)
            return
        }else{
            inputPasswordLayout.error = null
        }
        // The map receives trimmed copies of both fields. The request below is given the field
        // text directly.
        body.put("email", inputName.text.toString().trim())
        body.put("password", inputPassword.text.toString().trim())
//          Request API Here
        if (!isConnected(this)) {
            val title = getString(R.string.thongbao)
            val message = getString(R.string.networkFound)
            AppDialog.showNotificationDialog(title, message, this, null)
        } else {
            requestAPILogin(inputName.text.toString(), inputPassword.text.toString())
        }
    }


    /**
     * The email is sent with apikey and the spinner is dismissed in both callbacks. On a transport
     * failure the exception is only logged, with no message to the user.
     */
    fun requestAPIForgot(input : String){
        progress.show()
        Log.e("Forgot Password", input)
        TBWAClient.apiService.forgotpassword(apikey, input).enqueue(object : Callback<TBWAResponse<User>> {
            override fun onFailure(call: Call<TBWAResponse<User>>, t: Throwable) {
                Log.e("APIForgot", t.toString())
                progress.dismiss()
            }

            override fun onResponse(call: Call<TBWAResponse<User>>, response: Response<TBWAResponse<User>>) {
                Log.e("APIForgot", response.body().toString())
                // A missing body makes status null. The when has no else branch, so null or any
                // status other than 0 or 1 shows no toast. Both 0 and 1 show the server's message.
                val status = response.body()?.status
                val msg = response.body()?.message
                when (status){
                    0 -> Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_SHORT).show()
                    1 -> Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_SHORT).show()
                }
                progress.dismiss()
            }
        })
    }

    fun requestAPILogin(username : String, password : String){
        progress.show()
        // A null token is replaced with an empty string before the call, which reads getFcmToken()
        // with !!.
        if(getFcmToken() == null){
            setFcmToken("")
        }
        Log.e("BODY999", getFcmToken().toString())
        TBWAClient.apiService.login(apikey, username, password, getFcmToken()!!).enqueue(object : Callback<TBWAResponse<User>> {
            // Every transport failure is shown to the user as wrong credentials, whatever the
            // cause.
            override fun onFailure(call: Call<TBWAResponse<User>>, t: Throwable) {
                Log.e("BODY999", t.localizedMessage.toString())
                Toast.makeText(this@LoginActivity, "Tài khoản hoặc mật khẩu không đúng", Toast.LENGTH_SHORT).show()
                progress.dismiss()
            }

            override fun onResponse(call: Call<TBWAResponse<User>>, response: Response<TBWAResponse<User>>) {
                val msg = response.body()?.message
                // This exact message string is tested before the status, so it wins even if the
                // status would mean success.
                if(msg == "text_error_info"){
                    progress.dismiss()
                    Toast.makeText(this@LoginActivity, "Không tìm thấy tài khoản", Toast.LENGTH_SHORT).show()
                } else{
                    // A missing body or status counts as 0, which means failure. The server
                    // message is shown when present, otherwise a fixed fallback text.
                    if((response.body()?.status ?: 0) == 0){
                        progress.dismiss()
                        Toast.makeText(this@LoginActivity, response.body()?.message ?: "Tài khoản hoặc mật khẩu không đúng", Toast.LENGTH_SHORT).show()
                    } else{
                        val output = response.body()?.data
                        Log.e("APISuccess", output.toString())
                        val preference = MyPreference(this@LoginActivity)
                        // The saved values are what the fields hold, not the username and password
                        // parameters. The fingerprint path sets the fields first so the two match.
                        preference.setUsername(inputName.text.toString())
                        preference.setPassword(inputPassword.text.toString())
                        val user_id = response.body()?.data?.user_id
                        val FimageAvatar = response.body()?.data?.image
                        val FimageFront = response.body()?.data?.front_identity_card
                        val FimageBack = response.body()?.data?.back_identity_card
                        val FimagePortraint = response.body()?.data?.portrait
                        val FimageSignature = response.body()?.data?.signature
                        // Each path is the user id, a slash, and the file name. Example: user_id
                        // 42 with image "a.jpg" gives "42/a.jpg". A null part is rendered as
                        // "null" by the string template, for example "42/null".
                        val URLAvatar = "$user_id/$FimageAvatar"
                        val URLFront = "$user_id/$FimageFront"
                        val URLBack = "$user_id/$FimageBack"
                        val URLPortraint = "$user_id/$FimagePortraint"
                        val URLSignature = "$user_id/$FimageSignature"
                        preference.setURLAvatar(URLAvatar)
                        preference.setURLFront(URLFront)
                        preference.setURLBack(URLBack)
                        preference.setURLPortraint(URLPortraint)
                        preference.setURLSignature(URLSignature)

                        val gson = Gson()
                        // Gson serializes the whole data object, and a null data becomes the text
                        // "null".
                        val userJson = gson.toJson(response.body()?.data)
                        // The file is written before MainActivity starts, so it exists when the
                        // next screen opens.
                        writeToFile(userJson)

                        progress.dismiss()
                        val toHomeIntent = Intent(this@LoginActivity, MainActivity::class.java)
                        startActivity(toHomeIntent)
                        // Finishing removes the login screen from the back stack, so Back from
                        // MainActivity does not return here.
                        finish()
                    }
                }
            }
        })
    }

    /**
     * MODE_PRIVATE truncates any existing file, so each successful login replaces the previous
     * user JSON. An IOException is logged and swallowed, and the login flow continues.
     */
    private fun writeToFile(data: String) {
        try {
            val outputStreamWriter = OutputStreamWriter(openFileOutput("userJson.txt", Context.MODE_PRIVATE))
            outputStreamWriter.write(data)
            outputStreamWriter.close()
        } catch (e: IOException) {
            Log.e("Exception", "File write failed: " + e.toString())
        }

    }

    /**
     * Only request code 153 is handled, and other codes are ignored. The first grant result
     * decides the toast, and an empty result array counts as denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int,permissions: Array<String>,grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            153 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "Có quyền truy cập vào vân tay", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(getApplicationContext(), "Từ chối nhận dấu vân tay", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
