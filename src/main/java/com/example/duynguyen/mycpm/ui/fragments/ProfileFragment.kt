/*
 * Shows and edits the signed-in user's profile as one long form, then posts the whole form to the
 * server and uploads identity and portrait photos. The user comes from MainActivity. The option
 * lists for dropdown fields come from the getSelectUser call or, when offline, from JSON cached in
 * MyPreference, and fetchUserInformation then fills the views and the private ID fields. Every
 * picker field opens one shared Dialog bound to one of four adapters; the adapters call back into
 * the onSelected methods, which use the choose* string set just before the dialog opened to pick
 * the ID and TextView to update. Saving reads the ID fields for option and location choices and
 * the view text for typed and date fields. A photo upload goes from tap, to source chooser, to
 * activity result, to rescale and re-save in MediaStore, to multipart upload, with image_type
 * carrying the choice across those steps.
 */
package com.example.duynguyen.mycpm.ui.fragments

import android.Manifest
import android.app.Activity
import android.app.ActivityOptions
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.ChangePassActivity
import com.example.duynguyen.mycpm.ui.activities.MainActivity
import com.example.duynguyen.mycpm.ui.adapters.ListDistrictAdapter
import com.example.duynguyen.mycpm.ui.adapters.ListProvinceAdapter
import com.example.duynguyen.mycpm.ui.adapters.ListSelectUserAdapter
import com.example.duynguyen.mycpm.ui.adapters.ListWardAdapter
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.DistrictList
import com.example.duynguyen.mycpm.ui.retrofit.models.ItemSelectUser
import com.example.duynguyen.mycpm.ui.retrofit.models.ProvinceList
import com.example.duynguyen.mycpm.ui.retrofit.models.SelectUser
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.retrofit.models.User
import com.example.duynguyen.mycpm.ui.retrofit.models.WardList
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.example.duynguyen.mycpm.ui.utils.FileUtils
import com.example.duynguyen.mycpm.ui.utils.ImageRotationDetectionHelper
import com.example.duynguyen.mycpm.ui.utils.MyPreference
import com.example.duynguyen.mycpm.ui.utils.PicassoTrustAll
import com.example.duynguyen.mycpm.ui.utils.Singleton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.ArrayList
import java.util.Calendar

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements the selection callbacks of all four list adapters, so one fragment instance receives
 * every pick made in the shared dialog and routes it by the matching choose* string.
 */
class ProfileFragment : Fragment(), ListProvinceAdapter.OnViewSelectedListener, ListDistrictAdapter.OnViewSelectedListener,
        ListWardAdapter.OnViewSelectedListener, ListSelectUserAdapter.OnViewSelectedListener {

    /**
     * Called by ListSelectUserAdapter when a row is tapped. chooseSelectUser was set by
     * ClickListener before the dialog opened, so it names the field being edited. The matching
     * branch stores the option id for the later save and shows the option name in the field. A key
     * that matches no branch changes nothing.
     */
    override fun onSelectedItemUser(itemSelected: ItemSelectUser, position: Int) {
        when (chooseSelectUser) {
            "department" -> {
                // The id, not the displayed name, is what updateUserInformation sends for this
                // field.
                deparmentID = itemSelected.id
                view?.findViewById<TextView>(R.id.departmentTV)?.text = itemSelected.name
            }
            "p_nationality" -> {
                p_nationalityID = itemSelected.id
                view?.findViewById<TextView>(R.id.p_nationality)?.text = itemSelected.name
            }
            "p_nation" -> {
                p_nationID = itemSelected.id
                view?.findViewById<TextView>(R.id.p_nation)?.text = itemSelected.name
            }
            "ton_giao" -> {
                ton_giaoID = itemSelected.id
                view?.findViewById<TextView>(R.id.ton_giao)?.text = itemSelected.name
            }
            "p_degree" -> {
                p_degreeID = itemSelected.id
                view?.findViewById<TextView>(R.id.p_degree)?.text = itemSelected.name
            }
            "specialized" -> {
                specializedID = itemSelected.id
                view?.findViewById<TextView>(R.id._profile_specialized)?.text = itemSelected.name
            }
            "foreign_language" -> {
                foreign_languageID = itemSelected.id
                view?.findViewById<TextView>(R.id._profile_foreign_language)?.text = itemSelected.name
            }
            "bang_cap" -> {
                bang_capID = itemSelected.id
                view?.findViewById<TextView>(R.id.bang_cap)?.text = itemSelected.name
            }
            "marital_status" -> {
                marital_statusID = itemSelected.id
                view?.findViewById<TextView>(R.id._profile_marital_status)?.text = itemSelected.name
            }
            "job_title" -> {
                job_titleID = itemSelected.id
                view?.findViewById<TextView>(R.id.job_title)?.text = itemSelected.name
            }
            "management_level" -> {
                management_levelID = itemSelected.id
                view?.findViewById<TextView>(R.id.management_level)?.text = itemSelected.name
            }
            "direct_manager" -> {
                direct_managerID = itemSelected.id
                view?.findViewById<TextView>(R.id.direct_manager)?.text = itemSelected.name
            }

        }
    }

    /**
     * Province pick for one of the address groups or the identity issue place. For "re", "so" and
     * "bi" the district and ward of that group are cleared in both text and id, because they
     * belong to the old province. The cleared text and id also make the district guard in
     * ClickListener pass, while the ward guard now refuses until a new district is picked.
     */
    override fun onSelectedTTPro(itemSelected: ProvinceList, position: Int) {
        when (chooseProvince) {
            "re" -> {
                view?.findViewById<TextView>(R.id.p_re_province)?.text = itemSelected.province_name
                p_re_province_id = itemSelected.province_id

                view?.findViewById<TextView>(R.id.p_re_district)?.text = ""
                p_re_district_id = ""

                view?.findViewById<TextView>(R.id.p_re_ward)?.text = ""
                p_re_ward_id = ""
            }
            "so" -> {
                view?.findViewById<TextView>(R.id.p_so_province)?.text = itemSelected.province_name
                p_so_province_id = itemSelected.province_id

                view?.findViewById<TextView>(R.id.p_so_district)?.text = ""
                p_so_district_id = ""

                view?.findViewById<TextView>(R.id.p_so_ward)?.text = ""
                p_so_ward_id = ""
            }
            "re2" -> {
                // The "re2" key has no district or ward below it, so only the identity issue place
                // id and name are set.
                view?.findViewById<TextView>(R.id.p_identity_issue_place)?.text = itemSelected.province_name
                p_identity_issue_placeID = itemSelected.province_id
            }
            "bi" -> {
                view?.findViewById<TextView>(R.id.p_bi_province)?.text = itemSelected.province_name
                p_bi_province_id = itemSelected.province_id

                view?.findViewById<TextView>(R.id.p_bi_district)?.text = ""
                p_bi_district_id = ""

                view?.findViewById<TextView>(R.id.p_bi_ward)?.text = ""
                p_bi_ward_id = ""
            }
        }
    }

    /**
     * District pick for the group named by chooseDistrict. The ward of that group is cleared,
     * since a ward only belongs to one district, which forces a new ward choice before the ward
     * picker will open again.
     */
    override fun onSelectedTTDis(itemSelected: DistrictList, position: Int) {
        when (chooseDistrict) {
            "re" -> {
                view?.findViewById<TextView>(R.id.p_re_district)?.text = itemSelected.district_name
                p_re_district_id = itemSelected.district_id

                view?.findViewById<TextView>(R.id.p_re_ward)?.text = ""
                p_re_ward_id = ""
            }
            "so" -> {
                view?.findViewById<TextView>(R.id.p_so_district)?.text = itemSelected.district_name
                p_so_district_id = itemSelected.district_id

                view?.findViewById<TextView>(R.id.p_so_ward)?.text = ""
                p_so_ward_id = ""
            }

            "bi" -> {
                view?.findViewById<TextView>(R.id.p_bi_district)?.text = itemSelected.district_name
                p_bi_district_id = itemSelected.district_id

                view?.findViewById<TextView>(R.id.p_bi_ward)?.text = ""
                p_bi_ward_id = ""
            }
        }
    }

    /**
     * Ward pick, the lowest level, so it only sets the ward text and id of the group named by
     * chooseWard and clears nothing.
     */
    override fun onSelectedTTWard(itemSelected: WardList, position: Int) {
        when (chooseWard) {
            "re" -> {
                view?.findViewById<TextView>(R.id.p_re_ward)?.text = itemSelected.ward_name
                p_re_ward_id = itemSelected.ward_id
            }
            "so" -> {
                view?.findViewById<TextView>(R.id.p_so_ward)?.text = itemSelected.ward_name
                p_so_ward_id = itemSelected.ward_id
            }
            "bi" -> {
                view?.findViewById<TextView>(R.id.p_bi_ward)?.text = itemSelected.ward_name
                p_bi_ward_id = itemSelected.ward_id
            }
        }
    }

    /**
     * Set from MainActivity.myData in fetchDatafromMain. It is the source for filling the form,
     * and its user_id is required by uploadImage and by updateUserInformation.
     */
    var currentUser: User ?= null
    /**
     * Option lists for the dropdown fields. They are set by apiGetSelect from the network or by
     * fetchSelect from the cached JSON, and stay null until one of them runs.
     */
    var selectUser:SelectUser ?= null
    /**
     * Starts as "" but fetchUserInformation overwrites it with the user's value, which may be
     * null.
     */
    private var p_identity_issue_placeID: String ?= ""
    /**
     * One listener instance serves every picker and date field registered in onCreateView and
     * tells them apart by view id.
     */
    private val clickListener = ClickListener(this)
    private lateinit var listProvinceAdapter: ListProvinceAdapter
    /**
     * Full province list taken from MainActivity. ClickListener passes the current value of this
     * field to filterList each time the province picker opens.
     */
    private var listProvinceArr:ArrayList<ProvinceList> = arrayListOf()
    /**
     * Replaced by filterDis with only the districts of the chosen province just before the
     * district picker opens.
     */
    var listDistrictArr:ArrayList<DistrictList> = arrayListOf()
    /**
     * The single dialog shared by all pickers. It is created in onViewCreated and handed to every
     * adapter, so the adapter given to filterList last decides what it shows.
     */
    var dialog:Dialog ?= null
    lateinit var listDistrictAdapter: ListDistrictAdapter
    lateinit var listWardAdapter: ListWardAdapter
    /**
     * Replaced by filterWard with only the wards of the chosen district just before the ward
     * picker opens.
     */
    var listWardArr:ArrayList<WardList> = arrayListOf()
    /**
     * Built in onViewCreated. It is shown while a profile update or an image upload is in flight.
     */
    lateinit var progress:ProgressDialog

    /**
     * Kept as one list object because ListSelectUserAdapter receives it at construction;
     * setupItemArr refills it in place for whichever option field is opened.
     */
    val listselectUserArr:ArrayList<ItemSelectUser> = arrayListOf()
    lateinit var listSelectUserAdapter: ListSelectUserAdapter
    /**
     * Serializes and parses the SelectUser option lists for the MyPreference cache.
     */
    val gson = Gson()
    //Select Type
    private var deparmentID:String ?= ""
    /**
     * Holds "1" or "2", from the gender picker's index plus one, or whatever gender value the
     * loaded user carried.
     */
    var genderID: String ?= ""
    private var p_nationalityID: String ?= ""
    private var p_nationID: String ?= ""
    private var ton_giaoID: String ?= ""
    private var p_degreeID: String ?= ""
    private var specializedID: String ?= ""
    private var foreign_languageID: String ?= ""
    private var bang_capID: String ?= ""
    private var marital_statusID: String ?= ""
    private var job_titleID: String ?= ""
    private var management_levelID: String ?= ""
    private var direct_managerID: String ?= ""
    /**
     * Location ids per address group. ClickListener treats the text "0" or an empty province or
     * district name as nothing chosen yet.
     */
    var p_re_province_id: String ?= ""
    var p_re_district_id: String ?= ""
    private var p_re_ward_id: String ?= ""
    var p_so_province_id: String ?= ""
    var p_so_district_id: String ?= ""
    private var p_so_ward_id: String ?= ""
    var p_bi_province_id: String ?= ""
    var p_bi_district_id: String ?= ""
    private var p_bi_ward_id: String ?= ""
    //Show/hide content view
    private var ttcnView = true
    /**
     * Each section starts expanded. changeContentView flips a flag each time its header icon is
     * tapped, and the flag decides whether the next tap hides or shows the section.
     */
    private var cmndView = true
    private var nohtView = true
    private var tknhView = true
    private var ttksView = true
    private var haView = true
    /**
     * Routing keys read by the onSelected callbacks. Each is written by ClickListener right before
     * the shared dialog is shown, so a pick always lands on the field that was tapped last.
     */
    var chooseProvince = ""
    var chooseDistrict = ""
    var chooseWard = ""
    var chooseSelectUser = ""
    //Image Upload

    private val SELECT_PHOTO = 10
    /**
     * Request codes shared by startActivityForResult and by the permission requests in
     * setupDialog; onActivityResult tells gallery and camera results apart by them.
     */
    private val OPEN_CAMERA = 11


    /**
     * Content Uri created by gotoCamera before the camera starts. The camera writes the photo into
     * it, so onActivityResult uses this value instead of the result Intent.
     */
    private var imageUri: Uri? = null
    /**
     * The picked or captured image for the result being handled; it is reset to null at the start
     * of each onActivityResult.
     */
    private var uriOrigin: Uri? = null

    private var imgRotate = 0
    /**
     * Set to a one-digit code by the image button taps, then replaced in onActivityResult by the
     * matching type name that is sent to the server.
     */
    private var image_type: String = "" //1: front_identity_card, 2: back_identity_card, 3: portrait, 4: signature
    /**
     * Order matters: the picker index plus one becomes genderID, and fetchUserInformation maps "1"
     * and "2" back to these two labels.
     */
    var NAMES = arrayOf("Male", "Female")
    /**
     * These labels are matched literally in setupDialog, so changing one here without changing its
     * branch there leaves that choice doing nothing.
     */
    private var NAMESPHOTO = arrayOf("Photo Library", "Camera")
    /**
     * Sent as the api_key form field with the image upload and as the first argument of the
     * profile update.
     */
    val apikey = "YOUR_API_KEY"
    /**
     * Handles clicks on every picker field. Option fields refill the shared option list, set
     * chooseSelectUser and show the dialog. Date fields open a date picker. Location fields set
     * their routing key and, for district and ward, first check that the level above is chosen.
     */
    private class ClickListener(private val fragment: ProfileFragment): View.OnClickListener{

        override fun onClick(view: View?) {
            // Each registered view is passed in by the click framework, so the id is read
            // directly.
            val idView = view!!.id
            when (idView){
                R.id.departmentTV -> {
                    // Order matters: the list is refilled, the routing key is set, then filterList
                    // binds the refreshed list to the dialog before it is shown. If the key were
                    // set after the pick, the selection would go to the previously opened field.
                    setupItemArr(fragment.selectUser?.department, fragment.listselectUserArr)
                    fragment.chooseSelectUser = "department"
                    fragment.dialog?.let { fragment.listSelectUserAdapter.filterList(it, fragment.listselectUserArr, fragment.requireContext()) }
                    fragment.dialog?.show()
                }
                R.id.p_birthday -> {
                    // Uses the TextView extension below, which writes the chosen date straight
                    // into the tapped field.
                    fragment.view?.findViewById<TextView>(R.id.p_birthday)?.pickDate()

                }
                R.id.gender -> {
                    // Gender uses a plain AlertDialog instead of the shared dialog, so it needs no
                    // routing key.
                    val builder = AlertDialog.Builder(fragment.requireContext())
                    builder.setItems(fragment.NAMES) { genderDialog, which ->
                        fragment.genderID = (which + 1).toString()
                        fragment.view?.findViewById<TextView>(R.id.gender)?.text = fragment.NAMES[which]
                        genderDialog.dismiss()
                    }
                    builder.show()
                }
                R.id.p_nationality -> {
                    setupItemArr(fragment.selectUser?.p_nationality, fragment.listselectUserArr)
                    fragment.chooseSelectUser = "p_nationality"

                    fragment.dialog?.let { fragment.listSelectUserAdapter.filterList(it, fragment.listselectUserArr, fragment.requireContext()) }
                    fragment.dialog?.show()
                }
                R.id.p_nation -> {
                    setupItemArr(fragment.selectUser?.p_nation, fragment.listselectUserArr)
                    fragment.chooseSelectUser = "p_nation"

                    fragment.dialog?.let { fragment.listSelectUserAdapter.filterList(it, fragment.listselectUserArr, fragment.requireContext()) }
                    fragment.dialog?.show()
                }
                R.id.ton_giao -> {
                    setupItemArr(fragment.selectUser?.ton_giao, fragment.listselectUserArr)
                    fragment.chooseSelectUser = "ton_giao"

                    fragment.dialog?.let { fragment.listSelectUserAdapter.filterList(it, fragment.listselectUserArr, fragment.requireContext()) }
                    fragment.dialog?.show()
                }
                R.id.p_degree -> {
                    setupItemArr(fragment.selectUser?.p_degree, fragment.listselectUserArr)
                    fragment.chooseSelectUser = "p_degree"

                    fragment.dialog?.let { fragment.listSelectUserAdapter.filterList(it, fragment.listselectUserArr, fragment.requireContext()) }
                    fragment.dialog?.show()
                }
                R.id._profile_specialized -> {
                    setupItemArr(fragment.selectUser?.specialized, fragment.listselectUserArr)
                    fragment.chooseSelectUser = "specialized"

                    fragment.dialog?.let { fragment.listSelectUserAdapter.filterList(it, fragment.listselectUserArr, fragment.requireContext()) }
                    fragment.dialog?.show()
                }
                R.id.ngay_tn -> {
                    fragment.view?.findViewById<TextView>(R.id.ngay_tn)?.pickDate()

                }
                R.id.ngay_cap -> {
                    fragment.view?.findViewById<TextView>(R.id.ngay_cap)?.pickDate()

                }
                R.id._profile_marital_status -> {
                    setupItemArr(fragment.selectUser?.marital_status, fragment.listselectUserArr)
                    fragment.chooseSelectUser = "marital_status"

                    fragment.dialog?.let { fragment.listSelectUserAdapter.filterList(it, fragment.listselectUserArr, fragment.requireContext()) }
                    fragment.dialog?.show()
                }
                R.id._profile_date_into -> {
                    fragment.view?.findViewById<TextView>(R.id._profile_date_into)?.pickDate()

                }
                R.id._profile_passport_date -> {
                    fragment.view?.findViewById<TextView>(R.id._profile_passport_date)?.pickDate()

                }
                R.id._profile_foreign_language -> {
                    setupItemArr(fragment.selectUser?.foreign_language, fragment.listselectUserArr)
                    fragment.chooseSelectUser = "foreign_language"

                    fragment.dialog?.let { fragment.listSelectUserAdapter.filterList(it, fragment.listselectUserArr, fragment.requireContext()) }
                    fragment.dialog?.show()
                }
                R.id.bang_cap -> {
                    setupItemArr(fragment.selectUser?.bang_cap, fragment.listselectUserArr)
                    fragment.chooseSelectUser = "bang_cap"

                    fragment.dialog?.let { fragment.listSelectUserAdapter.filterList(it, fragment.listselectUserArr, fragment.requireContext()) }
                    fragment.dialog?.show()
                }
                R.id.job_title -> {
                    setupItemArr(fragment.selectUser?.job_title, fragment.listselectUserArr)
                    fragment.chooseSelectUser = "job_title"

                    fragment.dialog?.let { fragment.listSelectUserAdapter.filterList(it, fragment.listselectUserArr, fragment.requireContext()) }
                    fragment.dialog?.show()
                }
                R.id.management_level -> {
                    setupItemArr(fragment.selectUser?.management_level, fragment.listselectUserArr)
                    fragment.chooseSelectUser = "management_level"

                    fragment.dialog?.let { fragment.listSelectUserAdapter.filterList(it, fragment.listselectUserArr, fragment.requireContext()) }
                    fragment.dialog?.show()
                }
                R.id.direct_manager -> {
                    setupItemArr(fragment.selectUser?.direct_manager, fragment.listselectUserArr)
                    fragment.chooseSelectUser = "direct_manager"

                    fragment.dialog?.let { fragment.listSelectUserAdapter.filterList(it, fragment.listselectUserArr, fragment.requireContext()) }
                    fragment.dialog?.show()
                }
                R.id.p_identity_issue_date -> {
                    fragment.view?.findViewById<TextView>(R.id.p_identity_issue_date)?.pickDate()

                }
                R.id.p_identity_issue_place -> {
                    // The identity issue place reuses the province list under its own key "re2",
                    // which onSelectedTTPro handles without clearing any district or ward.
                    fragment.chooseProvince = "re2"
                    fragment.dialog?.let { fragment.listProvinceAdapter.filterList(it, fragment.listProvinceArr, fragment.requireContext()) }
                    fragment.dialog?.show()
                }
                R.id.p_identity_issue_date_hh -> {
                    fragment.view?.findViewById<TextView>(R.id.p_identity_issue_date_hh)?.pickDate()

                }
                R.id.p_re_province -> {
                    // The province picker always opens, since the full list needs no parent
                    // choice.
                    fragment.chooseProvince = "re"
                    fragment.dialog?.let { fragment.listProvinceAdapter.filterList(it, fragment.listProvinceArr, fragment.requireContext()) }
                    fragment.dialog?.show()
                }
                R.id.p_re_district -> {
                    fragment.chooseDistrict = "re"
                    // The district picker opens only when this group has a province name shown and
                    // its id is not "0". filterDis then narrows listDistrictArr to that province,
                    // and the new list is handed to the adapter. Otherwise a notification asks for
                    // a province first.
                    if (fragment.view?.findViewById<TextView>(R.id.p_re_province)?.text != "" &&
                            fragment.p_re_province_id != "0") {
                        fragment.filterDis(fragment.p_re_province_id.orEmpty())
                        fragment.dialog?.let { fragment.listDistrictAdapter.filterList(it, fragment.listDistrictArr, fragment.requireContext()) }
                        fragment.dialog?.show()

                    }else {
                        AppDialog.showNotificationDialog(fragment.getString(R.string.thongbao), fragment.getString(R.string.selectProvince), fragment.requireContext(), null)
                    }
                }
                R.id.p_re_ward -> {
                    // Same guard one level down: the ward picker needs a district name and an id
                    // other than "0". filterWard narrows listWardArr before the adapter is bound.
                    // A refusal shows the same notification string as the district case.
                    fragment.chooseWard = "re"
                    if (fragment.view?.findViewById<TextView>(R.id.p_re_district)?.text != "" &&
                            fragment.p_re_district_id != "0") {
                        fragment.filterWard(fragment.p_re_district_id.orEmpty())
                        fragment.dialog?.let { fragment.listWardAdapter.filterList(it, fragment.listWardArr, fragment.requireContext()) }
                        fragment.dialog?.show()

                    }else {
                        AppDialog.showNotificationDialog(fragment.getString(R.string.thongbao), fragment.getString(R.string.selectProvince), fragment.requireContext(), null)
                    }
                }
                R.id.p_so_province ->{
                    // Same flow as the "re" group, but for the "so" ids and views.
                    fragment.chooseProvince = "so"
                    fragment.dialog?.let {
                        fragment.listProvinceAdapter.filterList(it, fragment.listProvinceArr, fragment.requireContext())
                    }
                    fragment.dialog?.show()
                }
                R.id.p_so_district -> {
                    fragment.chooseDistrict = "so"
                    if (fragment.view?.findViewById<TextView>(R.id.p_so_province)?.text != "" &&
                            fragment.p_so_province_id != "0") {
                        fragment.filterDis(fragment.p_so_province_id.orEmpty())
                        fragment.dialog?.let { fragment.listDistrictAdapter.filterList(it, fragment.listDistrictArr, fragment.requireContext()) }
                        fragment.dialog?.show()

                    }else {
                        AppDialog.showNotificationDialog(fragment.getString(R.string.thongbao), fragment.getString(R.string.selectProvince), fragment.requireContext(), null)
                    }

                }
                R.id.p_so_ward -> {
                    fragment.chooseWard = "so"
                    if (fragment.view?.findViewById<TextView>(R.id.p_so_district)?.text != "" &&
                            fragment.p_so_district_id != "0") {
                        fragment.filterWard(fragment.p_so_district_id.orEmpty())
                        fragment.dialog?.let { fragment.listWardAdapter.filterList(it, fragment.listWardArr, fragment.requireContext()) }
                        fragment.dialog?.show()
                    }else {
                        AppDialog.showNotificationDialog(fragment.getString(R.string.thongbao), fragment.getString(R.string.selectProvince), fragment.requireContext(), null)
                    }
                }
                R.id.p_bi_province -> {
                    // Same flow as the "re" group, but for the "bi" ids and views.
                    fragment.chooseProvince = "bi"
                    fragment.dialog?.let {
                        fragment.listProvinceAdapter.filterList(it,fragment. listProvinceArr, fragment.requireContext())
                    }
                    fragment.dialog?.show()
                }
                R.id.p_bi_district -> {
                    fragment.chooseDistrict = "bi"
                    if (fragment.view?.findViewById<TextView>(R.id.p_bi_province)?.text != "" &&
                            fragment.p_bi_province_id != "0") {
                        fragment.filterDis(fragment.p_bi_province_id.orEmpty())
                        fragment.dialog?.let {
                            fragment.listDistrictAdapter.filterList(it,fragment. listDistrictArr, fragment.requireContext()) }
                        fragment.dialog?.show()

                    }else {
                        AppDialog.showNotificationDialog(fragment.getString(R.string.thongbao), fragment.getString(R.string.selectProvince), fragment.requireContext(), null)
                    }                }
                R.id.p_bi_ward -> {
                    fragment.chooseWard = "bi"
                    if (fragment.view?.findViewById<TextView>(R.id.p_bi_district)?.text != "" &&
                            fragment.p_bi_district_id != "0") {
                        fragment.filterWard(fragment.p_bi_district_id.orEmpty())
                        fragment.dialog?.let {
                            fragment.listWardAdapter.filterList(it,fragment. listWardArr, fragment.requireContext()) }
                        fragment.dialog?.show()
                    }else {
                        AppDialog.showNotificationDialog(fragment.getString(R.string.thongbao), fragment.getString(R.string.selectProvince), fragment.requireContext(), null)
                    }                }
            }
        }

        /**
         * Clears and refills the list in place so it stays the same object the adapter was built
         * with. A null option list, for example before any SelectUser has loaded, leaves the
         * picker empty.
         */
        private fun setupItemArr(items: ArrayList<ItemSelectUser>?, listSelectUser: ArrayList<ItemSelectUser>) {
            listSelectUser.clear()
            if (items != null) {
                listSelectUser.addAll(items)
            }
        }

        // Opens a date picker and writes the chosen date into this field
        private fun TextView.pickDate() {
            // The picker opens on today's date, not on the field's current text. Month is
            // zero-based, so day 5 with month index 2 is written as "05/03/" followed by the
            // four-digit year.
            val calendar = Calendar.getInstance()
            DatePickerDialog(context, { _, year, month, dayOfMonth ->
                text = String.format("%02d/%02d/%d", dayOfMonth, month + 1, year)
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }
    }

    /**
     * Inflates the form, copies the user and location lists from the host activity, and attaches
     * the shared ClickListener to every picker and date field. The dialog and adapters those
     * clicks need are built in onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)

        // Runs before any view is filled, so currentUser is set by the time the option lists
        // arrive and fetchUserInformation runs.
        fetchDatafromMain()

        view!!.findViewById<TextView>(R.id.departmentTV).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.p_birthday).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.gender).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.p_nationality).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.p_nation).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.ton_giao).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.p_degree).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id._profile_specialized).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.ngay_tn).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.ngay_cap).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id._profile_marital_status).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id._profile_date_into).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id._profile_passport_date).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id._profile_foreign_language).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.bang_cap).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.job_title).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.management_level).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.direct_manager).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.p_identity_issue_date).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.p_identity_issue_place).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.p_identity_issue_date_hh).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.p_re_province).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.p_re_district).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.p_re_ward).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.p_so_province).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.p_so_district).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.p_so_ward).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.p_bi_province).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.p_bi_district).setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.p_bi_ward).setOnClickListener(clickListener)




        return view
    }

    /**
     * Builds the shared dialog, the progress dialog and the four adapters, wires the toolbar,
     * save, image and section toggle actions, and then loads the option lists, which ends in
     * fetchUserInformation. The adapters are lateinit, so they must exist here before any picker
     * click reaches ClickListener.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog = Dialog(requireContext())
        // Must be requested before the dialog gets any content.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progress = ProgressDialog(requireContext())
        // A tap outside does not close the loading dialog; the network callbacks dismiss it.
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))
        // All four adapters share the one dialog and report picks back to this fragment through
        // the listener interfaces.
        listProvinceAdapter = ListProvinceAdapter(
                listProvinceArr, dialog!!, null , requireContext(), this)
        listDistrictAdapter = ListDistrictAdapter(
                listDistrictArr, dialog!!, null, requireContext(), this)
        listWardAdapter = ListWardAdapter(
                listWardArr, dialog!!, null, requireContext(), this)
        listSelectUserAdapter = ListSelectUserAdapter(listselectUserArr, dialog!!, requireContext(), this)
        // Attaches the collapse and expand toggles; it reads the fragment's view, which is set
        // once onCreateView has returned.
        changeContentView()

        view!!.findViewById<ImageView>(R.id.menu_nav_profile).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The drawer belongs to the host activity's layout, so it is looked up on the
                // activity, not in this fragment's view.
                activity!!.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.START)

            }
        })

        view.findViewById<ImageView>(R.id.menu_rightBtn_profile).setOnClickListener({
            // Saves the whole form in one request through updateUserInformation.
            updateUserInformation()
        })


        // Each image button needs a connection, because the chosen photo is uploaded right after
        // it is picked. The code stored here tells onActivityResult which image slot the photo is
        // for.
        view.findViewById<ImageView>(R.id.cmnd_front).setOnClickListener({
            if (!isConnected(requireContext())) {
                AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.networkFound), requireContext(), null)
            }else {
                image_type = "1"
                chooseImgfromGalerry()

            }
        })

        view.findViewById<ImageView>(R.id.cmnd_end).setOnClickListener({
            if (!isConnected(requireContext())) {
                AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.networkFound), requireContext(), null)
            }else {
            image_type = "2"
            chooseImgfromGalerry()}
        })

        view.findViewById<ImageView>(R.id.cmnd_portraint).setOnClickListener({
            if (!isConnected(requireContext())) {
                AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.networkFound), requireContext(), null)
            }else {
            image_type = "3"
            chooseImgfromGalerry()}
        })

        view.findViewById<ImageView>(R.id.cmnd_signature).setOnClickListener({
            if (!isConnected(requireContext())) {
                AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.networkFound), requireContext(), null)
            }else {
            image_type = "4"
            chooseImgfromGalerry()}
        })

        view.findViewById<TextView>(R.id.changepassword).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val intent = Intent(requireContext(), ChangePassActivity::class.java)
                val options = ActivityOptions.makeCustomAnimation(requireContext(), R.anim.tooltip_enter, R.anim.tooltip_exit)
                startActivity(intent, options.toBundle())
            }
        })
        // Offline, the option lists come from the MyPreference cache. Online, they are fetched and
        // the cache is refreshed. Both paths end in fetchUserInformation.
        if (!isConnected(requireContext())) {
            fetchSelect()
        }else {
           apiGetSelect()
        }

        // After a 500 ms delay, the toolbar takes the color from the shared Singleton background,
        // falling back to the fixed color string when none is set.
        Handler().postDelayed({
            val background = Singleton.instance.background
            view?.findViewById<Toolbar>(R.id._profile_toolbarMain)
                    ?.setBackgroundColor(Color.parseColor(background?.color ?: "#18191B"))
        }, 500)

    }

    /**
     * Shows the source chooser whose actions are defined in setupDialog.
     */
    private fun chooseImgfromGalerry() {
        val builder = AlertDialog.Builder(requireContext())
        setupDialog(builder, NAMESPHOTO)
        builder.show()
    }

    private fun gotoGallery() {
        // Picks any image type from the gallery; the result arrives in onActivityResult under
        // SELECT_PHOTO.
        val photoPickerIntent = Intent(Intent.ACTION_PICK)
        photoPickerIntent.setType("image/*")
        startActivityForResult(photoPickerIntent, SELECT_PHOTO)
    }

    private fun gotoCamera() {
        // An empty MediaStore image row is inserted first to get a content Uri that the camera can
        // write the full-size photo into.
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, "New Picture")
        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera")
        imageUri = activity!!.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        startActivityForResult(cameraIntent, OPEN_CAMERA)
    }

    /**
     * Handles the chooser's two actions. If a permission is missing, it is requested and the
     * chooser stays open without launching anything, so the user taps the action again once it is
     * granted. The camera path checks storage permission first and then camera permission; the
     * gallery path only needs storage.
     */
    private fun setupDialog(builder: AlertDialog.Builder, name: Array<String>) {
        builder.setTitle("Select your action")
        builder.setItems(name) { dialog, which ->
            when (name[which]) {
                "Camera" -> {
                    if (ActivityCompat.checkSelfPermission(requireContext(),
                                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity!!,
                                arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                SELECT_PHOTO)
                    } else if (ActivityCompat.checkSelfPermission(requireContext(),
                                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity!!, arrayOf(android.Manifest.permission.CAMERA), OPEN_CAMERA)
                    } else {
                        // Dismissed only when everything is granted, just before the camera or
                        // gallery starts.
                        dialog.dismiss()
                        gotoCamera()
                    }
                }
                "Photo Library" -> {
                    if (ActivityCompat.checkSelfPermission(requireContext(),
                                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity!!,
                                arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                SELECT_PHOTO)
                    } else {
                        dialog.dismiss()
                        gotoGallery()
                    }
                }
            }
        }
    }

    //After done select photo -- re-check camera
    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        // Works out which image was picked or captured, then, when online, maps image_type to its
        // name, watermarks and re-saves the image, and uploads it. A cancelled result or an
        // unknown request code leaves uriOrigin null, so nothing further happens.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)
        uriOrigin = null
        if (requestCode == SELECT_PHOTO && resultCode == Activity.RESULT_OK && imageReturnedIntent != null) {
            // A gallery result carries the chosen image's Uri in the returned Intent.
            uriOrigin = imageReturnedIntent.getData()
            imgRotate = 0
        } else if (requestCode == OPEN_CAMERA && resultCode == Activity.RESULT_OK) {
            // The camera result Intent is not read; the photo is in the Uri created by gotoCamera.
            uriOrigin = imageUri
            imgRotate = ImageRotationDetectionHelper.getCameraPhotoOrientation(FileUtils.getPath(requireContext(), uriOrigin))
        }
        if (uriOrigin != null) {
            if (!isConnected(requireContext())) {
                AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.networkFound), requireContext(), null)
            }else {
                // Replaces the stored code with the type name the server expects. A code outside
                // "1" to "4" returns without uploading. Because the field now holds a name, a
                // later result with no new button tap matches no code and also returns early.
                image_type = when (image_type) {
                "1" -> "front_identity_card"
                "2" -> "back_identity_card"
                "3" -> "portrait"
                "4" -> "signature"
                else -> return
            }
            // An empty caption is passed, so only the rescale and MediaStore copy take effect. A
            // null result shows a failure toast instead of uploading.
            val uriAfterAddWM = addWatermarkfromUri(uriOrigin!!, "")
            if (uriAfterAddWM == null) requireActivity().toast(getString(R.string.refreshfailed))
            else uploadImage(uriAfterAddWM, image_type)
            }
        }
    }

    /**
     * Decodes the image, scales it so its longer side is 1600 pixels with the aspect ratio kept,
     * draws it onto a new bitmap with the caption at top left in orange with a black shadow, and
     * saves that bitmap as a new MediaStore image whose content Uri is returned. It returns null
     * when the image cannot be decoded or MediaStore returns no Uri.
     */
    private fun addWatermarkfromUri(uri: Uri, captionString: String): Uri? {
        var bmpMutable: Bitmap? = null
        try {
            // decodeStream gives null for data it cannot read as an image, and the method then
            // returns null at once.
            val bmp = BitmapFactory.decodeStream(requireContext().contentResolver.openInputStream(uri)) ?: return null
            // Keeps the source pixel format when it is known and uses ARGB_8888 when the decoder
            // reports none.
            val bmpScaleConfig = if (bmp.config != null) bmp.config else Bitmap.Config.ARGB_8888

            var bmpWidth = bmp.width
            var bmpHeight = bmp.height
            // bmpXYScale is the target height and scaleX the target width, using integer division.
            // For 4000 by 3000, width wins, so the result is 1600 by 1200. For 3000 by 4000, it is
            // 1200 by 1600. A square image is not wider, so it becomes 1600 by 1600.
            var bmpXYScale = if(bmpWidth > bmpHeight) 1600 * bmpHeight/bmpWidth else 1600
            var scaleX = if(bmpWidth > bmpHeight) 1600 else bmpWidth * 1600/bmpHeight

            val bmpScale = Bitmap.createScaledBitmap(bmp, scaleX, bmpXYScale, false)

            bmpMutable = Bitmap.createBitmap(bmpScale.width, bmpScale.height, bmpScaleConfig)
            val canvas = Canvas(bmpMutable!!)
            canvas.drawBitmap(bmpScale, 0f, 0f, null)

            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.rgb(255, 102, 0)

            paint.textSize = 50f
            paint.style = Paint.Style.FILL
            paint.setShadowLayer(5f, 5f, 5f, Color.BLACK)

            val rect = Rect()
            paint.getTextBounds(captionString, 0, captionString.length, rect)
            // The baseline is placed at the text's own height so the glyphs sit just inside the
            // top edge instead of above it.
            canvas.drawText(captionString, 0f, rect.height().toFloat(), paint)

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        val out = ByteArrayOutputStream()
        bmpMutable?.compress(Bitmap.CompressFormat.JPEG, 90, out)

        // insertImage returns the new entry's Uri as a String, or null, which is parsed into a Uri
        // only when present.
        return MediaStore.Images.Media.insertImage(requireContext().contentResolver,
                bmpMutable, "Title", null)?.let { Uri.parse(it) }
    }

    /**
     * Builds a multipart form with the api key, the user id, the image type name and the image
     * file, and enqueues it. UploadImageCallback handles the response. The progress dialog is
     * shown once even if an earlier upload is still running.
     */
    private fun uploadImage(uri: Uri, imagetype: String) {
        if (!progress.isShowing) {
            progress.show()
        }
        // Resolves the MediaStore Uri produced by addWatermarkfromUri to a file that can be
        // streamed as the request body.
        val originalFile = FileUtils.getFile(requireContext(), uri)
        try {
            val requestFile = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("api_key", apikey)
                    .addFormDataPart("user_id", currentUser!!.user_id)
                    .addFormDataPart("image_type", imagetype)
                    .addFormDataPart("image", "avatar.png", RequestBody.create(MediaType.parse("image/*"), originalFile))
                    .build()
            val callBack = TBWAClient.apiService.upload_image(requestFile)
            callBack.enqueue(UploadImageCallback(this, imagetype))

        } catch (outOfMemoryError: OutOfMemoryError) {
            // If building the request runs out of memory, the progress dialog is closed after two
            // seconds and a failure toast is shown.
            Handler().postDelayed({
                progress.dismiss()
                (activity as Context).toast(getString(R.string.refreshfailed))
            }, 2000)
            Log.e("Error", outOfMemoryError.message)
        }
    }

    /**
     * Maps a server image type name to the ImageView that displays it. An unknown name gives 0.
     */
    private fun getIdImgView(imageType: String): Int {
        return when (imageType) {
            "front_identity_card" -> R.id.cmnd_front
            "back_identity_card" -> R.id.cmnd_end
            "portrait" -> R.id.cmnd_portraint
            "signature" -> R.id.cmnd_signature
            else -> 0
        }
    }

    /**
     * Looks up the stored URL for the given image type in MyPreference and loads it into the view,
     * resized to 400 by 400 and center-cropped. The placeholder shows while loading and on error.
     * An empty stored URL leaves the view as it is, and an unknown type returns at once.
     */
    fun loadImg_Onl(ava_store: ImageView, imgType: String) {
        val imgCode = MyPreference(requireContext())

        // stored image URL for the given image type
        val imgURL = when(imgType){
            "front_identity_card" -> imgCode.getURLFront()
            "back_identity_card" -> imgCode.getURLBack()
            "portrait" -> imgCode.getURLPortraint()
            "signature" -> imgCode.getURLSignature()
            else -> {
                return
            }
        }

        if (imgURL.isNotEmpty()) {
            PicassoTrustAll.getInstance(requireContext()).load(imgURL)
                    .resize(400, 400)
                    .centerCrop()
                    .placeholder(R.drawable.avaholder)
                    .error(R.drawable.avaholder)
                    .into(ava_store)
        }

    }

    /**
     * Copies currentUser into the views and ID fields. For option fields, the raw id is kept for
     * saving and the display name is found by matching that id in the given option list. When the
     * list is null or has no match, that field's text is left unchanged. Location fields take
     * names straight from the user. It finishes by loading the four stored images.
     */
    private fun fetchUserInformation(selectedUser: SelectUser?) {
        view?.findViewById<TextView>(R.id.usercode)?.text = currentUser?.usercode
        view?.findViewById<TextView>(R.id.email)?.text = currentUser?.email
        view?.findViewById<TextView>(R.id.workplace)?.text = currentUser?.workplace

        // Pattern for every option field: store the id first, then show the name of the first
        // option whose id matches. A matching option with a null name throws at the name lookup.
        deparmentID = currentUser?.department
        for(data in selectedUser?.department.orEmpty()){
            if (data.id == currentUser?.department){
                view?.
                        findViewById<TextView>(R.id.departmentTV)?.text = data.name!!
                break
            }
        }

        // Typed fields are filled with setText so the user can edit them; picker fields get plain
        // text.
        view?.findViewById<EditText>(R.id.fullname)?.setText(currentUser?.fullname)
        view?.findViewById<EditText>(R.id.telephone)?.setText(currentUser?.telephone)
        view?.findViewById<TextView>(R.id.p_birthday)?.text = currentUser?.p_birthday
        view?.findViewById<EditText>(R.id.p_place_of_birth)?.setText(currentUser?.p_place_of_birth)
        genderID = currentUser?.gender
        // Only "1" and "2" map to labels; any other value, including null, shows an empty field.
        view?.findViewById<TextView>(R.id.gender)?.text = when(currentUser?.gender){
            "1" -> "Male"
            "2" -> "Female"
            else -> ""
        }

        p_nationalityID = currentUser?.p_nationality
        for(data in selectedUser?.p_nationality.orEmpty()){
            if (data.id == currentUser?.p_nationality){
                view?.findViewById<TextView>(R.id.p_nationality)?.text = data.name!!
                break
            }
        }

        p_nationID = currentUser?.p_nation
        for(data in selectedUser?.p_nation.orEmpty()){
            if (data.id == currentUser?.p_nation){
                view?.findViewById<TextView>(R.id.p_nation)?.text = data.name!!
                break
            }
        }
        ton_giaoID = currentUser?.ton_giao
        for(data in selectedUser?.ton_giao.orEmpty()){
            if (data.id == currentUser?.ton_giao){
                view?.findViewById<TextView>(R.id.ton_giao)?.text = data.name!!
                break
            }
        }
        p_degreeID = currentUser?.p_degree
        for(data in selectedUser?.p_degree.orEmpty()){
            if (data.id == currentUser?.p_degree){
                view?.findViewById<TextView>(R.id.p_degree)?.text = data.name!!
                break
            }
        }
        view?.findViewById<EditText>(R.id._profile_university)?.setText(currentUser?.university)
        specializedID = currentUser?.specialized
        for(data in selectedUser?.specialized.orEmpty()){
            if (data.id == currentUser?.specialized){
                view?.findViewById<TextView>(R.id._profile_specialized)?.text = data.name!!
                break
            }
        }
        view?.findViewById<TextView>(R.id.ngay_tn)?.text = currentUser?.ngay_tn
        view?.findViewById<EditText>(R.id.loai_tn)?.setText(currentUser?.loai_tn)
        foreign_languageID = currentUser?.foreign_language
        for(data in selectedUser?.foreign_language.orEmpty()){
            if (data.id == currentUser?.foreign_language){
                view?.findViewById<TextView>(R.id._profile_foreign_language)?.text = data.name!!
                break
            }
        }
        bang_capID = currentUser?.bang_cap
        for(data in selectedUser?.bang_cap.orEmpty()){
            if (data.id == currentUser?.bang_cap){
                view?.findViewById<TextView>(R.id.bang_cap)?.text = data.name!!
                break
            }
        }
        view?.findViewById<TextView>(R.id.ngay_cap)?.text = currentUser?.ngay_cap
        marital_statusID = currentUser?.marital_status
        for(data in selectedUser?.marital_status.orEmpty()){
            if (data.id == currentUser?.marital_status){
                view?.findViewById<TextView>(R.id._profile_marital_status)?.text = data.name!!
                break
            }
        }
        view?.findViewById<TextView>(R.id._profile_date_into)?.text = currentUser?.date_into
        view?.findViewById<EditText>(R.id._profile_passport_number)?.setText(currentUser?.passport_number)
        view?.findViewById<TextView>(R.id._profile_passport_date)?.text = currentUser?.passport_date
        view?.findViewById<EditText>(R.id._profile_passport_place)?.setText(currentUser?.passport_place)
        job_titleID = currentUser?.job_title
        for(data in selectedUser?.job_title.orEmpty()){
            if (data.id == currentUser?.job_title){
                view?.findViewById<TextView>(R.id.job_title)?.text = data.name!!
                break
            }
        }
        management_levelID = currentUser?.management_level
        for(data in selectedUser?.management_level.orEmpty()){
            if (data.id == currentUser?.management_level){
                view?.findViewById<TextView>(R.id.management_level)?.text = data.name!!
                break
            }
        }
        direct_managerID = currentUser?.direct_manager
        for(data in selectedUser?.direct_manager.orEmpty()){
            if (data.id == currentUser?.direct_manager){
                view?.findViewById<TextView>(R.id.direct_manager)?.text = data.name!!
                break
            }
        }

        view?.findViewById<EditText>(R.id.p_identity_number)?.setText(currentUser?.p_identity_number)
        view?.findViewById<TextView>(R.id.p_identity_issue_date)?.text = currentUser?.p_identity_issue_date
        // The issue place shows the name carried by the user, not a lookup, while its id is kept
        // for saving.
        p_identity_issue_placeID = currentUser?.p_identity_issue_place
        view?.findViewById<TextView>(R.id.p_identity_issue_place)?.text = currentUser?.p_identity_issue_place_name
        view?.findViewById<TextView>(R.id.p_identity_issue_date_hh)?.text = currentUser?.p_identity_issue_date_hh


        view?.findViewById<EditText>(R.id.p_re_address)?.setText(currentUser?.p_re_address)
        view?.findViewById<TextView>(R.id.p_re_province)?.text = currentUser?.p_re_province
        view?.findViewById<TextView>(R.id.p_re_district)?.text = currentUser?.p_re_district
        view?.findViewById<TextView>(R.id.p_re_ward)?.text = currentUser?.p_re_ward
        // Copying the ids here lets the district and ward guards in ClickListener pass for an
        // address already on record without picking its province again.
        p_re_province_id = currentUser?.p_re_province_id
        p_re_district_id = currentUser?.p_re_district_id
        p_re_ward_id = currentUser?.p_re_ward_id


        view?.findViewById<EditText>(R.id._persional_email)?.setText(currentUser?.email2)

        view?.findViewById<EditText>(R.id.p_so_address)?.setText(currentUser?.p_so_address)
        view?.findViewById<TextView>(R.id.p_so_province)?.text = currentUser?.p_so_province
        view?.findViewById<TextView>(R.id.p_so_district)?.text = currentUser?.p_so_district
        view?.findViewById<TextView>(R.id.p_so_ward)?.text = currentUser?.p_so_ward
        p_so_province_id = currentUser?.p_so_province_id
        p_so_district_id = currentUser?.p_so_district_id
        p_so_ward_id = currentUser?.p_so_ward_id

        view?.findViewById<EditText>(R.id.p_bank_holder)?.setText(currentUser?.p_bank_holder)
        view?.findViewById<EditText>(R.id.p_bank_number)?.setText(currentUser?.p_bank_number)
        view?.findViewById<EditText>(R.id.p_bank_name)?.setText(currentUser?.p_bank_name)

        view?.findViewById<TextView>(R.id.p_bi_province)?.text = currentUser?.p_bi_province
        view?.findViewById<TextView>(R.id.p_bi_district)?.text = currentUser?.p_bi_district
        view?.findViewById<TextView>(R.id.p_bi_ward)?.text = currentUser?.p_bi_ward
        view?.findViewById<EditText>(R.id.p_protector)?.setText(currentUser?.p_protector)
        p_bi_province_id = currentUser?.p_bi_province_id
        p_bi_district_id = currentUser?.p_bi_district_id
        p_bi_ward_id = currentUser?.p_bi_ward_id

        loadImgOnl()
    }

    /**
     * Collects the whole form for the profile update. Option and location fields come from the ID
     * fields, so they reflect the last pick or the loaded user. Typed and date fields come from
     * view text. If the view is gone, ?.text is null and toString() turns it into the text "null".
     */
    fun updateUserInformation() {
        //Basic
        val user_id = currentUser?.user_id
        val department = deparmentID
        val fullname = view?.findViewById<EditText>(R.id.fullname)?.text.toString()
        val telephone = view?.findViewById<EditText>(R.id.telephone)?.text.toString()
        val p_birthday = view?.findViewById<TextView>(R.id.p_birthday)?.text.toString()
        val p_place_of_birth = view?.findViewById<EditText>(R.id.p_place_of_birth)?.text.toString()
        val gender = genderID
        val p_nationality = p_nationalityID
        val p_nation = p_nationID
        val ton_giao = ton_giaoID
        val p_degree = p_degreeID
        val university = view?.findViewById<EditText>(R.id._profile_university)?.text.toString()
        val specialized = specializedID
        val ngay_tn = view?.findViewById<TextView>(R.id.ngay_tn)?.text.toString()
        val loai_tn = view?.findViewById<EditText>(R.id.loai_tn)?.text.toString()
        val foreign_language = foreign_languageID
        val bang_cap = bang_capID
        val ngay_cap = view?.findViewById<TextView>(R.id.ngay_cap)?.text.toString()
        val marital_status = marital_statusID
        val date_into = view?.findViewById<TextView>(R.id._profile_date_into)?.text.toString()
        val passport_number = view?.findViewById<EditText>(R.id._profile_passport_number)?.text.toString()
        val passport_date = view?.findViewById<TextView>(R.id._profile_passport_date)?.text.toString()
        val passport_place = view?.findViewById<EditText>(R.id._profile_passport_place)?.text.toString()
        val job_title = job_titleID
        val management_level = management_levelID
        val direct_manager = direct_managerID
        val p_identity_number = view?.findViewById<EditText>(R.id.p_identity_number)?.text.toString()
        val p_identity_issue_date = view?.findViewById<TextView>(R.id.p_identity_issue_date)?.text.toString()
        val p_identity_issue_place = p_identity_issue_placeID
        val p_identity_issue_date_hh = view?.findViewById<TextView>(R.id.p_identity_issue_date_hh)?.text.toString()
        val p_re_address = view?.findViewById<EditText>(R.id.p_re_address)?.text.toString()
        val p_re_province_id = p_re_province_id
        val p_re_district_id = p_re_district_id
        val p_re_ward_id = p_re_ward_id
        val _persional_email = view?.findViewById<EditText>(R.id._persional_email)?.text.toString()
        val p_so_address = view?.findViewById<EditText>(R.id.p_so_address)?.text.toString()
        val p_so_province_id = p_so_province_id
        val p_so_district_id = p_so_district_id
        val p_so_ward_id = p_so_ward_id

        val p_bank_holder = view?.findViewById<EditText>(R.id.p_bank_holder)?.text.toString()
        val p_bank_number = view?.findViewById<EditText>(R.id.p_bank_number)?.text.toString()
        val p_bank_name = view?.findViewById<EditText>(R.id.p_bank_name)?.text.toString()
        val p_bi_province_id = p_bi_province_id
        val p_bi_district_id = p_bi_district_id
        val p_bi_ward_id = p_bi_ward_id
        val p_protector = view?.findViewById<EditText>(R.id.p_protector)?.text.toString()
        // Nothing is sent without a user id. Each ID field is asserted non-null, so a null left by
        // the loaded user and not replaced by a pick throws here.
        if (user_id != null) {
            requestAPIUpdateProfile(
                    apikey, user_id, fullname, telephone, p_birthday, p_place_of_birth, gender!!, p_nationality!!, p_nation!!, ton_giao!!, p_degree!!, university,
                    specialized!!, ngay_tn, loai_tn, foreign_language!!, bang_cap!!,
                    ngay_cap, marital_status!!, date_into, passport_number, passport_date,
                    passport_place, p_identity_number, p_identity_issue_date, p_identity_issue_place!!, p_identity_issue_date_hh,
                    p_re_address, p_re_province_id!!, p_re_district_id!!, p_re_ward_id!!, _persional_email,
                    p_so_address, p_so_province_id!!, p_so_district_id!!, p_so_ward_id!!,

                    p_bank_holder, p_bank_number, p_bank_name,
                    p_bi_province_id!!, p_bi_district_id!!, p_bi_ward_id!!, p_protector
            )
        }
    }

    /**
     * Shows progress and sends every field as one update call. On status 1, the returned user is
     * written to userJson.txt and passed to BaseActivity.setCurrentUser, and the server message is
     * shown. On status 0 or a missing body, the message or a fallback failure text is shown. Any
     * other status matches no branch, so nothing further runs.
     */
    private fun requestAPIUpdateProfile(apiKey: String, user_id: String, fullname: String, telephone: String, p_birthday: String, p_place_of_birth: String, gender: String,
                                        p_nationality: String, p_nation: String, ton_giao: String, p_degree: String, university: String,
                                        specialized: String, ngay_tn: String, loai_tn: String, foreign_language: String, bang_cap: String,
                                        ngay_cap: String, marital_status: String, date_into: String, passport_number: String, passport_date: String,
                                        passport_place: String, p_identity_number: String, p_identity_issue_date: String, p_identity_issue_place: String, p_identity_issue_date_hh: String,
                                        p_re_address: String, p_re_province_id: String, p_re_district_id: String, p_re_ward_id: String, _persional_email: String,
                                        p_so_address: String, p_so_province_id: String, p_so_district_id: String, p_so_ward_id: String,

                                        p_bank_holder: String, p_bank_number: String, p_bank_name: String,
                                        p_bi_province_id: String, p_bi_district_id: String, p_bi_ward_id: String, p_protector: String) {
        progress.show()
        val call = TBWAClient.apiService.userupdateprofile(
                apiKey, user_id, fullname, telephone, p_birthday, p_place_of_birth, gender,
                p_nationality, p_nation, ton_giao, p_degree, university,
                specialized, ngay_tn, loai_tn, foreign_language, bang_cap,
                ngay_cap, marital_status, date_into, passport_number, passport_date,
                passport_place, p_identity_number, p_identity_issue_date, p_identity_issue_place, p_identity_issue_date_hh,
                p_re_address, p_re_province_id, p_re_district_id, p_re_ward_id, _persional_email,
                p_so_address, p_so_province_id, p_so_district_id, p_so_ward_id,
                p_bank_holder, p_bank_number, p_bank_name,
                p_bi_province_id, p_bi_district_id, p_bi_ward_id, p_protector)
        call.enqueue(object : Callback<TBWAResponse<User>> {
            override fun onFailure(call: Call<TBWAResponse<User>>, t: Throwable) {
                // The callback can arrive after the fragment is detached. Without an activity,
                // getString and requireContext would throw, so it returns early.
                if (activity == null) return
                Log.e("APIForgot", t.toString())
                progress.dismiss()
            }

            override fun onResponse(call: Call<TBWAResponse<User>>, response: Response<TBWAResponse<User>>) {
                if (activity == null) return
                Log.e("APIForgot", response.body().toString())
                val status = response.body()?.status
                val message = response.body()?.message
                when(status){
                    // A null status covers an unparseable or missing body, so it is reported like
                    // a server-side failure.
                    0, null -> {
                        progress.dismiss()
                        AppDialog.showNotificationDialog(getString(R.string.thongbao), message ?: getString(R.string.refreshfailed), requireContext(), null)
                    }
                    1 -> {
                        val userJson = Gson().toJson(response.body()!!.data)
                        // Stored before setCurrentUser, so the saved copy already matches what the
                        // activity now holds.
                        writeToFile(userJson)
                        (activity as BaseActivity).setCurrentUser(response.body()!!.data)

                        progress.dismiss()
                        AppDialog.showNotificationDialog(getString(R.string.thongbao), message!!, requireContext(), null)

                    }
                }

            }
        })
    }

    /**
     * doAsync immediately hands the work to uiThread, so all four loads start on the main thread.
     * Each one is a no-op when its stored URL is empty.
     */
    private fun loadImgOnl() {
        doAsync {
            uiThread {
                loadImg_Onl(requireView().findViewById(R.id.cmnd_front), "front_identity_card")
                loadImg_Onl(requireView().findViewById(R.id.cmnd_end), "back_identity_card")
                loadImg_Onl(requireView().findViewById(R.id.cmnd_portraint), "portrait")
                loadImg_Onl(requireView().findViewById(R.id.cmnd_signature), "signature")
            }
        }
    }

    /**
     * Attaches toggles to the six section header icons. Each tap flips its section between GONE
     * and VISIBLE, swaps the icon between the hide and open drawables, and flips its flag so the
     * next tap does the reverse.
     */
    private fun changeContentView() {
        view!!.findViewById<ImageView>(R.id.ttcnImg).setOnClickListener({
            if(ttcnView) {
                view!!.findViewById<LinearLayout>(R.id.ttcnContentView).visibility = View.GONE
                view!!.findViewById<ImageView>(R.id.ttcnImg).setImageResource(R.drawable.hide)
                ttcnView = false

            }else {
                view!!.findViewById<LinearLayout>(R.id.ttcnContentView).visibility = View.VISIBLE
                view!!.findViewById<ImageView>(R.id.ttcnImg).setImageResource(R.drawable.open)
                ttcnView = true

            }
        })

        view!!.findViewById<ImageView>(R.id.cmndImg).setOnClickListener({
            if(cmndView) {
                view!!.findViewById<LinearLayout>(R.id.cmndContentView).visibility = View.GONE
                view!!.findViewById<ImageView>(R.id.cmndImg).setImageResource(R.drawable.hide)
                cmndView = false

            }else {
                view!!.findViewById<LinearLayout>(R.id.cmndContentView).visibility = View.VISIBLE
                view!!.findViewById<ImageView>(R.id.cmndImg).setImageResource(R.drawable.open)
                cmndView = true

            }
        })

        view!!.findViewById<ImageView>(R.id.nohtImg).setOnClickListener({
            if(nohtView) {
                view!!.findViewById<LinearLayout>(R.id.nohtContentView).visibility = View.GONE
                view!!.findViewById<ImageView>(R.id.nohtImg).setImageResource(R.drawable.hide)
                nohtView = false

            }else {
                view!!.findViewById<LinearLayout>(R.id.nohtContentView).visibility = View.VISIBLE
                view!!.findViewById<ImageView>(R.id.nohtImg).setImageResource(R.drawable.open)
                nohtView = true

            }
        })

        view!!.findViewById<ImageView>(R.id.tknhImg).setOnClickListener({
            if(tknhView) {
                view!!.findViewById<LinearLayout>(R.id.tknhContentView).visibility = View.GONE
                view!!.findViewById<ImageView>(R.id.tknhImg).setImageResource(R.drawable.hide)
                tknhView = false

            }else {
                view!!.findViewById<LinearLayout>(R.id.tknhContentView).visibility = View.VISIBLE
                view!!.findViewById<ImageView>(R.id.tknhImg).setImageResource(R.drawable.open)
                tknhView = true

            }
        })

        view!!.findViewById<ImageView>(R.id.ttksImg).setOnClickListener({
            if(ttksView) {
                view!!.findViewById<LinearLayout>(R.id.ttksContentView).visibility = View.GONE
                view!!.findViewById<ImageView>(R.id.ttksImg).setImageResource(R.drawable.hide)
                ttksView = false

            }else {
                view!!.findViewById<LinearLayout>(R.id.ttksContentView).visibility = View.VISIBLE
                view!!.findViewById<ImageView>(R.id.ttksImg).setImageResource(R.drawable.open)
                ttksView = true

            }
        })

        view!!.findViewById<ImageView>(R.id.haImg).setOnClickListener({
            if(haView) {
                view!!.findViewById<LinearLayout>(R.id.haContentView).visibility = View.GONE
                view!!.findViewById<ImageView>(R.id.haImg).setImageResource(R.drawable.hide)
                haView = false

            }else {
                view!!.findViewById<LinearLayout>(R.id.haContentView).visibility = View.VISIBLE
                view!!.findViewById<ImageView>(R.id.haImg).setImageResource(R.drawable.open)
                haView = true

            }
        })
    }

    /**
     * Check if device connected to network or not
     */
    fun isConnected(ctx: Context): Boolean {
        var connected = false
        val connectMgr = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // && binds tighter than ||, so this is true when the mobile or the wifi network exists and
        // is CONNECTED. Other network types are not counted.
        if (connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).state == NetworkInfo.State.CONNECTED ||
                connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).state == NetworkInfo.State.CONNECTED)
            connected = true
        return connected
    }

    /**
     * Replaces the private userJson.txt with the given JSON, since MODE_PRIVATE overwrites the
     * file. A write failure is only logged.
     */
    private fun writeToFile(data: String) {
        try {
            val outputStreamWriter = OutputStreamWriter(requireContext().openFileOutput("userJson.txt", Context.MODE_PRIVATE))
            outputStreamWriter.write(data)
            outputStreamWriter.close()
        } catch (e: IOException) {
            Log.e("Exception", "File write failed: " + e.toString())
        }
    }

    /**
     * Fetches the option lists. On success, they are cached as JSON through saveSELECTUSER so
     * fetchSelect can use them offline, stored in selectUser, and used to fill the form. A failure
     * or empty body still fills the form using whatever selectUser already holds, which is null on
     * first load, so option names stay unresolved.
     */
    private fun apiGetSelect() {
        val callBack = TBWAClient.apiService.getSelectUser()

        callBack.enqueue(object : Callback<SelectUser> {
            override fun onFailure(call: Call<SelectUser>?, t: Throwable?) {
                if (activity == null) return
                Log.e("APIFailed", t?.localizedMessage.toString())
                fetchUserInformation(selectUser)
            }

            override fun onResponse(call: Call<SelectUser>?, response: Response<SelectUser>?) {
                if (activity == null) return
                Log.e("39823984290", response?.body()?.department?.firstOrNull()?.name.toString())
                // An empty body is routed through onFailure with a null Throwable, so both paths
                // end the same way.
                if (response?.body() == null) return onFailure(call, null)
                val selectUser_Preference = MyPreference(context!!)
                selectUser_Preference.saveSELECTUSER(gson.toJson(response!!.body()))
                selectUser = response.body()
                fetchUserInformation(selectUser)
            }
        })
    }

    /**
     * Offline path: parses the cached option lists. With an empty cache, the user stays null, so
     * the form shows ids in the ID fields but no option names, and the option pickers open empty.
     */
    private fun fetchSelect() {
        val selectUser_Preference = MyPreference(context!!)
        val selectuser = selectUser_Preference.getSELECTUSER()
        var user: SelectUser? = null
        if(selectuser.isNotEmpty()) {
            user = gson.fromJson(
                    selectuser,
                    object : TypeToken<SelectUser>() {}.type
            )
        }
        selectUser = user
        fetchUserInformation(user)

    }

    /**
     * Takes the signed-in user and the province, district and ward lists from the host, which must
     * be MainActivity or the cast throws. The three list fields are assigned on a background
     * thread.
     */
    private fun fetchDatafromMain() {
        val activity = activity as MainActivity
        currentUser = activity.myData
        doAsync {
            listProvinceArr = activity.province
            listDistrictArr = activity.district
            listWardArr = activity.ward
        }
    }

    /**
     * Shows the shared dialog as a province picker titled with the Province_City string and bound
     * to the province adapter.
     */
    fun filterPro() {
        AppDialog.showProvinceDialog(dialog!!,
                getString(R.string.Province_City),
                requireContext(),
                listProvinceAdapter)    }

    /**
     * Keeps only districts whose district_code equals the given province id and stores them as a
     * new list. ClickListener then hands this new list to the adapter. For id "01", only districts
     * with district_code "01" remain, and an empty id leaves the list empty unless some
     * district_code is empty too.
     */
    fun filterDis(string: String) {
        run {
            val listDistrictFilters = (activity as MainActivity).district.filter { d -> d.district_code == string }
            listDistrictArr = ArrayList(listDistrictFilters)
        }
    }

    /**
     * Keeps only wards whose district_code equals the given district id and stores them as a new
     * list for ClickListener to bind to the ward adapter.
     */
    fun filterWard(string: String) {
        run {
            val listWardFilters = (activity as MainActivity).ward.filter { d -> d.district_code == string }
            listWardArr = ArrayList(listWardFilters)
        }

    }

}
