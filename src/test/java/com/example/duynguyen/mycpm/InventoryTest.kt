/*
 * Robolectric tests of the device inventory screens, signed in by the @Before methods as the
 * account that keeps devices, with camera permission granted. The flows run from the plan list to
 * a plan's scan list, then to a device's detail screen and the scanner. Results are handed between
 * activities with receiveResult, because the tests drive each activity themselves. refreshedPlan,
 * answer and clickRow carry the shared steps: open the plan and load its three devices, press a
 * button on the newest alert, and tap a row by its text. Other tests cover failed refreshes and
 * uploads, and photos kept across activity recreation.
 */
package com.example.duynguyen.mycpm

import android.Manifest
import android.app.Activity
import android.app.Instrumentation
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import backend.Backend
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.ListDeviceActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.ListDeviceDetailActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.ListNoteDeviceActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.PlanBackup.ImageViewActivity
import com.example.duynguyen.mycpm.ui.activities.MainActivity
import com.example.duynguyen.mycpm.ui.activities.Scanning.CaptureImgActivity
import com.example.duynguyen.mycpm.ui.activities.Scanning.ListScanActivity
import com.example.duynguyen.mycpm.ui.activities.Scanning.PlanActivity
import com.example.duynguyen.mycpm.ui.activities.Scanning.ScanDetailActivity
import com.example.duynguyen.mycpm.ui.activities.Scanning.ScanningActivity
import me.dm7.barcodescanner.zbar.ZBarScannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class InventoryTest : AppTest() {
    @Before
    fun signInDeviceKeeper() {
        signIn("chau.le@mycpm.example")
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
    }

    /** FileProvider keeps the storage root of the first test that used it; each test has its own. */
    @Before
    fun forgetFileProviderRoots() {
        // The cache is reached through reflection on the private static field. If that field is
        // absent, getDeclaredField throws and every test fails during setup.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @Test
    fun checkPlanDeviceByScanning() {
        // The drawer's device entry opens the device screen, and its right-hand button then opens
        // the plan list.
        launch(MainActivity::class.java).findViewById<View>(R.id.drawer_nav_device).performClick()
        next().findViewById<View>(R.id.menu_rightBtn_device).performClick()
        clickRow(next(), R.id.planactivity_recycler_plan, "Kiểm kê thiết bị quý 1/2019")
        val list = next() as ListScanActivity
        list.onRefresh()
        // A refresh asks for confirmation first, and answering yes starts the load that fills the
        // list with three devices.
        answer(DialogInterface.BUTTON_POSITIVE)
        waitFor { list.listScan.size == 3 }
        // Typing into the search box filters the adapter down to a single row, the device the test
        // opens next.
        list.findViewById<EditText>(R.id.listscanactivity_edt_search).setText("châu")
        waitFor { list.findViewById<RecyclerView>(R.id.listscanactivity_recycler).adapter!!.itemCount == 1 }
        clickRow(list, R.id.listscanactivity_recycler, "CPM-DT-010")
        val detail = next(asOnAPhone = true) as ScanDetailActivity
        detail.findViewById<View>(R.id.scandetail_scan).performClick()
        val scanning = next() as ScanningActivity
        // Scanning a code equal to the wanted device shows the match alert, and confirming it
        // finishes the scanner with a result.
        scanner(scanning).scan("CPM-DT-010")
        assertEquals("Mã trùng khớp: CPM-DT-010", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        answer(DialogInterface.BUTTON_POSITIVE)
        waitFor { scanning.isFinishing }
        // The test hands the scanner's intent, result code and data to the detail screen itself,
        // after which checktc is ticked.
        shadowOf(detail).receiveResult(scanning.intent, shadowOf(scanning).resultCode, shadowOf(scanning).resultIntent)
        assertTrue(detail.findViewById<CheckBox>(R.id.checktc).isChecked)
        detail.onBackPressed()
        // Resuming the list makes its row show the device's new status text.
        Instrumentation().callActivityOnResume(list)
        clickRow(list, R.id.listscanactivity_recycler, "Đang làm")
        assertTrue((next(asOnAPhone = true) as ScanDetailActivity).findViewById<CheckBox>(R.id.checktc).isChecked)
    }

    @Test
    fun scannerRetriesOnMismatchingOrBlankCode() {
        val scanning = launch(ScanningActivity::class.java, Intent().putExtra("bd", android.os.Bundle().apply { putString("devicecode", "CPM-DT-010") }))
        val scanner = scanner(scanning)
        // Each scan returns a Boolean: a wrong code returns true and shows the mismatch alert
        // naming both codes.
        assertTrue(scanner.scan("CPM-LT-009"))
        val alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Mã không trùng khớp" to "Mã cần tìm: CPM-DT-010.\nMã tìm được: CPM-LT-009.", alert.title to alert.message)
        // While that alert is open, any further scan returns false, even one with the right code.
        assertFalse(scanner.scan("CPM-DT-010"))
        answer(DialogInterface.BUTTON_POSITIVE)
        // A blank code also returns true, with an alert of its own.
        assertTrue(scanner.scan(" "))
        assertEquals("Mã trống không có ký tự. Vui lòng kiểm tra lại.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        answer(DialogInterface.BUTTON_POSITIVE)
        // With the right code the match alert still awaits an answer, so the scanner is not
        // finishing yet.
        assertTrue(scanner.scan("CPM-DT-010"))
        assertFalse(scanning.isFinishing)
    }

    @Test
    fun sendNotFoundDeviceWithPhoto() {
        val list = refreshedPlan()
        clickRow(list, R.id.listscanactivity_recycler, "CPM-LT-009")
        val detail = next() as ScanDetailActivity
        // Without a registered camera app, the add-image button would find no activity to start.
        cameraApp()
        detail.findViewById<View>(R.id.scandetail_addimg).performClick()
        // The camera intent is kept so that the result can later be delivered against it.
        val camera = shadowOf(detail).nextStartedActivityForResult.intent
        // The photo goes to the detail's imageFilePath, and the result carries no data, so the
        // screen must read that file.
        cameraWrites(detail.imageFilePath)
        shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, null)
        val grid = detail.findViewById<ViewGroup>(R.id.scandetail_listimg)
        waitFor { grid.childCount == 1 }
        // The new photo shows as one cell in the grid, and tapping it opens ImageViewActivity with
        // the picture.
        grid.getChildAt(0).findViewById<View>(R.id.img_item).performClick()
        waitForPicture((next() as ImageViewActivity).findViewById(R.id.imgView))

        detail.findViewById<View>(R.id.checkkttbtn).performClick()
        val noteDialog = ShadowDialog.getLatestDialog()
        // Confirming with an empty note shows a toast and leaves the dialog open.
        noteDialog.findViewById<View>(R.id.edittext_confirmButton_Forgot).performClick()
        assertEquals("Ghi chú không được để trống.", ShadowToast.getTextOfLatestToast())
        assertTrue(noteDialog.isShowing)
        noteDialog.findViewById<EditText>(R.id.edittext_text_confrm_Forgot).setText("Không có ở bàn làm việc")
        noteDialog.findViewById<View>(R.id.edittext_confirmButton_Forgot).performClick()
        assertEquals("Xác nhận Không tìm thấy thiết bị?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        answer(DialogInterface.BUTTON_POSITIVE)
        // The detail screen finishes after a delay, so the looper is run forward 500 ms before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(detail.isFinishing)

        // Once the upload is confirmed, the photo is stored and the row shows the not-found
        // status. The first plan device then has is_checked 1 and device_status 2, and the note is
        // saved.
        list.findViewById<View>(R.id.listscanactivity_upload).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        waitFor { Backend.table("device_images").size() == 1 }
        clickRow(list, R.id.listscanactivity_recycler, "Không tìm thấy")
        val scan = Backend.table("plan_devices")[0].asJsonObject
        assertEquals(listOf("1", "2"), listOf(scan["is_checked"].asString, scan["device_status"].asString))
        assertTrue(Backend.table("device_notes").any { it.asJsonObject["note"].asString == "Không có ở bàn làm việc" })
    }

    @Test
    fun uploadStopsAtDeviceWithoutStatus() {
        val list = refreshedPlan()
        list.findViewById<View>(R.id.listscanactivity_upload).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        // Uploading when nothing has changed is refused with the dontanychange toast.
        assertEquals(app.getString(R.string.dontanychange), ShadowToast.getTextOfLatestToast())
        clickRow(list, R.id.listscanactivity_recycler, "CPM-DT-010")
        val detail = next(asOnAPhone = true) as ScanDetailActivity
        // Changing the count without choosing a status makes the upload stop with a toast naming
        // that device, and the backend count stays 1.
        detail.findViewById<EditText>(R.id.count_des).setText("2")
        detail.onBackPressed()
        list.findViewById<View>(R.id.listscanactivity_upload).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Please select status for: CPM-DT-010", ShadowToast.getTextOfLatestToast())
        assertEquals("1", Backend.table("plan_devices")[1].asJsonObject["soluong"].asString)
    }

    @Test
    fun lookUpDeviceAndReadNotes() {
        launch(PlanActivity::class.java).findViewById<View>(R.id.planactivity_search).performClick()
        val devices = next() as ListDeviceActivity
        devices.onRefresh()
        waitFor { devices.listDevice.size == 4 }
        // A lower-case query matches the upper-case code and leaves one row.
        devices.findViewById<EditText>(R.id.plan_edt_search).setText("cpm-mi")
        waitFor { devices.findViewById<RecyclerView>(R.id.recyclerListDevice).adapter!!.itemCount == 1 }
        clickRow(devices, R.id.recyclerListDevice, "Máy in HP LaserJet M402dn")
        val detail = next() as ListDeviceDetailActivity
        waitFor { true }
        assertTrue(texts(detail.window.decorView).containsAll(listOf("Nguyễn Văn An", "CPM-MI-012", "M402dn")))
        detail.findViewById<View>(R.id.device_detail_right).performClick()
        val notes = next()
        notes.findViewById<View>(R.id.device_note_rightnav).performClick()
        // Notes reload through the right-hand button followed by a confirm dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirmButton).performClick()
        clickRow(notes, R.id.recyclerDeviceNote, "Máy chiếu đặt tại phòng họp lớn")
    }

    @Test
    fun aFailedRefreshKeepsTheDevicesAndNotesShown() {
        val devices = launch(ListDeviceActivity::class.java)
        devices.onRefresh()
        waitFor { devices.listDevice.size == 4 }
        val notes = launch(ListNoteDeviceActivity::class.java)
        val refreshNotes = {
            notes.findViewById<View>(R.id.device_note_rightnav).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirmButton).performClick()
        }
        refreshNotes()
        waitFor { notes.listDeviceNote.isNotEmpty() }
        val noteCount = notes.listDeviceNote.size
        // From here on both list endpoints throw.
        Backend.route("getlistdevice") { throw IllegalStateException("down") }
        Backend.route("getlistdevicenote") { throw IllegalStateException("down") }
        devices.onRefresh()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.refreshfailed) }
        // After the failed refresh, the list still holds the four devices loaded before it.
        assertEquals(4, devices.findViewById<RecyclerView>(R.id.recyclerListDevice).adapter!!.itemCount)
        // Clearing the toast stops the next wait from being met by the device list's earlier
        // failure message.
        ShadowToast.reset()
        refreshNotes()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.refreshfailed) }
        assertEquals(noteCount, notes.findViewById<RecyclerView>(R.id.recyclerDeviceNote).adapter!!.itemCount)
    }

    @Test
    fun aFailedPlanRefreshKeepsThePlansShown() {
        val plans = launch(PlanActivity::class.java)
        waitFor { plans.listPlan.isNotEmpty() }
        val shown = plans.listPlan.size
        // The plans loaded on launch, and a failing reload must keep their count.
        Backend.route("getlistplan") { throw IllegalStateException("down") }
        plans.onRefresh()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.refreshfailed) }
        assertEquals(shown, plans.listPlan.size)
    }

    @Test
    fun aDeviceCheckTheServerFailsClosesItsDialog() {
        val list = refreshedPlan()
        clickRow(list, R.id.listscanactivity_recycler, "CPM-LT-009")
        val detail = next() as ScanDetailActivity
        detail.findViewById<View>(R.id.checkkttbtn).performClick()
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.edittext_text_confrm_Forgot).setText("Không có ở bàn làm việc")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.edittext_confirmButton_Forgot).performClick()
        // This confirms the not-found report, and the idle below waits out the detail screen's
        // delayed finish.
        answer(DialogInterface.BUTTON_POSITIVE)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // When check_device_complete throws, the upload must show refreshfailed and leave no
        // dialog showing.
        Backend.route("check_device_complete") { throw IllegalStateException("down") }
        list.findViewById<View>(R.id.listscanactivity_upload).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.refreshfailed) }
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    /**
     * The extras carry the printer's id and name under bd. JUnit creates a fresh test instance,
     * and so a fresh Intent, for each test.
     */
    private val printer = Intent().putExtra("bd", android.os.Bundle().apply {
        putSerializable("_deviceid", "12")
        putSerializable("_devicename", "Máy in HP LaserJet M402dn")
    })

    @Test
    fun devicePhotoScreenWithoutAPhotoClosesOrFailsToUpload() {
        val capture = launch(CaptureImgActivity::class.java, printer)
        // No photo has been taken, so the upload fails with a toast, and cancelling with
        // confirmation then finishes the screen.
        capture.findViewById<View>(R.id.imgview_uppload_btn).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        waitFor { ShadowToast.getTextOfLatestToast() == "Tải hình lên thất bại. Vui lòng thử lại." }
        capture.findViewById<View>(R.id.imgview_cancel_btn).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(capture.isFinishing)
    }

    @Test
    fun photosTakenWhileTheScreenIsRecreatedAreKept() {
        cameraApp()
        // setup runs the activity through to resumed, and the screen starts the camera on its own,
        // as the intent read after 100 ms shows.
        val capture = Robolectric.buildActivity(CaptureImgActivity::class.java, printer).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        var camera = shadowOf(capture.get()).nextStartedActivityForResult.intent
        var photo = capture.get().imageFilePath
        // Recreation must not start the camera again and must keep the earlier photo path. The
        // camera writes to that old path, and its result reaches the new instance.
        capture.recreate()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(null, shadowOf(capture.get()).nextStartedActivityForResult)
        cameraWrites(photo)
        shadowOf(capture.get()).receiveResult(camera, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // The upload copy exists and is non-empty only if the recreated screen processed the photo
        // at the path it kept.
        assertTrue(java.io.File(capture.get().imageFilePathUpload).length() > 0)

        clickRow(refreshedPlan(), R.id.listscanactivity_recycler, "CPM-LT-009")
        // The detail is built with a controller from the intent the list started, so it can be
        // recreated as well.
        val detail = Robolectric.buildActivity(ScanDetailActivity::class.java, shadowOf(app as android.app.Application).nextStartedActivity).setup()
        detail.get().findViewById<View>(R.id.scandetail_addimg).performClick()
        camera = shadowOf(detail.get()).nextStartedActivityForResult.intent
        photo = detail.get().imageFilePath
        // The detail is recreated after the camera starts but before it writes, matching the
        // capture screen above.
        detail.recreate()
        cameraWrites(photo)
        shadowOf(detail.get()).receiveResult(camera, Activity.RESULT_OK, null)
        waitFor { detail.get().findViewById<ViewGroup>(R.id.scandetail_listimg).childCount == 1 }
    }

    /** A camera app is installed. */
    private fun cameraApp() = shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply {
        // This ResolveInfo lets the image-capture intent resolve to an activity.
        activityInfo = ActivityInfo().apply { packageName = "com.android.camera"; name = "Camera" }
    })

    /** The camera app writes its photo to the file behind EXTRA_OUTPUT. */
    private fun cameraWrites(path: String) = java.io.File(path).outputStream().use {
        // A 400x300 JPEG is written at quality 90.
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }

    /** ListScanActivity for plan 7, its devices loaded from the server. */
    private fun refreshedPlan(): ListScanActivity {
        clickRow(launch(PlanActivity::class.java), R.id.planactivity_recycler_plan, "Kiểm kê thiết bị quý 1/2019")
        val list = next() as ListScanActivity
        list.onRefresh()
        answer(DialogInterface.BUTTON_POSITIVE)
        waitFor { list.listScan.size == 3 }
        return list
    }

    private fun answer(button: Int) {
        // The wait runs after the click, so callers continue only once it has returned.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        waitFor { true }
    }

    /**
     * The scanner view is the first child of scanning_view.
     */
    private fun scanner(activity: Activity) = activity.findViewById<ViewGroup>(R.id.scanning_view).getChildAt(0) as ZBarScannerView

    /** Lets the next frame draw, as the screen's refresh does. */
    /** Waits for the row showing [text] in the list [id], then taps it. */
    private fun clickRow(activity: Activity, id: Int, text: String) {
        val recycler = activity.findViewById<RecyclerView>(id)
        // Rows are bound asynchronously, so only rows that already have child views are searched,
        // and text must equal one of a row's texts.
        waitFor { (0 until recycler.childCount).any { text in texts(recycler.getChildAt(it)) } }
        (0 until recycler.childCount).map { recycler.getChildAt(it) }.first { text in texts(it) }.performClick()
    }
}
