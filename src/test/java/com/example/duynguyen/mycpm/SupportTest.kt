/*
 * Drives the support section of the app against Backend: support page buttons, the app list with
 * its download and copy-link dialogs, backup projects and their plans, check-in with a simulated
 * GPS fix, and photo capture per image type. Small helpers read RecyclerView rows and list
 * dialogs, and chain screens by clicking a view and then taking next() as the screen that click
 * opened. openPlans and planScreen build on one another: planScreen signs in, opens the first
 * project's plans, then the first plan's page. Results are read back through views, toasts,
 * Backend tables and the plan JSON the app saves in MyPreference.
 */
package com.example.duynguyen.mycpm

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Instrumentation
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import backend.Backend
import backend.ok
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.BackupAppActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.MainBackupActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.PlanBackup.CaptureBackupActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.PlanBackup.CaptureScreenActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.PlanBackup.CheckinBackupActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.SoftInfoActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.WorkingPlanActivity
import com.example.duynguyen.mycpm.ui.activities.MainActivity
import com.example.duynguyen.mycpm.ui.retrofit.models.PlanBackup
import com.example.duynguyen.mycpm.ui.utils.MyPreference
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.time.Duration

class SupportTest : AppTest() {
    /**
     * Account that owns the backup plans below; planScreen and every plan test sign in with it.
     */
    private val an = "an.nguyen@mycpm.example"

    private fun Activity.list(id: Int) = findViewById<RecyclerView>(id)

    /**
     * Reads [id] from each child currently laid out, in child order, so rows off screen are
     * missing and expected lists assume every row fits on screen.
     */
    private fun RecyclerView.texts(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun dialogItems(): List<String> {
        // The latest dialog must be a support AlertDialog with a list; any other dialog makes the
        // cast throw.
        val items = (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter
        return (0 until items.count).map { items.getItem(it).toString() }
    }

    /** Taps [label] in the list dialog on screen. */
    private fun choose(label: String) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // A label not in the dialog gives index -1, so callers must pass the exact item text;
        // getChildAt also assumes the row is laid out.
        val i = dialogItems().indexOf(label)
        list.performItemClick(list.getChildAt(i), i, 0)
    }

    /**
     * Parses the stored plan on each call, so every assert sees the latest save rather than an
     * earlier snapshot.
     */
    private fun savedPlan() = Gson().fromJson(MyPreference(app).getPLANDETAIL(), PlanBackup::class.java)

    /**
     * Moves the main looper's clock forward by [millis] and runs the tasks posted with delays that
     * fall due by then.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Opens the fourth tab of the main screen and taps [button] on it. */
    private fun fromSupportPage(button: Int): Activity {
        val main = launch(MainActivity::class.java)
        main.findViewById<View>(R.id.support_nav).performClick()
        // The fourth tab is index 3; this checks the nav click really switched pages before a
        // button on that page is tapped.
        assertEquals(3, main.findViewById<ViewPager>(R.id.viewPager).currentItem)
        main.findViewById<View>(button).performClick()
        return next()
    }

    /** Taps the first backup project, then loads its plans from the server. */
    private fun openPlans(projects: Activity = launch(BackupAppActivity::class.java)): MainBackupActivity {
        // getChildAt(0) is null until rows are laid out, so the project list must load before the
        // click.
        waitFor { projects.list(R.id._backupreycler).childCount > 0 }
        projects.list(R.id._backupreycler).getChildAt(0).performClick()
        val plans = next() as MainBackupActivity
        // onRefresh is what fetches the plans here, and the wait on row count below holds until
        // they arrive.
        plans.onRefresh()
        waitFor { plans.list(R.id.main_recyclerview).childCount > 0 }
        return plans
    }

    /** Opens the page of the first plan on the All tab, then taps [button] on it. */
    private fun planScreen(button: Int): Activity {
        signIn(an)
        // Two screens in a row: the plan row opens the plan page, whose [button] opens the screen
        // returned.
        openPlans().list(R.id.main_recyclerview).getChildAt(0).performClick()
        next().findViewById<View>(button).performClick()
        return next()
    }

    @Test
    fun companyAppsOfferTheirLinksAndVersionHistory() {
        signIn("lan.tran@mycpm.example")
        val apps = fromSupportPage(R.id.support_softinfo)
        // The success toast marks the app list as loaded, so its rows can be read next.
        waitFor { ShadowToast.getTextOfLatestToast() == "Tải dữ liệu mới thành công." }
        val list = apps.list(R.id.applist_recycler)
        assertEquals(listOf("Northwind Backup", "Sunrise Audit"), list.texts(R.id.title))
        list.getChildAt(1).findViewById<View>(R.id.down).performClick()
        // Each app's download dialog lists only its own platforms: one for the second app, three
        // for the first.
        assertEquals(listOf("Android"), dialogItems())

        list.getChildAt(0).findViewById<View>(R.id.down).performClick()
        assertEquals(listOf("iOS", "Android", "APK"), dialogItems())
        // The first choice picks a platform and the second picks the action in the dialog that
        // follows; downloading starts an ACTION_VIEW intent for that platform's link.
        choose("APK")
        choose("Tải xuống")
        val browse = shadowOf(app as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals("https://files.example/apk/northwind-backup-1.2.apk", browse.dataString)
        list.getChildAt(0).findViewById<View>(R.id.down).performClick()
        choose("Android")
        // Copying puts the Android store link on the clipboard instead of opening it.
        choose("Sao chép Link App")
        assertEquals("https://play.example/store/apps/details?id=vn.cpm.northwind",
                (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)

        list.getChildAt(0).performClick()
        val detail = next()
        waitFor { true }
        // Versions are listed newest first.
        assertEquals(listOf("1.2", "1.1", "1.0"), detail.list(R.id.listver_recyclerview).texts(R.id.ver))
        detail.findViewById<View>(R.id.appdetail_down).performClick()
        choose("iOS")
        choose("Tải xuống")
        assertEquals("https://apps.example/vn/app/northwind-backup/id1400000003", shadowOf(app as Application).nextStartedActivity.dataString)
    }

    @Test
    fun anAppWhosePictureIsGoneShowsThePlaceholderAfterARefresh() {
        signIn("lan.tran@mycpm.example")
        val lan = Backend.user("email", "lan.tran@mycpm.example")!!
        // Stores a real 40x30 PNG for the user and points the first support project's app at it,
        // so the first load shows a bitmap.
        Backend.keep(lan, "northwind.png", ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
        val northwind = Backend.table("support_projects")[0].asJsonObject["app"].asJsonObject
        northwind.addProperty("image", MyPreference(app).urlImgUser + lan["user_id"].asString + "/northwind.png")
        val apps = launch(SoftInfoActivity::class.java)
        val list = apps.list(R.id.applist_recycler)
        waitFor { list.childCount == 2 }
        waitForPicture(list.getChildAt(0).findViewById(R.id.img))
        // With the image cleared, the refresh must replace the bitmap with a placeholder; a
        // BitmapDrawable left behind would mean the old picture was kept.
        northwind.addProperty("image", "")
        apps.onRefresh()
        // Two toasts: one from the first load, one from the refresh.
        waitFor { ShadowToast.shownToastCount() == 2 }
        idle(100)
        assertTrue(list.getChildAt(0).findViewById<ImageView>(R.id.img).drawable !is BitmapDrawable)
    }

    @Test
    fun backupPlansByTabAndSearchOpenThePlanPage() {
        signIn(an)
        val plans = openPlans(fromSupportPage(R.id.support_backup))
        assertEquals("Northwind Backup", plans.text(R.id._mainbackuptitle))
        // Badge counts for the All, Doing, Finish and Fix tabs; All's 2 matches the two rows
        // listed next.
        assertEquals(listOf("2", "1", "1", "1"), listOf(R.id.textBagAll, R.id.textBagDoing, R.id.textBagFinish, R.id.textBagFix).map { plans.text(it) })
        val list = plans.list(R.id.main_recyclerview)
        assertEquals(listOf("Tạp hóa Minh Anh", "Cửa hàng Bảo Ngọc"), list.texts(R.id.main_recyclerview_storename))
        plans.findViewById<View>(R.id.btn_fix).performClick()
        waitFor { list.texts(R.id.main_recyclerview_storename) == listOf("Cửa hàng Phúc Lộc") }
        plans.findViewById<View>(R.id.btn_all).performClick()
        waitFor { list.childCount == 2 }
        // The query is lower case while store codes look like NW-0101, so the search ignores case;
        // it leaves only the second store, whose plan id 1102 is saved below.
        plans.findViewById<EditText>(R.id.main_edt_search).setText("nw-0102")
        waitFor { list.texts(R.id.main_recyclerview_storename) == listOf("Cửa hàng Bảo Ngọc") }

        list.getChildAt(0).performClick()
        assertTrue(next() is WorkingPlanActivity)
        // Tapping a plan stores it in preferences before its page opens, which is what savedPlan
        // reads.
        assertEquals("1102", savedPlan().plan_id)
        assertEquals(listOf("Mặt tiền cửa hàng", "Quầy kệ trưng bày"), savedPlan().image_type_arr!!.map { it.image_type })
    }

    @Test
    fun plansThatCannotBeReadCloseTheirDialog() {
        signIn(an)
        val projects = launch(BackupAppActivity::class.java)
        waitFor { projects.list(R.id._backupreycler).childCount > 0 }
        projects.list(R.id._backupreycler).getChildAt(0).performClick()
        val plans = next() as MainBackupActivity
        // Waits out the loading dialog from opening, so the wait below depends only on the
        // refresh.
        waitFor { ShadowDialog.getShownDialogs().none { it.isShowing } }
        // An answer the app cannot read ends the request as a failure.
        Backend.route("get_plans", keyed = false) { ok("không có") }
        // No plans are loaded yet, so this refresh is not refused; the unreadable answer must
        // still close its progress dialog.
        plans.onRefresh()
        waitFor { ShadowDialog.getShownDialogs().none { it.isShowing } }
    }

    @Test
    fun refreshIsRefusedWhileAPlanIsDoing() {
        signIn(an)
        val plans = openPlans()
        // openPlans already loaded a plan in the Doing state, so this second refresh is refused
        // with a toast.
        plans.onRefresh()
        assertEquals("Còn Plan đang làm chưa Upload.", ShadowToast.getTextOfLatestToast())
    }

    /** The phone's GPS reports the store's position. */
    private fun fixAtTheStore() = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 10.7769; longitude = 106.7009 })

    /** The check-in page of the first plan, with location allowed and, if [fixed], the store's position. */
    private fun checkInScreen(fixed: Boolean = true): CheckinBackupActivity {
        // Only fine location is granted; lat stays the empty string until a location reaches the
        // screen, so the wait below holds until the fix arrives, and is skipped when [fixed] is
        // false.
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        if (fixed) fixAtTheStore()
        val checkin = planScreen(R.id.workingplan_checkin) as CheckinBackupActivity
        waitFor { !fixed || checkin.lat != "" }
        return checkin
    }

    @Test
    fun checkInAtTheStoreWithThePosition() {
        val checkin = checkInScreen()
        // Shown as latitude, a dash, then longitude, from the position set by fixAtTheStore.
        assertEquals("10.7769 - 106.7009", checkin.text(R.id.fragment_checkin_latlng))
        var map: GoogleMap? = null
        checkin.findViewById<MapView>(R.id.mapView).getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(googleMap: GoogleMap) { map = googleMap }
        })
        waitFor { map != null }
        // The map's camera is centred on the same fix.
        assertEquals(LatLng(10.7769, 106.7009), map!!.cameraTarget)

        checkin.findViewById<View>(R.id.fragment_checkin_checkinbtn).performClick()
        // The check-in is done once the saved plan's ischeckin is set; the server row then holds
        // plan, store code, user id and the fix.
        waitFor { savedPlan().ischeckin }
        val stored = Backend.table("support_checkins")[0].asJsonObject
        assertEquals(listOf("1101", "NW-0101", "17", "10.7769", "106.7009"),
                listOf("plan_id", "store_code", "user_id", "latitude", "longitude").map { stored[it].asString })
        // After check-in the saved plan's status is 2.
        assertEquals("2", savedPlan().plan_status)
        // Lets two seconds of delayed work run so that the confirm dialog is the latest one.
        idle(2000)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        // Confirming finishes the check-in screen.
        assertTrue(checkin.isFinishing)
    }

    @Test
    fun checkInTheServerFailsClosesTheDialogWithAMessage() {
        val checkin = checkInScreen()
        idle(1000)
        // The route is replaced only after the screen is up, so only the check-in request throws.
        Backend.route("check_in", keyed = false) { throw IllegalStateException("down") }
        checkin.findViewById<View>(R.id.fragment_checkin_checkinbtn).performClick()
        // The progress dialog must close on failure as well, before the error toast is read.
        waitFor { !checkin.progress.isShowing }
        assertEquals("Lỗi kết nối! Vui lòng thử lại sau.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leavingCheckInBeforeAFixStopsFollowingTheGps() {
        val checkin = checkInScreen(fixed = false)
        waitFor { true }
        // Runs onDestroy directly while no fix has arrived yet.
        Instrumentation().callActivityOnDestroy(checkin)
        fixAtTheStore()
        idle(100)
        // A fix simulated after destroy leaves lat empty, so the destroyed screen gets no more
        // location updates.
        assertEquals("", checkin.lat)
    }

    @Test
    fun checkInWithoutAPositionAsksForGps() {
        // No location permission is granted and no fix is simulated, so the screen has no position
        // when the button is tapped.
        val checkin = planScreen(R.id.workingplan_checkin)
        waitFor { true }
        checkin.findViewById<View>(R.id.fragment_checkin_checkinbtn).performClick()
        assertEquals("Không tìm thấy vị trí. Vui lòng kiểm tra lại cài đặt GPS.", ShadowToast.getTextOfLatestToast())
        // Without a position nothing reaches the server's check-in table.
        assertEquals(0, Backend.table("support_checkins").size())
    }

    @Test
    fun photosOfThePlanAreTakenStampedAndKept() {
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val types = planScreen(R.id.workingplan_capture)
        val list = types.list(R.id.capture_recyclerview)
        assertEquals(listOf("Mặt tiền cửa hàng", "Quầy kệ trưng bày"), list.texts(R.id.capture_child_title))
        list.getChildAt(0).performClick()
        val detail = next()
        idle(500)
        detail.findViewById<View>(R.id.capture_detail_add).performClick()
        // The camera screen is started for a result but not run here, so the test launches it with
        // the same intent and later hands its result back with receiveResult.
        val request = shadowOf(detail).nextStartedActivityForResult
        assertEquals(CaptureScreenActivity::class.java.name, request.intent.component!!.className)
        val camera = launch(CaptureScreenActivity::class.java, request.intent)
        // Count shows photos taken over the limit, which is 1 for this image type.
        assertEquals("0/1", camera.text(R.id.capture_screen_count))
        camera.findViewById<View>(R.id.capture_screen_capture).performClick()
        assertEquals("1/1", camera.text(R.id.capture_screen_count))
        camera.findViewById<View>(R.id.capture_screen_capture).performClick()
        // A second capture past the limit is refused with a toast.
        assertEquals("Đủ hình rồi, chụp ít thôi pa.", ShadowToast.getTextOfLatestToast())
        camera.findViewById<View>(R.id.capture_screen_done).performClick()
        shadowOf(detail).receiveResult(request.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        idle(1000)
        val grid = detail.findViewById<GridView>(R.id.capture_detail_gridview)
        // The one photo from the camera is now in the grid's adapter.
        assertEquals(1, grid.adapter.count)
        waitFor { grid.childCount == 1 }
        grid.getChildAt(0).findViewById<View>(R.id.img_item).performClick()
        waitForPicture(next().findViewById(R.id.imgView))
        val type = savedPlan().image_type_arr!![0]
        // After the photo the type's status is 0, the plan's is 2, and data_upload holds that one
        // photo.
        assertEquals(listOf("0", "2"), listOf(type.status, savedPlan().plan_status))
        assertEquals(1, type.data_upload!!.size)
        // The photo is also written to a folder under Pictures named after the project and store.
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/Northwind/Vòng 3-2019/Tạp hóa Minh Anh")
        waitFor { folder.list()?.size == 1 }

        val marked = launch(CaptureBackupActivity::class.java).list(R.id.capture_recyclerview)
        waitFor { true }
        // Reopening the image type list marks the type that has photos with the red check icon.
        assertEquals(R.drawable.iconcheckred, shadowOf(marked.getChildAt(0).findViewById<ImageView>(R.id.capture_child_check).drawable).createdFromResId)
    }
}
