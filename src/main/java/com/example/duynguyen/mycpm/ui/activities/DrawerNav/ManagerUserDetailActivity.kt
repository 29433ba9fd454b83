/*
 * Shows one user's profile, passed in through the launching intent, as labelled text fields and an
 * avatar fetched over the network. onCreate first wires the collapse toggles, then reads the User
 * into userDetail and fills the text views. Only after that does it load the avatar, because
 * loadImgOnl builds its URL from the same userDetail. Boolean fields record whether each
 * collapsible section is shown, and click listeners on the section header images flip them.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.retrofit.models.User
import com.example.duynguyen.mycpm.ui.utils.PicassoTrustAll

import de.hdodenhof.circleimageview.CircleImageView

import org.jetbrains.anko.toast

class ManagerUserDetailActivity : BaseActivity() {

    /**
     * Set once in onCreate from the intent bundle. It stays null when no bundle was passed, and
     * every read below uses safe calls.
     */
    var userDetail : User? = null
    /**
     * Each flag starts true, meaning its section is shown, so the first tap on the header hides
     * it. The flag only matches the real visibility if the layout starts the section visible.
     */
    private var ttcnView : Boolean  = true
    private var cmndView : Boolean = true
    private var nohtView : Boolean = true
    private var tknhView : Boolean = true
    private var ttksView : Boolean = true
    private var haView : Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manager_user_detail)
        // Listeners are attached before any data is loaded, so the sections can be toggled
        // whatever the bundle holds.
        changeContentView()

        findViewById<ImageView>(R.id.user_detail_back).setOnClickListener {
            onBackPressed()
        }

        findViewById<CircleImageView>(R.id.user_detail_avatar).setOnClickListener {
            toast("change avatar")
        }

        // The user arrives serialized under the key "user_detail" inside a bundle stored as the
        // extra "bd". Without that extra, the text views keep whatever the layout declares.
        val bd = intent.getBundleExtra("bd")

        if (bd != null) {
            // The non-null cast throws if the bundle lacks a User under that key, so callers must
            // always put one there.
            userDetail = bd.getSerializable("user_detail") as User
            fetchUserInformation()
        }

        // With no connection, the avatar keeps the layout's image and a toast tells the user; the
        // image is not retried later from this screen.
        if (!isConnected(this)) {
            toast("Không tìm thấy kết nối. Hình ảnh sẽ được tải khi bạn kết nối mạng...")
        } else {
            loadImgOnl()
        }
    }

    /**
     * Builds the avatar path as base URL + "media/files/users/<usercode>/<image>". The base comes
     * from the system property mycpm.portalUrl, with a fixed default. For example, usercode "U01"
     * and image "a.png" give <base>media/files/users/U01/a.png.
     */
    private fun loadImgOnl() {
        val currentimg = System.getProperty("mycpm.portalUrl", "https://portal.example/") + "media/files/users/${userDetail?.usercode}/${userDetail?.image}"
        Log.e("curreimg",currentimg)
        if(currentimg.isNotEmpty())
        {
            // The same drawable serves as both placeholder and error image, so a failed download
            // looks identical to one still loading.
            PicassoTrustAll.getInstance(this@ManagerUserDetailActivity).load("$currentimg")
                    .placeholder(R.drawable.avaholder)
                    .error(R.drawable.avaholder)
                    .into(findViewById<CircleImageView>(R.id.user_detail_avatar))
        }

    }

    /**
     * Copies each User field into the TextView with the matching id; a null field clears that
     * view's text. The full name is written twice, to the header and to the personal-info section.
     */
    private fun fetchUserInformation() {

        findViewById<TextView>(R.id.user_detail_fullname).text = userDetail?.fullname
        findViewById<TextView>(R.id.usercode).text = userDetail?.usercode
        findViewById<TextView>(R.id.email).text = userDetail?.email
        findViewById<TextView>(R.id.workplace).text = userDetail?.workplace

        findViewById<TextView>(R.id.fullname).text = userDetail?.fullname
        findViewById<TextView>(R.id.telephone).text = userDetail?.telephone
        findViewById<TextView>(R.id.p_birthday).text = userDetail?.p_birthday
        findViewById<TextView>(R.id.p_place_of_birth).text = userDetail?.p_place_of_birth
        var gender = ""
        // The gender code is a string: "1" shows "Male", "2" shows "Female", and any other value
        // or null leaves the view empty.
        when (userDetail?.gender)
        {
            "1" -> gender = "Male"
            "2" -> gender = "Female"
        }
        findViewById<TextView>(R.id.gender).text = gender
        findViewById<TextView>(R.id.p_nationality).text = userDetail?.p_nationality
        findViewById<TextView>(R.id.p_nation).text = userDetail?.p_nation

        findViewById<TextView>(R.id.p_identity_number).text = userDetail?.p_identity_number
        findViewById<TextView>(R.id.p_identity_issue_date).text = userDetail?.p_identity_issue_date
        findViewById<TextView>(R.id.p_identity_issue_place).text = userDetail?.p_identity_issue_place

        // The p_re_* and p_so_* groups are two separate address blocks, each with address,
        // province, district and ward.
        findViewById<TextView>(R.id.p_re_address).text = userDetail?.p_re_address
        findViewById<TextView>(R.id.p_re_province).text = userDetail?.p_re_province
        findViewById<TextView>(R.id.p_re_district).text = userDetail?.p_re_district
        findViewById<TextView>(R.id.p_re_ward).text = userDetail?.p_re_ward

        findViewById<TextView>(R.id.p_so_address).text = userDetail?.p_so_address
        findViewById<TextView>(R.id.p_so_province).text = userDetail?.p_so_province
        findViewById<TextView>(R.id.p_so_district).text = userDetail?.p_so_district
        findViewById<TextView>(R.id.p_so_ward).text = userDetail?.p_so_ward

        findViewById<TextView>(R.id.p_bank_holder).text = userDetail?.p_bank_holder
        findViewById<TextView>(R.id.p_bank_number).text = userDetail?.p_bank_number
        findViewById<TextView>(R.id.p_bank_name).text = userDetail?.p_bank_name

        findViewById<TextView>(R.id.p_bi_province).text = userDetail?.p_bi_province
        findViewById<TextView>(R.id.p_bi_district).text = userDetail?.p_bi_district
        findViewById<TextView>(R.id.p_bi_ward).text = userDetail?.p_bi_ward

        findViewById<TextView>(R.id.p_protector).text = userDetail?.p_protector
    }

    /**
     * Every toggle follows the same pattern: the header image's listener checks the flag, then
     * switches its LinearLayout between GONE and VISIBLE and inverts the flag. GONE also removes
     * the section's space from the layout, so the views below move up.
     */
    private fun changeContentView (){
        /*ttcn*/
        findViewById<ImageView>(R.id.ttcnImg).setOnClickListener {
            if(ttcnView)
            {
                findViewById<LinearLayout>(R.id.ttcnContentView).visibility = View.GONE
                ttcnView = false
            }
            else
            {
                findViewById<LinearLayout>(R.id.ttcnContentView).visibility = View.VISIBLE
                ttcnView = true
            }
        }
        /*cmnd*/
        findViewById<ImageView>(R.id.cmndImg).setOnClickListener { 
            if(cmndView)
            {
                findViewById<LinearLayout>(R.id.cmndContentView).visibility = View.GONE
                cmndView = false
            }
            else
            {
                findViewById<LinearLayout>(R.id.cmndContentView).visibility = View.VISIBLE
                cmndView = true
            }
        }
        /*noht*/
        findViewById<ImageView>(R.id.nohtImg).setOnClickListener { 
            if(nohtView)
            {
                findViewById<LinearLayout>(R.id.nohtContentView).visibility = View.GONE
                nohtView = false
            }
            else
            {
                findViewById<LinearLayout>(R.id.nohtContentView).visibility = View.VISIBLE
                nohtView = true
            }
        }
        /*tknh*/
        findViewById<ImageView>(R.id.tknhImg).setOnClickListener { 
            if(tknhView)
            {
                findViewById<LinearLayout>(R.id.tknhContentView).visibility = View.GONE
                tknhView = false
            }
            else
            {
                findViewById<LinearLayout>(R.id.tknhContentView).visibility = View.VISIBLE
                tknhView = true
            }
        }
        /*ttks*/
        findViewById<ImageView>(R.id.ttksImg).setOnClickListener { 
            if(ttksView)
            {
                findViewById<LinearLayout>(R.id.ttksContentView).visibility = View.GONE
                ttksView = false
            }
            else
            {
                findViewById<LinearLayout>(R.id.ttksContentView).visibility = View.VISIBLE
                ttksView = true
            }
        }
        findViewById<ImageView>(R.id.haImg).setOnClickListener {  }
    }
}
