/*
 * Tests the sign-in paths through SplashActivity and LoginActivity under Robolectric. splash()
 * grants the camera and location permissions before launching, so the splash screen can fetch the
 * user e-mails and then hand off to login or home, depending on whether signIn ran. login() types
 * the e-mail and password and taps the button. Backend failures are set up by rerouting routes
 * such as get_emailuser and login. The checks cover toasts, TextInputLayout errors, the saved user
 * file and MyPreference values. Fingerprint sign-in runs through ShadowFingerprintManager, with
 * credentials stored in MyPreference beforehand.
 */
package com.example.duynguyen.mycpm

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.os.Parcel
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.design.widget.TextInputLayout
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import backend.Backend
import backend.fail
import backend.startApi
import com.example.duynguyen.mycpm.ui.activities.LoginActivity
import com.example.duynguyen.mycpm.ui.activities.MainActivity
import com.example.duynguyen.mycpm.ui.activities.SplashActivity
import com.example.duynguyen.mycpm.ui.retrofit.models.Person
import com.example.duynguyen.mycpm.ui.utils.MyPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {
    /**
     * Shadow of the application, used to grant permissions and to read which activity was started
     * next.
     */
    private val shadowApp get() = shadowOf(app as Application)

    private fun splash(): SplashActivity {
        shadowApp.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        return launch(SplashActivity::class.java)
    }

    @Test
    fun launchFetchesTheEmailsThenOpensLoginWhenSignedOutAndHomeWhenSignedIn() {
        val splash = splash()
        waitFor { splash.isFinishing }
        // The fetched e-mails are already in MyPreference by the time the splash finishes.
        assertTrue(MyPreference(app).getEmailUser().contains("an.nguyen@mycpm.example"))
        // When signed out, the activity the splash opened finishes at once, and the activity it
        // starts is LoginActivity.
        val main = next()
        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowApp.nextStartedActivity.component!!.className)

        signIn("an.nguyen@mycpm.example")
        val again = splash()
        waitFor { again.isFinishing }
        // After signIn, the same launch leads to a MainActivity that stays open.
        assertTrue(next() is MainActivity)
    }

    @Test
    fun launchOffersARetryWhenTheServerFails() {
        // The e-mail fetch fails, so instead of finishing, the splash must show the dialog saying
        // data is needed.
        Backend.route("get_emailuser", keyed = false) { fail("Lỗi máy chủ") }
        val splash = splash()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.message_data_needed), dialog.findViewById<TextView>(R.id.content).text)
        // startApi runs before the confirm tap, and the retry is then expected to get through,
        // since the test waits for the splash to finish.
        startApi()
        dialog.findViewById<Button>(R.id.confirm).performClick()
        waitFor { splash.isFinishing }
    }

    @Test
    fun launchGoesOnWhenThePermissionsAreGrantedInSettings() {
        val first = launch(SplashActivity::class.java)
        // With no permissions granted, the first launch asks for them through the system
        // request-permissions intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(first).nextStartedActivityForResult.intent.action)
        val splash = launch(SplashActivity::class.java)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(splash).peekNextStartedActivityForResult() != null }
        val settings = shadowOf(splash).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The permissions are granted while the user is in Settings, and a RESULT_CANCELED result
        // comes back. The splash finishing anyway shows that the result code alone doesn't decide
        // what happens.
        shadowApp.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(splash).receiveResult(settings, Activity.RESULT_CANCELED, null)
        waitFor { splash.isFinishing }
    }

    private fun login(email: String, password: String): LoginActivity {
        val login = launch(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.inputName).setText(email)
        login.findViewById<EditText>(R.id.inputPassword).setText(password)
        login.findViewById<Button>(R.id.loginBtn).performClick()
        return login
    }

    @Test
    fun signInWithTheRightPasswordOpensHomeAndSavesTheUser() {
        val login = login("an.nguyen@mycpm.example", "employee123")
        waitFor { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowApp.nextStartedActivity.component!!.className)
        // The signed-in user is saved as JSON in userJson.txt in the app's files, here with the
        // seeded account's user_id.
        assertTrue(app.openFileInput("userJson.txt").reader().readText().contains("\"user_id\":\"17\""))
        assertEquals("an.nguyen@mycpm.example", MyPreference(app).getUsername())
    }

    @Test
    fun signInWithAWrongPasswordShowsTheServersMessageAndStays() {
        val login = login("an.nguyen@mycpm.example", "wrong")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // A wrong password shows the server's own message, and the login screen stays open.
        assertEquals("Mật khẩu không đúng", ShadowToast.getTextOfLatestToast())
        assertTrue(!login.isFinishing)
    }

    @Test
    fun signInWhenTheServerFailsStaysAndSavesNothing() {
        Backend.route("login") { throw IllegalStateException("down") }
        val login = login("an.nguyen@mycpm.example", "employee123")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // When the call throws, a fixed message is shown instead of a server one, and the username
        // saved in MyPreference stays empty.
        assertEquals("Tài khoản hoặc mật khẩu không đúng", ShadowToast.getTextOfLatestToast())
        assertTrue(!login.isFinishing)
        assertEquals("", MyPreference(app).getUsername())
    }

    @Test
    fun aPersonCrossesABundle() {
        // A Person is written into a Bundle inside a Parcel, and setDataPosition(0) rewinds the
        // parcel before it is read back.
        val parcel = Parcel.obtain()
        parcel.writeBundle(Bundle().apply { putParcelable("person", Person("Nguyễn Văn An", "an.nguyen@mycpm.example")) })
        parcel.setDataPosition(0)
        // The class loader lets the Bundle rebuild Person. Person's toString gives the e-mail.
        assertEquals("an.nguyen@mycpm.example", parcel.readBundle(Person::class.java.classLoader)!!.getParcelable<Person>("person").toString())
    }

    @Test
    fun signInChecksTheEmailBeforeSendingAnything() {
        val empty = login("", "employee123")
        // An empty e-mail gets the required error on the layout.
        assertEquals(app.getString(R.string.login_email_require), empty.findViewById<TextInputLayout>(R.id.inputNameLayout).error)
        val malformed = login("an.nguyen", "employee123")
        // An e-mail with no domain gets the format error instead.
        assertEquals(app.getString(R.string.login_email_validator), malformed.findViewById<TextInputLayout>(R.id.inputNameLayout).error)
        waitFor { true }
        // No toast and no started activity show that neither bad e-mail sent a request.
        assertNull(ShadowToast.getTextOfLatestToast())
        assertNull(shadowApp.nextStartedActivity)
    }

    @Test
    fun forgotPasswordShowsTheServersMessage() {
        val login = launch(LoginActivity::class.java)
        login.findViewById<TextView>(R.id.forgotBtn).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.edittext_text_confrm_Forgot).setText("lan.tran@mycpm.example")
        dialog.findViewById<Button>(R.id.edittext_confirmButton_Forgot).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // The toast repeats the server's reply, which names the address typed into the
        // forgot-password dialog.
        assertEquals("Đã gửi email đặt lại mật khẩu tới lan.tran@mycpm.example", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fingerprintSignsInWithTheSavedCredentials() {
        // Fingerprint sign-in needs the system feature, detected hardware and a saved username and
        // password.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        val sensor = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        sensor.setIsHardwareDetected(true)
        MyPreference(app).setUsername("an.nguyen@mycpm.example")
        MyPreference(app).setPassword("employee123")

        val noFinger = launch(LoginActivity::class.java)
        noFinger.findViewById<TextView>(R.id.login_touchid).performClick()
        // With no fingerprints enrolled yet, the tap only shows a toast.
        assertEquals("Bạn đã không ghi lại dấu vân tay nào", ShadowToast.getTextOfLatestToast())

        sensor.setDefaultFingerprints(1)
        val login = launch(LoginActivity::class.java)
        login.findViewById<TextView>(R.id.login_touchid).performClick()
        // With one fingerprint enrolled, a successful scan signs in with the saved credentials and
        // opens MainActivity.
        sensor.authenticationSucceeds()
        waitFor { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowApp.nextStartedActivity.component!!.className)
    }

    @Test
    fun fingerprintWithoutHardwareSaysSo() {
        val login = launch(LoginActivity::class.java)
        login.findViewById<TextView>(R.id.login_touchid).performClick()
        // Nothing fingerprint-related is set up in this test, so the tap gives the
        // unsupported-phone message.
        assertEquals("Điện thoại của bạn không hỗ trợ dấu vân tay", ShadowToast.getTextOfLatestToast())
    }
}
