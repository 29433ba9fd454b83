/*
 * Tests the profile page inside MainActivity, the identity-card picture uploads and
 * ChangePassActivity against the test backend. openProfile signs in, takes the ProfileFragment's
 * view and waits until the nation field shows a name, and the tests read the fields only after
 * that. picker and pick read and tap rows in the open selection dialog, and find searches a view
 * tree for a text. Province, district and ward choices depend on one another, so they are picked
 * in that order. Failures come from rerouting backend routes or from offline(), which turns off
 * both networks.
 */
package com.example.duynguyen.mycpm

import android.app.Activity
import android.app.Application
import android.app.ProgressDialog
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.support.design.widget.TextInputLayout
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import backend.Backend
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.ChangePassActivity
import com.example.duynguyen.mycpm.ui.activities.LoginActivity
import com.example.duynguyen.mycpm.ui.activities.MainActivity
import com.example.duynguyen.mycpm.ui.fragments.ProfileFragment
import com.example.duynguyen.mycpm.ui.utils.MyPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

class ProfileTest : AppTest() {
    private val an = "an.nguyen@mycpm.example"

    /** MainActivity as An, with the profile page filled from the user and the option lists. */
    private fun openProfile(): Pair<MainActivity, View> {
        signIn(an)
        val main = launch(MainActivity::class.java)
        // view!! assumes the fragment's view has already been created.
        val view = main.supportFragmentManager.fragments.first { it is ProfileFragment }.view!!
        // Waiting for the nation name makes sure the fields are filled before any test reads them.
        waitFor { view.findViewById<TextView>(R.id.p_nation).text == "Kinh" }
        return main to view
    }

    /** The views of [root] that show [text]. */
    private fun find(root: View, text: String): List<View> = when (root) {
        is TextView -> if (root.text.toString() == text) listOf(root) else emptyList()
        is ViewGroup -> (0 until root.childCount).flatMap { find(root.getChildAt(it), text) }
        else -> emptyList()
    }

    /** The row names the open picker lists. */
    private fun picker(): List<String> {
        waitFor { true }
        val list = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.recyclerView)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() }
    }

    /** Taps the row of the open picker that shows [name]. */
    private fun pick(name: String) {
        waitFor { true }
        // single() fails if the name shows anywhere other than in one row.
        var row = find(ShadowDialog.getLatestDialog().window!!.decorView, name).single()
        // The match is a label inside a row. Climbing up the parents until one has a click
        // listener reaches the view that handles the tap.
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        waitFor { true }
    }

    @Test
    fun updatesProfileWithPickedOptionsAndAddress() {
        val (main, view) = openProfile()
        assertEquals("Nguyễn Văn An", view.findViewById<EditText>(R.id.fullname).text.toString())
        view.findViewById<EditText>(R.id.fullname).setText("Nguyễn Văn An Bình")
        view.findViewById<View>(R.id.p_nation).performClick()
        // The nation picker lists exactly these two names.
        assertEquals(listOf("Kinh", "Tày"), picker())
        pick("Tày")
        view.findViewById<View>(R.id.p_re_province).performClick()
        pick("Thành phố Đà Nẵng")
        view.findViewById<View>(R.id.p_re_district).performClick()
        // The district list follows the province just picked, and below, the ward list follows the
        // district.
        assertEquals(listOf("Quận Hải Châu", "Quận Sơn Trà"), picker())
        pick("Quận Sơn Trà")
        view.findViewById<View>(R.id.p_re_ward).performClick()
        assertEquals(listOf("Phường Thọ Quang", "Phường Nại Hiên Đông", "Phường Mân Thái"), picker())
        pick("Phường Mân Thái")
        view.findViewById<View>(R.id.p_identity_issue_place).performClick()
        pick("Thành phố Đà Nẵng")

        view.findViewById<View>(R.id.menu_rightBtn_profile).performClick()
        val stored = Backend.user("email", an)!!
        waitFor { stored["fullname"].asString == "Nguyễn Văn An Bình" }
        // Saving stores option ids, not names. The issue place gets the same id as the province
        // because both picks are the same city.
        assertEquals(listOf("2", "48", "493", "20269", "48"), listOf("p_nation", "p_re_province_id", "p_re_district_id",
                "p_re_ward_id", "p_identity_issue_place").map { stored[it].asString })
        // The activity's current user and userJson.txt both receive the new values.
        waitFor { main.getCurrentUser()?.fullname == "Nguyễn Văn An Bình" }
        assertTrue(File(app.filesDir, "userJson.txt").readText().contains("\"p_re_ward_id\":\"20269\""))

        val places = listOf(R.id.p_re_province, R.id.p_re_district, R.id.p_re_ward, R.id.p_identity_issue_place)
        val reopened = launch(MainActivity::class.java).supportFragmentManager.fragments.first { it is ProfileFragment }.view!!
        // A new MainActivity turns the stored ids back into the picked names.
        waitFor { reopened.findViewById<TextView>(R.id.p_nation).text == "Tày" }
        assertEquals(listOf("Thành phố Đà Nẵng", "Quận Sơn Trà", "Phường Mân Thái", "Thành phố Đà Nẵng"),
                places.map { reopened.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun wardBeforeDistrictIsRefused() {
        val (_, view) = openProfile()
        view.findViewById<View>(R.id.p_re_ward).performClick()
        waitFor { true }
        // Tapping ward with no district chosen opens a dialog with the selectProvince message
        // instead of a list.
        assertTrue(find(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(R.string.selectProvince)).isNotEmpty())
    }

    @Test
    fun uploadsIdentityCardFront() {
        val (main, view) = openProfile()
        val picked = Uri.parse("content://media/external/images/media/7")
        // A 40×30 PNG is registered behind a content URI, so the gallery pick reads real image
        // bytes.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(png.toByteArray()))
        pickFromGallery(main, view.findViewById(R.id.cmnd_front), picked)
        val stored = Backend.user("email", an)!!
        // The upload stores a file name on the user, and the URL saved in MyPreference ends with
        // user id 17 and that name.
        waitFor { stored["front_identity_card"].asString.isNotEmpty() }
        waitForPicture(view.findViewById(R.id.cmnd_front))
        assertTrue(MyPreference(app).getURLFront().endsWith("/17/" + stored["front_identity_card"].asString))
        val (kept, address) = stored["signature"].asString to MyPreference(app).getURLSignature()
        // A pick with no URI changes neither the stored signature nor its saved URL.
        pickFromGallery(main, view.findViewById(R.id.cmnd_signature), null)
        assertEquals(kept, stored["signature"].asString)
        assertEquals(address, MyPreference(app).getURLSignature())
        // A fresh MainActivity also shows the uploaded front picture.
        waitForPicture(launch(MainActivity::class.java).supportFragmentManager.fragments.first { it is ProfileFragment }.view!!.findViewById(R.id.cmnd_front))
    }

    private fun profileOf(main: MainActivity) = main.supportFragmentManager.fragments.first { it is ProfileFragment }.view!!

    private fun offline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).run {
        setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null)
        setNetworkInfo(ConnectivityManager.TYPE_WIFI, null)
    }

    @Test
    fun offlineWithoutSavedOptionListsShowsTheProfile() {
        signIn(an)
        offline()
        // Right after sign-in and offline, with no option lists fetched, the profile still shows
        // the name.
        assertEquals("Nguyễn Văn An", profileOf(launch(MainActivity::class.java)).findViewById<EditText>(R.id.fullname).text.toString())
    }

    @Test
    fun failedOptionListsShowTheProfileAndKeepTheSavedLists() {
        // openProfile loads the option lists once while the network is up.
        openProfile()
        Backend.route("getSelectUser", keyed = false) { throw IllegalStateException("down") }
        val view = profileOf(launch(MainActivity::class.java))
        waitFor { view.findViewById<EditText>(R.id.fullname).text.toString() == "Nguyễn Văn An" }
        offline()
        // With the list route failing and the network then off, the nation still shows as a name,
        // taken from the lists saved in the first load.
        assertEquals("Kinh", profileOf(launch(MainActivity::class.java)).findViewById<TextView>(R.id.p_nation).text.toString())
    }

    @Test
    fun failedUpdateSaysSo() {
        val (_, view) = openProfile()
        Backend.route("userupdateprofile") { throw IllegalStateException("down") }
        view.findViewById<View>(R.id.menu_rightBtn_profile).performClick()
        // Waits until no progress dialog is showing, then expects refreshfailed in the latest
        // dialog.
        waitFor { ShadowDialog.getShownDialogs().none { it is ProgressDialog && it.isShowing } }
        assertTrue(find(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(R.string.refreshfailed)).isNotEmpty())
    }

    @Test
    fun aPickThatCannotBeOpenedUploadsNothing() {
        val (main, view) = openProfile()
        // A file URI that doesn't exist can't be opened, so the result is a toast and no stored
        // picture.
        pickFromGallery(main, view.findViewById(R.id.cmnd_front), Uri.fromFile(File(app.cacheDir, "gone.png")))
        assertEquals(app.getString(R.string.refreshfailed), ShadowToast.getTextOfLatestToast())
        assertEquals("", Backend.user("email", an)!!["front_identity_card"].asString)
    }

    private fun changePassword(screen: Activity, old: String, new: String) {
        screen.findViewById<EditText>(R.id.oldPassInput).setText(old)
        screen.findViewById<EditText>(R.id.newPassInput).setText(new)
        screen.findViewById<Button>(R.id.changePassBtn).performClick()
    }

    @Test
    fun changePasswordNeedsBothFieldsAndTheRightOldOne() {
        signIn(an)
        val screen = launch(ChangePassActivity::class.java)
        changePassword(screen, "", "")
        // With both fields empty, the old password's layout gets the required error.
        assertEquals(app.getString(R.string.login_password_require), screen.findViewById<TextInputLayout>(R.id.oldPassTv).error)
        changePassword(screen, "employee123", " ")
        assertEquals(null, screen.findViewById<TextInputLayout>(R.id.oldPassTv).error)
        // With a correct old password, that error clears, and a new password of only a space is
        // still refused.
        assertEquals(app.getString(R.string.login_password_require), screen.findViewById<TextInputLayout>(R.id.newPassTv).error)

        changePassword(screen, "wrong", "moi12345")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // A wrong old password shows the server's message and leaves the stored password
        // unchanged.
        assertEquals("Mật khẩu cũ không đúng", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        assertEquals("employee123", Backend.user("email", an)!!["password"].asString)
    }

    @Test
    fun signInTakesTheNewPasswordAfterAChange() {
        signIn(an)
        val screen = launch(ChangePassActivity::class.java)
        changePassword(screen, "employee123", "moi12345")
        waitFor { screen.isFinishing }
        // After a successful change the saved user file is deleted and LoginActivity opens.
        // Signing in with the new password then reaches MainActivity.
        assertFalse(File(app.filesDir, "userJson.txt").exists())
        val login = next() as LoginActivity
        login.findViewById<EditText>(R.id.inputName).setText(an)
        login.findViewById<EditText>(R.id.inputPassword).setText("moi12345")
        login.findViewById<Button>(R.id.loginBtn).performClick()
        waitFor { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(app as Application).nextStartedActivity.component!!.className)
    }
}
