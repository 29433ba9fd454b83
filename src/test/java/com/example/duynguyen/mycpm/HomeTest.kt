/*
 * Robolectric tests of the home screen, driven as a user would drive it. Each test signs in
 * through AppTest and starts from the splash screen via home. It then taps buttons and fills
 * dialogs, and reads the results back from the in-memory Backend tables. checkIn and checkOut walk
 * through the two attendance dialogs, showing and shown find the live dialog that holds a given
 * view, and days reads the stored timekeeping rows. The tests cover the summary figures, offline
 * behaviour, attendance records, overtime, avatar upload, failures, logging out and which drawer
 * entries each account sees.
 */
package com.example.duynguyen.mycpm

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import backend.Backend
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.Absent.ListAbsentActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.Absent.ListApproveActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.Bookings.BookingActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.ManagerEmployeeActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.OverTime.ApprovalOTActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.OverTime.OverTimeActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.Task.TaskListActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.UserDeviceActivity
import com.example.duynguyen.mycpm.ui.activities.LoginActivity
import com.example.duynguyen.mycpm.ui.activities.MainActivity
import com.example.duynguyen.mycpm.ui.activities.SplashActivity
import com.example.duynguyen.mycpm.ui.fragments.HomeFragment
import com.example.duynguyen.mycpm.ui.utils.MyPreference
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

class HomeTest : AppTest() {
    /**
     * home makes the shadow TelephonyManager report this device id, and the check-in test expects
     * it back in the stored record's imei field.
     */
    private val device = "356938035643809"

    /** Starts the app from its launcher, signed in as [email], and waits for the home page's figures. */
    private fun home(email: String): MainActivity {
        // These permissions are granted before launch, so no screen reached from the splash screen
        // finds camera, location, phone-state or storage permission missing.
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setDeviceId(device)
        signIn(email)
        launch(SplashActivity::class.java)
        // The splash screen starts the next activity by itself, so the test polls until
        // Robolectric records a started activity before taking it with next.
        waitFor { shadowOf(app as Application).peekNextStartedActivity() != null }
        val main = next() as MainActivity
        // The check-in button reads CHECK IN only after the home data has loaded, so this wait
        // marks the point where the summary figures are in place.
        waitFor { main.findViewById<Button>(R.id.home_check_in).text == "CHECK IN" }
        return main
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Returns the newest dialog without checking its layout, so it only suits cases where the
     * expected dialog is known to be the latest one, such as the date and time pickers.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** The last dialog on screen that has view [id]. */
    private fun showing(id: Int) = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

    /**
     * Returns null while no showing dialog contains the view, which lets callers poll on it until
     * a message appears.
     */
    private fun shown(id: Int) = showing(id)?.findViewById<TextView>(id)?.text?.toString()

    /**
     * The rows are read fresh on every call, so assertions see whatever the app has written by
     * then.
     */
    private fun days() = Backend.table("timekeeping").map { it.asJsonObject }

    /**
     * The outcome of the confirm click is not awaited here, so each caller waits for the result it
     * expects.
     */
    private fun checkIn(main: MainActivity, note: String) {
        main.findViewById<Button>(R.id.home_check_in).performClick()
        // The form appears asynchronously, and once this wait returns the lookup below is
        // non-null.
        waitFor { showing(R.id.edittext_title_confirm) != null }
        val form = showing(R.id.edittext_title_confirm)!!
        form.findViewById<EditText>(R.id.edittext_text_confrm).setText(note)
        form.findViewById<Button>(R.id.edittext_confirmButton).performClick()
    }

    /** Opens the check-out dialog, corrects the time by [days] from today at [hour]:00 when given, and confirms with [note]. */
    private fun checkOut(main: MainActivity, note: String, days: Int, hour: Int) {
        main.findViewById<Button>(R.id.home_check_out).performClick()
        waitFor { showing(R.id.edittextbtn_title_confirm) != null }
        val form = showing(R.id.edittextbtn_title_confirm)!!
        // Tapping the form's time line opens a DatePickerDialog, and confirming that opens a
        // TimePickerDialog, which is why there is a wait further down.
        form.findViewById<TextView>(R.id.edittextbtn_title_confirm).performClick()
        // The date is offset from today by days, and negative values go into the past: -1 gives
        // yesterday.
        val day = Calendar.getInstance().apply { add(Calendar.DATE, days) }
        (dialog() as DatePickerDialog).apply {
            updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitFor { dialog() is TimePickerDialog }
        (dialog() as TimePickerDialog).apply {
            updateTime(hour, 0)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitFor { true }
        // The expected text has an unpadded day, month and minute, and Calendar months are
        // zero-based, hence the +1. For days 1 and hour 18 landing on the 5th of the month that
        // Calendar numbers 2, the text is "5/3/<year> 18:0:00".
        assertEquals("${day.get(Calendar.DAY_OF_MONTH)}/${day.get(Calendar.MONTH) + 1}/${day.get(Calendar.YEAR)} $hour:0:00",
                form.findViewById<TextView>(R.id.edittextbtn_title_confirm).text.toString())
        form.findViewById<EditText>(R.id.edittextbtn_text_confrm).setText(note)
        form.findViewById<Button>(R.id.edittextbtn_confirmButton).performClick()
    }

    @Test
    fun summaryOnOpenAndOnRefresh() {
        val main = home("an.nguyen@mycpm.example")
        // Straight after opening, the eight summary views, in this order, must show these values.
        assertEquals(listOf("0", "0", "0", "0", "12", "0.5", "3", "1"),
                listOf(R.id.home_tv_ngaycong, R.id.home_tv_checkintre, R.id.home_tv_khongcheckout, R.id.home_tv_kodu8h,
                        R.id.home_tv_pnam2018, R.id.home_tv_pbu2018, R.id.home_tv_pnam2017, R.id.home_tv_pbu2017).map { text(main, it) })
        assertEquals("Nguyễn Văn An", text(main, R.id.home_fullname))

        // This changes a leave balance in the backend after the first load, so the screen can only
        // show 10.5 if onRefresh fetches the data again.
        Backend.table("leave_balances")[1].asJsonObject.addProperty("phep_nam_new", 10.5)
        // This calls the fragment's refresh directly; single fails if the activity holds no
        // HomeFragment or more than one.
        main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single().onRefresh()
        waitFor { text(main, R.id.home_tv_pnam2018) == "10.5" }
    }

    @Test
    fun offlineShowsTheCachedSummary() {
        home("an.nguyen@mycpm.example")
        Backend.table("leave_balances")[1].asJsonObject.addProperty("phep_nam_new", 10.5)
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Removing both mobile and wifi network info makes the app see no connection.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null)
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null)

        // A fresh MainActivity still shows 12 rather than the changed 10.5, so the figures come
        // from data saved during the earlier online load.
        val main = launch(MainActivity::class.java)
        // Check-in is refused offline with the networkFound message, and the button keeps its
        // CHECK IN label.
        main.findViewById<Button>(R.id.home_check_in).performClick()
        assertEquals(main.getString(R.string.networkFound), shown(R.id.content))
        assertEquals("12", text(main, R.id.home_tv_pnam2018))
        assertEquals("CHECK IN", text(main, R.id.home_check_in))
    }

    @Test
    fun checkInSendsTheNoteVersionAndDevice() {
        val main = home("an.nguyen@mycpm.example")
        checkIn(main, "Đi gặp khách hàng")
        waitFor { shown(R.id.content)?.startsWith("Check-in thành công") == true }
        // single fails unless exactly one timekeeping row was written.
        val day = days().single()
        // The record carries the signed-in account's user id, the note as typed, the version
        // string and the device id set in home.
        assertEquals(listOf("17", "Đi gặp khách hàng", "2.0.5", device),
                listOf("user_id", "note", "version", "imei").map { day[it].asString })
        waitFor { !main.findViewById<Button>(R.id.home_check_in).isEnabled }
        // This drops the first 11 characters of the stored check-in value. For a value shaped like
        // yyyy-MM-dd HH:mm:ss that leaves only the time, which becomes the disabled button's
        // label.
        assertEquals(day["checkin"].asString.substring(11), text(main, R.id.home_check_in))
        assertEquals("1", text(main, R.id.home_tv_ngaycong))
    }

    @Test
    fun checkOutAfterHoursAsksForOvertime() {
        val main = home("an.nguyen@mycpm.example")
        checkIn(main, "Đến văn phòng")
        waitFor { !main.findViewById<Button>(R.id.home_check_in).isEnabled }
        // The check-out is corrected to tomorrow at 18:00, which is past the 17:30 end of working
        // hours that the prompt names, so the overtime question appears.
        checkOut(main, "Làm báo cáo", 1, 18)
        waitFor { shown(R.id.titleOT) != null }
        assertEquals("Bạn check-out sau giờ làm việc (17:30). Ghi nhận tăng ca?", shown(R.id.titleOT))
        val form = showing(R.id.titleOT)!!
        form.findViewById<EditText>(R.id.checkout_note).setText("Hoàn thành báo cáo")
        form.findViewById<EditText>(R.id.checkout_project).setText("Kiểm kê")
        form.findViewById<EditText>(R.id.checkout_email).setText("lan.tran@mycpm.example")
        form.findViewById<TextView>(R.id.checkout_checkout).performClick()
        // peek does not consume the started activity; the overtime screen opening shows that both
        // check-out and overtime were sent.
        waitFor { shadowOf(app as Application).peekNextStartedActivity()?.component?.className == OverTimeActivity::class.java.name }
        val day = days().single()
        assertTrue(day["checkout"].asString.endsWith(" 18:00:00"))
        assertEquals("Làm báo cáo", day["checkout_note"].asString)
        // The overtime row is the one whose ot_id equals the timekeeping row's ot field, and
        // single fails if there are none or duplicates.
        val ot = Backend.table("overtime").map { it.asJsonObject }.single { it["ot_id"] == day["ot"] }
        // The overtime runs from 17:30, the end of working hours, rather than from the check-in
        // time, up to the corrected 18:00.
        assertEquals(listOf("Hoàn thành báo cáo", "Kiểm kê", "12", "17:30", "18:00"),
                listOf("note", "project", "user_approve", "checkin_time", "checkout_time").map { ot[it].asString })
    }

    @Test
    fun checkOutRefusals() {
        val main = home("an.nguyen@mycpm.example")
        // Checking out before any check-in is refused with the checkinfirst message.
        main.findViewById<Button>(R.id.home_check_out).performClick()
        assertEquals(main.getString(R.string.checkinfirst), shown(R.id.content))

        // A note made only of a space counts as empty, so a toast appears and no timekeeping row
        // is written.
        checkIn(main, " ")
        waitFor { true }
        assertEquals(main.getString(R.string.noteisrequired), ShadowToast.getTextOfLatestToast())
        assertTrue(days().isEmpty())

        checkIn(main, "Đến văn phòng")
        waitFor { !main.findViewById<Button>(R.id.home_check_in).isEnabled }
        // Yesterday at 09:00 lies before the check-in, so the check-out is refused by a toast and
        // the row's checkout stays empty.
        checkOut(main, "Về sớm", -1, 9)
        waitFor { true }
        assertEquals("Selected time required is less than current time.", ShadowToast.getTextOfLatestToast())
        assertEquals("", days().single()["checkout"].asString)
    }

    @Test
    fun avatarFromTheGalleryIsUploaded() {
        val main = home("an.nguyen@mycpm.example")
        val picture = File(app.cacheDir, "me.png")
        // A real 40x30 PNG is written so that the picked file can be opened and uploaded.
        picture.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        pickFromGallery(main, main.findViewById(R.id.home_avatar), Uri.fromFile(picture))
        val stored = Backend.user("user_id", "17")!!
        // The upload is asynchronous, and the stored account's image name changes only once the
        // server has the picture.
        waitFor { stored["image"].asString.startsWith("avatar_") }
        waitForPicture(main.findViewById(R.id.home_avatar))
        // Opening the drawer must show the same new avatar in its header.
        main.onDrawerOpened(main.findViewById(R.id.nav_view))
        waitForPicture(main.findViewById(R.id.imgAva))
        val (kept, address) = stored["image"].asString to MyPreference(app).getURLAvatar()
        // A pick that returns no Uri must leave both the stored image name and the saved avatar
        // address unchanged.
        pickFromGallery(main, main.findViewById(R.id.home_avatar), null)
        assertEquals(kept, stored["image"].asString)
        assertEquals(address, MyPreference(app).getURLAvatar())
    }

    @Test
    fun aPickThatCannotBeOpenedUploadsNothing() {
        val main = home("an.nguyen@mycpm.example")
        // This Uri points at a file that was never written, so opening it fails: a toast reports
        // the failure and the account keeps its empty image.
        pickFromGallery(main, main.findViewById(R.id.home_avatar), Uri.fromFile(File(app.cacheDir, "gone.png")))
        assertEquals(app.getString(R.string.uploadfailed), ShadowToast.getTextOfLatestToast())
        assertEquals("", Backend.user("user_id", "17")!!["image"].asString)
    }

    @Test
    fun failedCheckInSaysSo() {
        val main = home("an.nguyen@mycpm.example")
        // From here on the backend's usercheckin handler throws, so the app must report
        // refreshfailed and store nothing.
        Backend.route("usercheckin") { throw IllegalStateException("down") }
        checkIn(main, "Đến văn phòng")
        waitFor { shown(R.id.content) != null }
        assertEquals(main.getString(R.string.refreshfailed), shown(R.id.content))
        assertTrue(days().isEmpty())
    }

    @Test
    fun logOut() {
        val main = home("an.nguyen@mycpm.example")
        main.findViewById<View>(R.id.logoutTV).performClick()
        dialog().findViewById<Button>(R.id.confirmButton).performClick()
        // Confirming the log-out removes the mycpm topic subscription and deletes userJson.txt. It
        // also starts LoginActivity and finishes the main screen.
        assertFalse(FirebaseMessaging.getInstance().topics.contains("mycpm"))
        assertFalse(File(app.filesDir, "userJson.txt").exists())
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun drawerEntriesOpenTheirScreensAndFollowTheGroup() {
        // Each drawer entry is paired with the activity it must start.
        val screens = mapOf(R.id.drawer_nav_absent to ListAbsentActivity::class.java, R.id.drawer_nav_employee to ManagerEmployeeActivity::class.java,
                R.id.drawer_nav_device to UserDeviceActivity::class.java, R.id.drawer_nav_booking to BookingActivity::class.java,
                R.id.drawer_nav_approve to ListApproveActivity::class.java, R.id.drawer_nav_approve_ot to ApprovalOTActivity::class.java,
                R.id.drawer_nav_overtime to OverTimeActivity::class.java, R.id.drawer_nav_task to TaskListActivity::class.java)
        // This account sees every entry. nextStartedActivity consumes each start, so every loop
        // pass checks only the screen opened by its own click.
        val main = home("lan.tran@mycpm.example")
        for ((id, screen) in screens) {
            assertEquals(View.VISIBLE, main.findViewById<View>(id).visibility)
            main.findViewById<View>(id).performClick()
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
        // Each other account signs in again and opens a fresh MainActivity. The first hides the
        // employee entry but shows the device entry, and the second hides both.
        for ((email, shown) in listOf("chau.le@mycpm.example" to listOf(View.GONE, View.VISIBLE), "an.nguyen@mycpm.example" to listOf(View.GONE, View.GONE))) {
            signIn(email)
            val other = launch(MainActivity::class.java)
            assertEquals(shown, listOf(R.id.drawer_nav_employee, R.id.drawer_nav_device).map { other.findViewById<View>(it).visibility })
        }
    }
}
