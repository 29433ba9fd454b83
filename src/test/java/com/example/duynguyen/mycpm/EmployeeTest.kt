/*
 * Tests the employee screens: the list with its cache, search and record view, and the
 * registration form with its photo, field checks and server errors. Users are signed in by writing
 * the saved user. Screens are opened through the main drawer or launched, and server work is
 * awaited by polling until no ProgressDialog is the latest dialog. FdImageDecoder is installed for
 * one test, so that the form's preview can decode a picked file.
 */
package com.example.duynguyen.mycpm

import android.app.ProgressDialog
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.Backend
import backend.ok
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.ManagerEmployeeActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.RegisterActivity
import com.example.duynguyen.mycpm.ui.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageDecoder
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.InputStream

/**
 * Robolectric's ImageDecoder lacks SDK 35's file-descriptor source, which ImageView.setImageURI takes for a content
 * address (the form's photo preview); this one reads the descriptor through the stream source it has.
 */
@Implements(ImageDecoder::class)
class FdImageDecoder : ShadowImageDecoder() {
    /**
     * Forwards to the stream-based native create, wrapping the descriptor in a FileInputStream and
     * passing an 8192-byte scratch buffer.
     */
    companion object {
        @JvmStatic
        @Implementation
        fun nCreate(fd: FileDescriptor, length: Long, preferAnimation: Boolean, source: ImageDecoder.Source): ImageDecoder =
                ReflectionHelpers.callStaticMethod(ImageDecoder::class.java, "nCreate",
                        ClassParameter.from(InputStream::class.java, FileInputStream(fd)), ClassParameter.from(ByteArray::class.java, ByteArray(8192)),
                        ClassParameter.from(Boolean::class.javaPrimitiveType, preferAnimation), ClassParameter.from(ImageDecoder.Source::class.java, source))
    }
}

class EmployeeTest : AppTest() {
    private fun openEmployees(): ManagerEmployeeActivity {
        signIn("lan.tran@mycpm.example")
        // The drawer item starts ManagerEmployeeActivity, which next then creates and shows.
        launch(MainActivity::class.java).findViewById<View>(R.id.drawer_nav_employee).performClick()
        return next() as ManagerEmployeeActivity
    }

    private fun refresh(list: ManagerEmployeeActivity): List<String> {
        list.onRefresh()
        // onRefresh shows a ProgressDialog while it loads; polling until that is no longer the
        // latest dialog waits for the answer.
        waitFor { ShadowDialog.getLatestDialog() !is ProgressDialog }
        return rows(list)
    }

    /**
     * Reads only the rows the RecyclerView has laid out as children, each as name and code joined
     * by " - ".
     */
    private fun rows(list: ManagerEmployeeActivity) = list.findViewById<RecyclerView>(R.id.recyclerListUserManager)
            .let { v -> (0 until v.childCount).map { v.getChildAt(it).findViewById<TextView>(R.id.tvName).text.toString() } }

    /** Fills the form and sends it, then waits for the server's answer when one is asked for. */
    private fun register(form: RegisterActivity, fullname: String, email: String, phone: String, usercode: String) {
        listOf(R.id.register_fullname to fullname, R.id.register_email to email, R.id.register_phone to phone,
                R.id.register_usercode to usercode).forEach { (id, text) -> form.findViewById<EditText>(id).setText(text) }
        form.findViewById<View>(R.id.register_button).performClick()
        // If no ProgressDialog was shown, the wait returns at once.
        waitFor { ShadowDialog.getLatestDialog() !is ProgressDialog }
    }

    /**
     * Throws when no dialog has been shown, unlike the null-giving version in BookingTest.
     */
    private fun dialogText() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.content).text.toString()

    @Test
    fun browseFromCacheSearchAndOpenARecord() {
        signIn("an.nguyen@mycpm.example")
        val picture = File(app.cacheDir, "an.png")
        // A 40 by 30 PNG written to the cache dir serves as the avatar to upload.
        picture.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val home = launch(MainActivity::class.java)
        pickFromGallery(home, home.findViewById(R.id.home_avatar), Uri.fromFile(picture))
        // The upload is done once the server stores, for user 17, an image name starting with
        // avatar_.
        waitFor { Backend.user("user_id", "17")!!["image"].asString.startsWith("avatar_") }
        // Opening the list signs in the other user; the avatar already reached the server.
        val list = openEmployees()
        assertEquals(listOf("Trần Thị Lan - CPM012", "Nguyễn Văn An - CPM017", "Lê Minh Châu - CPM023"), refresh(list))
        assertEquals(app.getString(R.string.success), dialogText())
        // A second list screen shows the three rows without a refresh, from what the first one
        // cached.
        val cached = launch(ManagerEmployeeActivity::class.java)
        waitFor { rows(cached).size == 3 }
        // Search matches the phone number, leaving one row.
        list.findViewById<EditText>(R.id.edtSearch).setText("0901000017")
        waitFor { rows(list).size == 1 }
        assertEquals(listOf("Nguyễn Văn An - CPM017"), rows(list))
        list.findViewById<RecyclerView>(R.id.recyclerListUserManager).getChildAt(0).performClick()
        val record = next()
        assertEquals("Nguyễn Văn An", record.findViewById<TextView>(R.id.user_detail_fullname).text.toString())
        assertEquals("CPM017", record.findViewById<TextView>(R.id.usercode).text.toString())
        assertEquals("0901000017", record.findViewById<TextView>(R.id.telephone).text.toString())
        // The record shows a decoded picture, not a placeholder, after the upload above.
        waitForPicture(record.findViewById(R.id.user_detail_avatar))

        // An ok answer that is not a user list makes the refresh leave the cached screen empty.
        Backend.route("getlistuser") { ok("down") }
        assertEquals(emptyList<String>(), refresh(cached))
    }

    @Test
    @Config(shadows = [FdImageDecoder::class])
    fun registerANewAccountThatThenIsListed() {
        val list = openEmployees()
        // The button with this id opens the registration form.
        list.findViewById<View>(R.id.manager_user_refresh).performClick()
        val form = next() as RegisterActivity
        val photo = File(app.cacheDir, "ha.png")
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        pickFromGallery(form, form.findViewById(R.id.register_avatar), Uri.fromFile(photo))
        register(form, "Phạm Thu Hà", "ha.pham@mycpm.example", "0901000031", "CPM031")
        assertEquals("Đăng ký tài khoản thành công. Mật khẩu đã được gửi tới ha.pham@mycpm.example", dialogText())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        // A successful registration clears the form once its dialog is confirmed.
        assertEquals("", form.findViewById<EditText>(R.id.register_email).text.toString())
        assertEquals("Phạm Thu Hà - CPM031", refresh(list).last())
        list.findViewById<RecyclerView>(R.id.recyclerListUserManager).run { getChildAt(childCount - 1) }.performClick()
        waitForPicture(next().findViewById(R.id.user_detail_avatar))
        // The new user's own home screen also shows the uploaded photo.
        signIn("ha.pham@mycpm.example")
        waitForPicture(launch(MainActivity::class.java).findViewById(R.id.home_avatar))
        // A second registration on the same form sends no photo, so the first one's picture is not
        // reused.
        register(form, "Võ Minh Khoa", "khoa.vo@mycpm.example", "0901000032", "CPM032")
        assertEquals("", Backend.user("email", "khoa.vo@mycpm.example")!!["image"].asString)
    }

    @Test
    fun aPhotoThatCannotBeOpenedIsNotSent() {
        signIn("lan.tran@mycpm.example")
        val form = launch(RegisterActivity::class.java)
        // The file is never written, so the picked address cannot be opened.
        pickFromGallery(form, form.findViewById(R.id.register_avatar), Uri.fromFile(File(app.cacheDir, "gone.png")))
        register(form, "Phạm Thu Hà", "ha.pham@mycpm.example", "0901000031", "CPM031")
        // The account is still created, with an empty image.
        assertEquals("", Backend.user("email", "ha.pham@mycpm.example")!!["image"].asString)
    }

    @Test
    fun registerRefusesMissingFieldsMalformedEmailAndTakenAccounts() {
        signIn("lan.tran@mycpm.example")
        val form = launch(RegisterActivity::class.java)
        // An empty code shows the required-field dialog, while a malformed email gives only a
        // toast.
        register(form, "Phạm Thu Hà", "ha.pham@mycpm.example", "0901000031", "")
        assertEquals(app.getString(R.string.textrequired), dialogText())
        register(form, "Phạm Thu Hà", "ha.pham", "0901000031", "CPM031")
        assertEquals(app.getString(R.string.login_email_validator), ShadowToast.getTextOfLatestToast())
        // Taken values are refused one at a time, the email first and then the user code, each in
        // a dialog naming the value.
        register(form, "Phạm Thu Hà", "an.nguyen@mycpm.example", "0901000031", "CPM031")
        assertEquals("Email an.nguyen@mycpm.example đã được sử dụng", dialogText())
        register(form, "Phạm Thu Hà", "ha.pham@mycpm.example", "0901000031", "CPM017")
        assertEquals("Mã nhân viên CPM017 đã được sử dụng", dialogText())

        // A route that throws makes the request fail. The form resends its last input, a toast
        // reports the failure, and no dialog is left showing.
        Backend.route("userregister") { throw IllegalStateException("down") }
        form.findViewById<View>(R.id.register_button).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.refreshfailed) }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
