/*
 * Shows the signed-in user's attendance summary and drives check-in, check-out, overtime
 * registration and avatar upload through TBWAClient. The user object comes from the host
 * MainActivity in onCreateView. onViewCreated builds the shared progress dialog and wires the
 * buttons, and onResume loads the work-day figures, from the API when online or from a private
 * cache file when offline. Check-in and check-out first fetch the server time, whose location flag
 * decides between a note dialog and a direct request, and each successful action reloads the work
 * day so updateWorkDay can redraw the figures and reset isCheckIn. Avatar changes go from a picker
 * dialog through onActivityResult, a resize into MediaStore and a multipart upload.
 */
package com.example.duynguyen.mycpm.ui.fragments

import android.Manifest
import android.app.Activity.RESULT_OK
import android.app.ActivityOptions
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.app.TimePickerDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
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
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.OverTime.OverTimeActivity
import com.example.duynguyen.mycpm.ui.activities.MainActivity
import com.example.duynguyen.mycpm.ui.activities.NotifActivity
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponseOT
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponseTime
import com.example.duynguyen.mycpm.ui.retrofit.models.User
import com.example.duynguyen.mycpm.ui.retrofit.models.WorkDay
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.example.duynguyen.mycpm.ui.utils.DateUtils
import com.example.duynguyen.mycpm.ui.utils.FileUtils
import com.example.duynguyen.mycpm.ui.utils.ImageRotationDetectionHelper
import com.example.duynguyen.mycpm.ui.utils.MyPreference
import com.example.duynguyen.mycpm.ui.utils.PicassoTrustAll
import com.example.duynguyen.mycpm.ui.utils.Singleton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import de.hdodenhof.circleimageview.CircleImageView

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as its own pull-to-refresh listener; onViewCreated registers it on home_swipe_container, so
 * onRefresh only runs once the view and the progress dialog exist.
 */
class HomeFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Pull-to-refresh handler. Offline, it stops the spinner and shows the no-network dialog
     * without touching the figures. Online, it stops the spinner and asks the API for a fresh work
     * day, which updates the views when the response arrives.
     */
    override fun onRefresh() {
        if (!isConnected(requireContext())) {
            // The spinner is turned off in both branches before any loading starts, so the swipe
            // indicator never waits on the network call.
            if(requireView().findViewById<SwipeRefreshLayout>(R.id.home_swipe_container).isRefreshing){
                requireView().findViewById<SwipeRefreshLayout>(R.id.home_swipe_container).isRefreshing = false
            }
            AppDialog.showNotificationDialog(getString(R.string.thongbao),getString(R.string.networkFound),requireContext(),null)
        } else{
            if(requireView().findViewById<SwipeRefreshLayout>(R.id.home_swipe_container).isRefreshing){
                requireView().findViewById<SwipeRefreshLayout>(R.id.home_swipe_container).isRefreshing = false
            }
            progress.show()
            // The same eleven views are looked up here, in onResume and in each successful action
            // callback, because requestAPIworkday and updateWorkDay take them as parameters
            // instead of reading fields.
            val ngaycong = requireView().findViewById<TextView>(R.id.home_tv_ngaycong)
            val checkintre =  requireView().findViewById<TextView>(R.id.home_tv_checkintre)
            val kocheckout = requireView().findViewById<TextView>(R.id.home_tv_khongcheckout)
            val kodu8h = requireView().findViewById<TextView>(R.id.home_tv_kodu8h)
            val pnam2018 = requireView().findViewById<TextView>(R.id.home_tv_pnam2018)
            val pbu2018 = requireView().findViewById<TextView>(R.id.home_tv_pbu2018)
            val pnam2017 = requireView().findViewById<TextView>(R.id.home_tv_pnam2017)
            val pbu2017 = requireView().findViewById<TextView>(R.id.home_tv_pbu2017)
            val btncheckint = requireView().findViewById<Button>(R.id.home_check_in)
            val btncheckout = requireView().findViewById<Button>(R.id.home_check_out)
            val avatar = requireView().findViewById<CircleImageView>(R.id.home_avatar)
            requestAPIworkday(ngaycong,checkintre,kocheckout,kodu8h,pnam2018,pbu2018,pnam2017,pbu2017,btncheckint,btncheckout,avatar)
            progress.dismiss()
        }
    }
    /**
     * Only declared here; the log calls in this class use the literal "_Base" tag instead.
     */
    private val TAG ="_HomeFragment"
    /**
     * Filled from MainActivity.myData in onCreateView. Its user_id is dereferenced with !! in
     * every API call, so those calls throw if the host activity has no user.
     */
    var currentUser : User? = null
    /**
     * Inflated layout returned from onCreateView; the remaining methods reach views through
     * requireView() instead.
     */
    private lateinit var rootView : View
    /**
     * Dropdown of stored emails passed to the overtime dialog. It wraps listEmailBase, so entries
     * added by fetchEmail go into the same list the adapter shows.
     */
    var adapter: ArrayAdapter<String>? = null
    /**
     * Last work day received from the API or read from the cache file, kept so it can be passed to
     * updateWorkDay.
     */
    var userWorkDay : WorkDay? = null
    /**
     * Set only by updateWorkDay: true once the work day carries any check-in time other than the
     * empty string. The check-out button refuses to proceed while it is false, so it stays false
     * until a work day has been loaded.
     */
    var isCheckIn : Boolean = false
    /**
     * Created in onViewCreated and shared by every request in this class. Callers show it before a
     * request and the callbacks dismiss it, so a code path that returns early leaves it on screen.
     */
    lateinit var progress : ProgressDialog
    /**
     * Content URI created by gotoCamera for the camera to write into; onActivityResult reads it
     * back because the camera result is matched by request code, not by the returned intent's
     * data.
     */
    private var imageUri : Uri? =null
    /**
     * Sent as the first argument or the api_key form field of every TBWAClient call made here.
     */
    val apikey = "YOUR_API_KEY"

    /**
     * Image chosen by the last picker result; reset to null at the start of every onActivityResult
     * so a cancelled pick cannot re-upload an earlier image.
     */
    private var uriOrigin: Uri? = null

    /**
     * Orientation read from the camera file, or 0 for gallery picks.
     */
    private var imgRotate : Int?= 0
    /**
     * Item labels of the picker dialog. setupDialog's when matches these exact strings, so
     * renaming one without changing the matching branch makes that option do nothing.
     */
    private var NAMESPHOTO = arrayOf("Photo Library","Camera")
    /**
     * Used both as the activity-result code for the gallery and as the permission request code for
     * the storage permissions.
     */
    private val SELECT_PHOTO = 10
    /**
     * Activity-result code for the camera capture and permission request code for the camera
     * permission.
     */
    private val OPEN_CAMERA =  11

    /**
     * Server time string from get_time_server. It is written before the response body is checked,
     * so a response without a body sets it to null.
     */
    var timeServer: String? = ""
    /**
     * Starts equal to timeServer and changes only when the user picks a date and time in the
     * check-out dialog. requestAPIcheckout sends it only when it differs from timeServer.
     */
    var timeEdited: String? = ""
    /**
     * Filled on a background thread by fetchEmail from the JSON list stored in MyPreference.
     */
    val listEmailBase = ArrayList<String>()
    /**
     * Device identifier sent with check-in. onViewCreated replaces an empty stored value with the
     * text "imei null", so the request never carries an empty string.
     */
    private var IMEI : String =""

    companion object {
        /**
         * Factory that attaches an empty argument Bundle; the fragment reads no arguments itself.
         */
        fun newInstance(): HomeFragment {
            val fragment = HomeFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
    /**
     * Inflates the layout, copies the user from the host activity, and labels the leave rows with
     * the current and previous year. For example, if currentYear returns "Y", the labels read "AL
     * Y", "Com. leave Y", "AL Y-1" and "Com. leave Y-1".
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        rootView = inflater!!.inflate(R.layout.fragment_home, container, false)
        // Casts the host to MainActivity, so attaching this fragment to any other activity throws
        // ClassCastException here.
        fetchDatafromMain()
      //  leave labels for this year and last year
        val getYear = currentYear()
        // currentYear returns four digits, so toInt cannot fail; subtracting 1 gives the
        // previous-year label.
        val year = getYear.toInt() -1
        rootView.findViewById<TextView>(R.id.textView100).text = "AL "+ getYear
        rootView.findViewById<TextView>(R.id.textView200).text = "Com. leave "+ getYear
        rootView.findViewById<TextView>(R.id.textView300).text = "AL "+ year
        rootView.findViewById<TextView>(R.id.textView400).text = "Com. leave "+ year

        return rootView
    }


    /**
     * Wires the shared progress dialog, the listeners and the initial data. progress is lateinit
     * and must be created before any listener or onResume runs, which is why it is built first.
     */
    override  fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progress = ProgressDialog(requireContext())
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))

        requireView().findViewById<SwipeRefreshLayout>(R.id.home_swipe_container).setOnRefreshListener(this)
        val preference = MyPreference(requireContext())
        // An empty stored IMEI is replaced so that usercheckin always receives a non-empty value.
        IMEI = if(preference.getIMEI().isEmpty()){
            "imei null"
        } else preference.getIMEI()
        // Check-in always fetches the server time first; requestAPITimeServer then chooses between
        // the note dialog and a direct request.
        requireView().findViewById<Button>(R.id.home_check_in).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                progress.dismiss()
                if (!isConnected(requireContext())) {
                    AppDialog.showNotificationDialog(getString(R.string.thongbao),getString(R.string.networkFound),requireContext(),null)
                } else{
                    requestAPITimeServer("Check-in")
                }
            }
        })

        requireView().findViewById<Button>(R.id.home_check_out).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // isCheckIn comes from the last updateWorkDay. Until a work day with a check-in
                // time has been shown, check-out only displays the check-in-first notice.
                if(!isCheckIn){
                    AppDialog.showNotificationDialog(getString(R.string.thongbao),getString(R.string.checkinfirst),requireContext(),null)
                } else{
                    progress.dismiss()
                    if (!isConnected(requireContext())) {
                        AppDialog.showNotificationDialog(getString(R.string.thongbao),getString(R.string.networkFound),requireContext(),null)
                    }
                    else{
                        requestAPITimeServer("Check-out")
                    }
                }

            }
        })

        // Avatar changes need the network because the edited image is uploaded right after it is
        // picked.
        requireView().findViewById<CircleImageView>(R.id.home_avatar).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!isConnected(requireContext())) {
                    AppDialog.showNotificationDialog(getString(R.string.thongbao),getString(R.string.networkFound),requireContext(),null)
                } else{
                   chooseImgfromGalerry()
                }
            }
        })
        // Opens NotifActivity with a nested Bundle under "bd" whose "frommain" entry is "1"; the
        // receiving activity reads that bundle, not a top-level extra.
        requireView().findViewById<ImageView>(R.id.home_refresh).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent (requireContext(), NotifActivity::class.java)
                val options = ActivityOptions.makeCustomAnimation(requireContext(),
                        R.anim.tooltip_enter, R.anim.tooltip_exit)
                var bd = Bundle()
                bd.putString("frommain", "1")
                intent.putExtra ("bd", bd)
                startActivity(intent, options.toBundle())
            }
        })
        requireView().findViewById<ImageView>(R.id.menu_nav_home).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The drawer lives in the host activity's layout, so it is found through
                // requireActivity() and not through this fragment's view.
                requireActivity().findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(
                    Gravity.START)
            }
        })
        // fetchEmail starts filling listEmailBase in the background. The adapter built next wraps
        // that same list object, so the order of these two calls does not matter for which list is
        // shown.
        fetchEmail()
        adapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_dropdown_item_1line, listEmailBase)
        // Depends on currentUser having been set in onCreateView; a null user leaves the name view
        // empty.
        loadCurrentUserLocal()
        loadImgOnl(requireView().findViewById<CircleImageView>(R.id.home_avatar))
        loadImgBackgroundOnl(requireView().findViewById<Toolbar>(R.id._home_toolbarMain),requireView().findViewById<ImageView>(R.id._homefrag_background))
    }

    /**
     * Reloads the work-day figures each time the fragment becomes visible. Offline, it redraws
     * from the cache file written by the last successful requestAPIworkday; online, it asks the
     * API, which also refreshes that cache.
     */
    override fun onResume() {
        super.onResume()
        if (!isConnected(requireContext())) {
            val ngaycong = requireView().findViewById<TextView>(R.id.home_tv_ngaycong)
            val checkintre =  requireView().findViewById<TextView>(R.id.home_tv_checkintre)
            val kocheckout = requireView().findViewById<TextView>(R.id.home_tv_khongcheckout)
            val kodu8h = requireView().findViewById<TextView>(R.id.home_tv_kodu8h)
            val pnam2018 = requireView().findViewById<TextView>(R.id.home_tv_pnam2018)
            val pbu2018 = requireView().findViewById<TextView>(R.id.home_tv_pbu2018)
            val pnam2017 = requireView().findViewById<TextView>(R.id.home_tv_pnam2017)
            val pbu2017 = requireView().findViewById<TextView>(R.id.home_tv_pbu2017)
            val btncheckint = requireView().findViewById<Button>(R.id.home_check_in)
            val btncheckout = requireView().findViewById<Button>(R.id.home_check_out)
            val avatar = requireView().findViewById<CircleImageView>(R.id.home_avatar)
            // With no cached file for this user, fetchWorkDay leaves the views unchanged.
            fetchWorkDay(ngaycong,checkintre,kocheckout,kodu8h,pnam2018,pbu2018,pnam2017,pbu2017,btncheckint,btncheckout,avatar)
        }else{
            val ngaycong = requireView().findViewById<TextView>(R.id.home_tv_ngaycong)
            val checkintre =  requireView().findViewById<TextView>(R.id.home_tv_checkintre)
            val kocheckout = requireView().findViewById<TextView>(R.id.home_tv_khongcheckout)
            val kodu8h = requireView().findViewById<TextView>(R.id.home_tv_kodu8h)
            val pnam2018 = requireView().findViewById<TextView>(R.id.home_tv_pnam2018)
            val pbu2018 = requireView().findViewById<TextView>(R.id.home_tv_pbu2018)
            val pnam2017 = requireView().findViewById<TextView>(R.id.home_tv_pnam2017)
            val pbu2017 = requireView().findViewById<TextView>(R.id.home_tv_pbu2017)
            val btncheckint = requireView().findViewById<Button>(R.id.home_check_in)
            val btncheckout = requireView().findViewById<Button>(R.id.home_check_out)
            val avatar = requireView().findViewById<CircleImageView>(R.id.home_avatar)
            requestAPIworkday(ngaycong,checkintre,kocheckout,kodu8h,pnam2018,pbu2018,pnam2017,pbu2017,btncheckint,btncheckout,avatar)
        }
    }

// Update AVATAR START
    private fun chooseImgfromGalerry() {
        // Builds the two-item chooser; the camera or gallery opens only when the needed
        // permissions are already granted.
        val builder = AlertDialog.Builder(requireContext())
        setupDialog(builder, NAMESPHOTO)
        builder.show()
    }

    private fun gotoGallery (){
        // ACTION_PICK with an image MIME type; the chosen content URI comes back in
        // onActivityResult as data.data under SELECT_PHOTO.
        val photoPickerIntent = Intent(Intent.ACTION_PICK)
        photoPickerIntent.type = "image/*"
        startActivityForResult(photoPickerIntent, SELECT_PHOTO)
    }

    private fun gotoCamera(){
        // Inserts an empty MediaStore entry first so the camera writes the full-size photo to a
        // known URI instead of returning only a thumbnail.
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, "New Picture")
        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera")
        imageUri = requireActivity().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

        val photoPickerIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        startActivityForResult(photoPickerIntent, OPEN_CAMERA)
    }

    /**
     * Permission checks come before launching. Camera needs read storage first and then camera,
     * while the gallery needs read storage only. When a permission is missing this handler only
     * requests it, so the user has to choose the option again once it is granted.
     */
    private fun setupDialog(builder: AlertDialog.Builder, items: Array<String>) {

        builder.setTitle("Select your action")
        builder.setItems(items, object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, pos: Int) {
                when(items[pos]){
                    "Camera"  -> {
                        if(ActivityCompat.checkSelfPermission(requireContext(),Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
                            // Asking for read and write storage together under SELECT_PHOTO; the
                            // camera permission is asked for on a later tap, only after storage is
                            // granted.
                            ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), SELECT_PHOTO)
                        }
                        else if(ActivityCompat.checkSelfPermission(requireContext(),Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.CAMERA), OPEN_CAMERA)
                        }
                        else{
                            di.dismiss()
                            gotoCamera()
                        }
                    }
                    "Photo Library" -> {
                        if(ActivityCompat.checkSelfPermission(requireContext(),Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), SELECT_PHOTO)
                        } else{
                            di.dismiss()
                            gotoGallery()
                        }
                    }
                }
            }
        })
    }

    /**
     * Turns a picker result into an upload. Gallery results need a non-null intent; camera results
     * do not, since the photo is already at imageUri. Any other code or a cancel leaves uriOrigin
     * null and nothing is uploaded.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        uriOrigin = null
        // Photo Library
        if (requestCode == SELECT_PHOTO && resultCode == RESULT_OK && data != null) {
            uriOrigin = data.data
            imgRotate = 0
        }
        // Camera
        else if (requestCode == OPEN_CAMERA && resultCode == RESULT_OK) {
            uriOrigin = imageUri
            // The rotation is read from the saved camera file through its file-system path;
            // gallery picks always get 0.
            imgRotate = ImageRotationDetectionHelper.getCameraPhotoOrientation(FileUtils.getPath(requireContext(),uriOrigin))
        }
        if (uriOrigin != null) {
            if(!isConnected(requireContext())){
                progress.dismiss()
                AppDialog.showNotificationDialog(getString(R.string.thongbao),getString(R.string.networkFound),requireContext(),null)
            } else{
                // The picture is first rescaled and re-saved through addWatermarkfromUri, and the
                // new MediaStore URI, not the picked one, is what gets uploaded. A null result
                // means the decode or save failed.
                val uri = addWatermarkfromUri(uriOrigin!!,"")
                if (uri == null) requireActivity().toast(getString(R.string.uploadfailed)) else uploadImage(uri)
            }
        }

    }

    /**
     * Decodes the image at uri, scales it so its longer side is 1600 px, draws captionString at
     * the top-left, and saves the result as a new MediaStore image. Returns that image's URI, or
     * null when the stream cannot be decoded or the insert yields no path.
     */
    private fun addWatermarkfromUri(uri: Uri, captionString : String) : Uri? {
        var bitmap: Bitmap? = null
        try {
            // decodeStream returns null for data it cannot decode; the elvis return stops here
            // before any sizes are computed.
            val bitmap1: Bitmap = BitmapFactory.decodeStream(requireContext().contentResolver.openInputStream(uri)) ?: return null
            var bitmapConfig: Bitmap.Config? = bitmap1.config
            // Some decoded bitmaps report no config; ARGB_8888 is used then so createBitmap gets a
            // valid config.
            if (bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888
            }

            //scale the longer side down to 1600 px, keeping the aspect ratio
            var scaledWidth = 0
            var scaledHeight = 0
            val width = bitmap1.width
            val height = bitmap1.height
            val maxSize = 1600f ;
            // Landscape fixes the width and portrait or square fixes the height, and the other
            // side is scaled proportionally with integer division. For example, 4000x3000 becomes
            // 1600x1200 and 3000x4000 becomes 1200x1600. Images smaller than 1600 px are scaled
            // up: 800x600 becomes 1600x1200.
            if (width > height) {
                scaledWidth = maxSize.toInt()
                scaledHeight = height * scaledWidth / width
            } else if (width <= height) {
                scaledHeight = maxSize.toInt()
                scaledWidth = width * scaledHeight / height
            }
            // Filtering is off (false), so the resize uses nearest-neighbour sampling.
            val resizedbitmap1 = Bitmap.createScaledBitmap(bitmap1, scaledWidth, scaledHeight, false)
            // A fresh mutable bitmap is needed because the scaled bitmap is drawn onto a Canvas,
            // which needs a mutable target.
            bitmap = Bitmap.createBitmap(resizedbitmap1.width, resizedbitmap1.height, bitmapConfig)
            val canvas = Canvas(bitmap!!)
            var color = Color.rgb(255, 102, 0)
            canvas.drawBitmap(resizedbitmap1, 0f, 0f, null)
            val paintText = Paint(Paint.ANTI_ALIAS_FLAG)
            paintText.color = color
            paintText.textSize = 50f
            paintText.style = Paint.Style.FILL
            // Shadow with a 5 px radius and offset in black behind the orange caption, so the text
            // stays readable on light photos.
            paintText.setShadowLayer(5f, 5f, 5f, Color.BLACK)
            val rectText = Rect()
            paintText.getTextBounds(captionString, 0, captionString.length, rectText)
            //draw the text in the canvas at the top left corner..
            canvas.drawText(captionString, 0f, rectText.height().toFloat(), paintText)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        val bytes = ByteArrayOutputStream()
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
        // insertImage stores the bitmap in the shared image collection and returns its content URI
        // as a string, or null when the insert fails.
        val path = MediaStore.Images.Media.insertImage(requireContext().contentResolver, bitmap, "Title", null)
        return path?.let { Uri.parse(it) }
    }

    /**
     * Sends the image at uri as a multipart form with api_key, user_id, image_type "avatar" and
     * the file part named avatar.png. The response is handled by UploadImageCallback, which
     * receives this fragment.
     */
    private fun uploadImage(uri: Uri) {
        // The dialog may already be showing from an earlier step, so it is shown only if it is
        // not.
        if(!progress.isShowing) progress.show()
        val file = FileUtils.getFile(requireContext(), uri)
        try {
            val requestFile : RequestBody =
                RequestBody.create(MediaType.parse("image/*"),file)

            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("api_key", apikey)
                .addFormDataPart("user_id", currentUser!!.user_id)
                .addFormDataPart("image_type", "avatar")
                .addFormDataPart("image", "avatar.png", requestFile)
                .build()

            val uploadImageCall = TBWAClient.apiService.upload_image(body)
            uploadImageCall.enqueue(UploadImageCallback(this))
        }catch (e: java.lang.OutOfMemoryError){
            // On OutOfMemoryError while preparing the request, the dialog is closed and the
            // failure toast shown after a 2 s delay.
            Handler().postDelayed({
                progress.dismiss()
                requireActivity().toast(getString(R.string.uploadfailed))
            }, 2000)
            Log.e("_Base", e.message)
        }
    }
// Update AVATAR END
    private  fun fetchDatafromMain(){
        // myData is read once, when the view is created; later changes to the activity's user are
        // not seen until the view is recreated.
        currentUser =(requireActivity() as MainActivity).myData
    }
    private fun fetchEmail(){
        // Runs on a background thread and adds to listEmailBase, the same list the dropdown
        // adapter wraps.
        doAsync {
            val gson = Gson()
            val jsonPostList = MyPreference(requireContext()).getEmailUser()
            val myListType = object : TypeToken<ArrayList<String>>() {}.type
            // The stored preference is a JSON array of strings; the TypeToken keeps the
            // ArrayList<String> element type for Gson.
            val mGEmailLogInfo = gson.fromJson<ArrayList<String>>(jsonPostList, myListType)
            listEmailBase.addAll(mGEmailLogInfo)
        }
    }

    private fun loadCurrentUserLocal (){
        requireView().findViewById<TextView>(R.id.home_fullname).setText(currentUser?.fullname)
    }

    /**
     * Loads the avatar from the URL stored in preferences, cropped to 400x400 px with the
     * placeholder while loading and on error. An empty stored URL leaves the view as it is.
     * updateWorkDay calls this again after storing a new URL.
     */
    fun loadImgOnl (avatar : CircleImageView?){
        val url  = MyPreference(requireContext()).getURLAvatar()
        if(url.length >0){
            PicassoTrustAll.getInstance(requireContext())
                .load(url)
                .resize(400, 400)
                .centerCrop()
                .placeholder(R.drawable.avaholder)
                .error(R.drawable.avaholder)
                .into(avatar)
        }
    }

    private fun loadImgBackgroundOnl (toolbar: Toolbar,avatar : ImageView){
        // Waits 500 ms before reading Singleton.instance.background. Without a background or
        // color, the toolbar uses #18191B; the image view is loaded only when a background URL is
        // present.
        Handler().postDelayed({
            var background = Singleton.instance.background
            var bgColor = background?.color?:"#18191B"
            // Color.parseColor throws IllegalArgumentException for text that is not a valid colour
            // string.
            toolbar.setBackgroundColor(Color.parseColor(bgColor))
            var bgUrl = background?.background ?:""
            if(bgUrl.isNotEmpty()){
                PicassoTrustAll.getInstance(avatar.context)
                    .load(bgUrl)
                    .placeholder(R.drawable.loadingicon)
                    .error(R.drawable.backgroundhome)
                    .into(avatar)
            }
        }, 500)

    }

    /**
     * Fetches the server time and continues with action, which must be exactly "Check-in" or
     * "Check-out"; any other value only closes the dialog. Location 0 opens the note dialog for
     * that action; any other location sends the request at once with an empty note.
     */
    private fun requestAPITimeServer(action : String ){
        progress.show()
        TBWAClient.apiService.get_time_server(apikey).enqueue(object : Callback<TBWAResponseTime<String>> {
            override fun onResponse(call: Call<TBWAResponseTime<String>>, response: Response<TBWAResponseTime<String>>?) {
                // Responses can arrive after the fragment is detached; returning here avoids
                // getString and requireContext on a fragment without a host.
                if (activity == null) return
                timeServer = response?.body()?.date_time
                // Resetting timeEdited to the server time means a check-out starts out unedited,
                // so requestAPIcheckout sends an empty time unless the user picks another one.
                timeEdited = timeServer
                // A missing body is handled as a failure: the dialog closes and the error is
                // logged, with no message shown to the user.
                if(response?.body() == null) return onFailure(call, null)
                if(response?.body()?.location == 0){
                    progress.dismiss()
                    if(action== "Check-in"){
                        showDialogCheckin(action)
                    }
                    else if(action== "Check-out"){
                        showDialogCheckout(action,timeServer)
                    }
                } else{
                    progress.dismiss()
                    if(action== "Check-in"){
                        Log.e("_Base","Check-in")
                        requestAPIcheckin("")
                    }
                    else if(action== "Check-out"){
                        Log.e("_Base","Check-out")
                        requestAPIcheckout("")
                    }
                }
            }

            override fun onFailure(call: Call<TBWAResponseTime<String>>, t: Throwable?) {
                if (activity == null) return
                progress.dismiss()
                Log.e("_Base", t?.localizedMessage.toString())
            }
        })
    }

    /**
     * Renders a work day. Every figure is formatted with up to four decimals, the check-in button
     * and isCheckIn follow time_checkin, and the check-out label follows time_checkout. When
     * online, it also stores the user's image URLs in preferences and reloads the avatar. A null
     * work day changes nothing.
     */
    private fun updateWorkDay(data: WorkDay?,
                              ngaycong: TextView?,
                              checkintre:TextView?,
                              kocheckout:TextView?,
                              kodu8h:TextView?,
                              pnam2018:TextView?,
                              pbu2018:TextView?,
                              pnam2017:TextView?,
                              pbu2017:TextView?,
                              btncheckint: Button?,
                              btncheckout: Button?,
                              avatar: CircleImageView
    ){
        if(data ==null) return
        // "#.####" drops trailing zeros and keeps at most four decimals: 21.5 shows "21.5", 3.0
        // shows "3", and 0.123456 shows "0.1235".
        val g = DecimalFormat("#.####")
        val ng = g.format(data!!.ngaycong)
        val cki = g.format(data!!.checkintre)
        val cko = g.format(data!!.kocheckout)
        val duoi8 = g.format(data!!.duoi8h)
        // The "new" leave values go to the views named 2018 and the "old" values to those named
        // 2017.
        val pnam18 = g.format(data!!.phep_nam_new)
        val pnam17 = g.format(data!!.phep_nam_old)
        val pbu18 = g.format(data!!.phep_bu_new)
        val pbu17 = g.format(data!!.phep_bu_old)
        ngaycong?.text = ng
        checkintre?.text = cki
        kocheckout?.text = cko
        kodu8h?.text = duoi8
        pnam2018?.text =pnam18
        pnam2017?.text = pnam17
        pbu2018?.text = pbu18
        pbu2017?.text = pbu17
        val _ck_in :  String ? = data?.time_checkin
        val _ck_out : String ? = data?.time_checkout
        // Only the exact empty string counts as not checked in. Any other value, null included,
        // disables the check-in button, shows that value as its label and sets isCheckIn.
        if( _ck_in =="" ){
            isCheckIn = false
            btncheckint?.isEnabled = true
            btncheckint?.alpha = 1.toFloat()
            btncheckint?.text = "CHECK IN"
        }
        else{
            isCheckIn = true
            btncheckint?.isEnabled = false
            // A slightly lowered alpha is the only visual sign that check-in is already done,
            // besides the disabled state.
            btncheckint?.alpha = 0.9.toFloat()
            btncheckint?.text = _ck_in
        }
        if( _ck_out =="" ){
            btncheckout?.text = "CHECK OUT"
        }
        else{
            btncheckout?.text = _ck_out
        }
        // The URL refresh and avatar reload run only while connected, so an offline redraw from
        // the cache keeps the stored URLs.
        val loadIMG = if(isConnected(requireContext())){
            progress.show()
            true
        } else false
        if(loadIMG){
            val uid  =currentUser?.user_id
            val avatar_url : String? = data!!.avatar
            val frontID_url : String? = data!!.front_identity_card
            val backID_url : String? = data!!.back_identity_card
            val portrait_url : String? = data!!.portrait
            val signature_url : String? = data!!.signature
            val outMyPref = MyPreference(requireContext())
            // Each URL is stored as user id, slash and file name. For example, user 12 and avatar
            // a.jpg give "12/a.jpg"; a null field is written as the text "null".
            outMyPref.setURLAvatar("$uid/$avatar_url")
            outMyPref.setURLFront("$uid/$frontID_url")
            outMyPref.setURLBack("$uid/$backID_url")
            outMyPref.setURLPortraint("$uid/$portrait_url")
            outMyPref.setURLSignature("$uid/$signature_url")
            loadImgOnl(avatar)
            progress.dismiss()
        }
    }

    /**
     * Note dialog for check-in, used when the server reports location 0. The dialog closes before
     * the note is checked, so a blank note only shows a toast and the user has to start the
     * check-in again.
     */
    private fun showDialogCheckin(name: String ) {
        val confirmDialogLayout =  Dialog(requireContext())
        confirmDialogLayout.requestWindowFeature(Window.FEATURE_NO_TITLE)
        confirmDialogLayout.setContentView(R.layout.confirm_edittext_dialog)
        val titleconfirm = confirmDialogLayout.findViewById<TextView>(R.id.edittext_title_confirm)
        titleconfirm.setText("You're $name at:\n$timeServer")
        val btnConfirm = confirmDialogLayout.findViewById<Button>(R.id.edittext_confirmButton)
        val btnCancel = confirmDialogLayout.findViewById<Button>(R.id.edittext_cancelButton)
        btnConfirm.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                confirmDialogLayout.dismiss()
                val edittext = confirmDialogLayout.findViewById<EditText>(R.id.edittext_text_confrm)
                val text = edittext.text.toString()
                if(text.isBlank()){
                    requireActivity().toast( getString(R.string.noteisrequired))
                } else {
                    if(!isConnected(requireContext())){
                        AppDialog.showNotificationDialog(getString(R.string.thongbao),getString(R.string.networkFound),requireContext(),null)
                    } else{
                        requestAPIcheckin(text)
                    }
                }
            }
        })
        btnCancel.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                confirmDialogLayout.dismiss()
            }
        })
        confirmDialogLayout.show()
    }

   // Check Out
    fun showDialogCheckout(name: String , time : String? ) {
        var timeDialog = Dialog(requireContext())
        timeDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        timeDialog!!.setContentView(R.layout.confirm_edittextbutton_dialog)
        val titleconfirm = timeDialog!!.findViewById<TextView>(R.id.edittextbtn_title_confirm)
        titleconfirm.setText("You're $name at:\n$time")
        val btnConfirm = timeDialog!!.findViewById<Button>(R.id.edittextbtn_confirmButton)
        val btnCancel = timeDialog!!.findViewById<Button>(R.id.edittextbtn_cancelButton)
        timeDialog.findViewById<TextView>(R.id.edittextbtn_title_confirm)
            .setOnClickListener((object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Both pickers start from the device's current date and time, not from
                    // timeServer.
                    val dateobj = Calendar.getInstance()
                    val datePickerDialog = DatePickerDialog(requireContext(),
                        DatePickerDialog.OnDateSetListener { datePicker, year, month, day ->
                            TimePickerDialog(
                                context,
                                TimePickerDialog.OnTimeSetListener { timePicker, hour, minute ->
                                    timeEdited =
                                        ("$day/${month + 1}/$year $hour:$minute:00")
                                    // The result is built without zero padding, and the month is
                                    // shifted because DatePicker months start at 0. For example,
                                    // day 5, month index 2, hour 9 and minute 7 in year Y give
                                    // "5/3/Y 9:7:00".
                                    titleconfirm.setText(timeEdited)
                                },
                                dateobj.getTime().hours, dateobj.getTime().minutes, true
                            ).show()
                        },
                        dateobj.get(Calendar.YEAR),
                        dateobj.get(Calendar.MONTH),
                        dateobj.get(Calendar.DAY_OF_MONTH)
                    ).show()
                }
            }))

        btnConfirm.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                timeDialog.dismiss()
                val edittext = timeDialog.findViewById<EditText>(R.id.edittextbtn_text_confrm)
                val text = edittext.text.toString()
                if(text.isBlank()){
                    requireActivity().toast( getString(R.string.noteisrequired))
                } else {
                    if(!isConnected(requireContext())){
                        AppDialog.showNotificationDialog(getString(R.string.thongbao),getString(R.string.networkFound),requireContext(),null)
                    } else{
                        // When the check on the edited and server times returns false, a toast is
                        // shown and nothing is sent.
                        if(!DateUtils.CheckDatesTime(timeEdited,timeServer)){
                            requireActivity().toast("Selected time required is less than current time." )
                        }else{
                            requestAPIcheckout(text)
                        }
                    }
                }
            }
        })
        btnCancel.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                timeDialog.dismiss()
            }
        })
        timeDialog.show()
    }

    /**
     * Requests the user's work day. A non-null data object is rendered through updateWorkDay and
     * written as JSON to the private file ListWorkDayHome_<username>.txt, which fetchWorkDay reads
     * when offline. A failure is only logged, so the screen keeps its previous figures.
     */
    private fun requestAPIworkday(ngaycong: TextView, checkintre:TextView, kocheckout:TextView, kodu8h:TextView, pnam2018:TextView,
                                  pbu2018:TextView, pnam2017:TextView, pbu2017:TextView,btncheckint: Button,btncheckout: Button,avatar: CircleImageView
    ){
        TBWAClient.apiService.userworkday(apikey,currentUser!!.user_id).enqueue(object : Callback<TBWAResponse<WorkDay>> {
            override fun onResponse(call: Call<TBWAResponse<WorkDay>>, response: Response<TBWAResponse<WorkDay>>?) {
                if (activity == null) return
                val data = response?.body()?.data
                if(data != null){
                    userWorkDay = data
                    Log.e("_Base",userWorkDay.toString())
                    updateWorkDay(userWorkDay, ngaycong,checkintre, kocheckout,kodu8h,pnam2018,pbu2018,pnam2017,pbu2017,btncheckint,btncheckout,avatar)
                    val gson = Gson()
                    // Gson writes compact JSON on one line, which is what lets readFromFile read
                    // only the first line back.
                    val jsonPostList = gson.toJson(response?.body()?.data)
                    writeToFile("ListWorkDayHome_${currentUser?.username}",jsonPostList)
                }
            }
            override fun onFailure(call: Call<TBWAResponse<WorkDay>>, t: Throwable?) {
                Log.e("_Base", t?.localizedMessage)
            }
        })
    }

    /**
     * Offline counterpart of requestAPIworkday: it parses the cached JSON for the current username
     * and renders it. A missing or empty file produces an empty string, so nothing changes on
     * screen.
     */
    private fun fetchWorkDay(ngaycong: TextView, checkintre:TextView, kocheckout:TextView, kodu8h:TextView, pnam2018:TextView,
                             pbu2018:TextView, pnam2017:TextView, pbu2017:TextView,btncheckint: Button,btncheckout: Button,avatar: CircleImageView
    ){
       val jsonstring =  readFromFile("ListWorkDayHome_${currentUser?.username}")
        if(jsonstring.isNotEmpty()){
            userWorkDay= Gson().fromJson(jsonstring, WorkDay::class.java)
            updateWorkDay(userWorkDay, ngaycong, checkintre, kocheckout,kodu8h,pnam2018,pbu2018,pnam2017,pbu2017,btncheckint,btncheckout,avatar)
        }
    }

    /**
     * MODE_PRIVATE writes to the app's internal files and replaces any earlier content with the
     * same name, so only the latest work day is kept.
     */
    private fun writeToFile(fileName: String, data: String?) {
        try {
            val outputStreamWriter = OutputStreamWriter(requireContext().openFileOutput("$fileName.txt", Context.MODE_PRIVATE))
            outputStreamWriter.write(data)
            outputStreamWriter.close()
        } catch (e: IOException) {
            Log.e("_Base", "File write failed: " + e.toString())
        }
    }

    /**
     * Returns the first line of the app-private file "<fileName>.txt", or "" when the file is
     * missing or unreadable. Those error paths also close the shared progress dialog.
     */
    private fun readFromFile(fileName: String): String {
        var ret = ""
        try {
            val inputStream = requireContext().openFileInput("$fileName.txt")
            if (inputStream != null) {
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                val stringBuilder = StringBuilder()
                // Only one line is read; this matches the single-line JSON written by writeToFile.
                var receiveString = bufferedReader.readLine()
                if (receiveString != null) {
                    stringBuilder.append(receiveString)
                }
                inputStream.close()
                ret = stringBuilder.toString()
            }
        } catch (e: FileNotFoundException) {
            progress.dismiss()
            Log.e("_Base", "File not found: $e")
        } catch (e: IOException) {
            progress.dismiss()
            Log.e("_Base", "Can not read file: $e")
        }
        return ret
    }

    /**
     * Returns true when the mobile network reports CONNECTED. Otherwise it returns true only if
     * Wi-Fi info exists and is CONNECTED; any other transport counts as offline.
     */
    fun isConnected( ctx : Context): Boolean {
        val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).state == NetworkInfo.State.CONNECTED) {
            return true
        } else if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null) {
            return false
        } else if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).state != NetworkInfo.State.CONNECTED) {
            return false
        }
        return true
    }

    /**
     * Sends the check-in with two empty strings, the note, the app version string and IMEI. Status
     * 1 reloads the work day so the button and isCheckIn update. Every status shows the server
     * message, and a missing body falls back to the generic failure dialog.
     */
    private fun requestAPIcheckin(note : String ){
        if(!progress.isShowing) progress.show()
        val version = getString(R.string.version_app)
        TBWAClient.apiService.usercheckin(apikey, currentUser!!.user_id,"","",note, version, IMEI).enqueue(object : Callback<TBWAResponse<User>> {
            override fun onResponse(call: Call<TBWAResponse<User>>, response: Response<TBWAResponse<User>>?) {
                if (activity == null) return
                val body = response?.body()
                if (body != null) {
                    var status: Int = body.status
                    var message : String?  = body.message
                    when (status){
                        0 -> {
                            progress.dismiss()
                            AppDialog.showNotificationDialog(getString(R.string.thongbao),message,requireContext(),null)
                        }
                        1 ->{
                            val ngaycong = requireView().findViewById<TextView>(R.id.home_tv_ngaycong)
                            val checkintre =  requireView().findViewById<TextView>(R.id.home_tv_checkintre)
                            val kocheckout = requireView().findViewById<TextView>(R.id.home_tv_khongcheckout)
                            val kodu8h = requireView().findViewById<TextView>(R.id.home_tv_kodu8h)
                            val pnam2018 = requireView().findViewById<TextView>(R.id.home_tv_pnam2018)
                            val pbu2018 = requireView().findViewById<TextView>(R.id.home_tv_pbu2018)
                            val pnam2017 = requireView().findViewById<TextView>(R.id.home_tv_pnam2017)
                            val pbu2017 = requireView().findViewById<TextView>(R.id.home_tv_pbu2017)
                            val btncheckint = requireView().findViewById<Button>(R.id.home_check_in)
                            val btncheckout = requireView().findViewById<Button>(R.id.home_check_out)
                            val avatar = requireView().findViewById<CircleImageView>(R.id.home_avatar)
                            requestAPIworkday(ngaycong,checkintre,kocheckout,kodu8h,pnam2018,pbu2018,pnam2017,pbu2017,btncheckint,btncheckout,avatar)
                            progress.dismiss()
                            AppDialog.showNotificationDialog(getString(R.string.thongbao),message,requireContext(),null)
                        }
                        else ->{
                            progress.dismiss()
                            AppDialog.showNotificationDialog(getString(R.string.thongbao),message,requireContext(),null)
                        }
                    }
                } else onFailure(call, null)
            }
            override fun onFailure(call: Call<TBWAResponse<User>>, t: Throwable?) {
                if (activity == null) return
                progress.dismiss()
                AppDialog.showNotificationDialog(getString(R.string.thongbao),getString(R.string.refreshfailed),requireContext(),null)
            }
        })
    }

    private fun requestAPIcheckout(note : String ){
        if(!progress.isShowing) progress.show()
        val timeedit = ""
        // The time is sent only when the user picked a different one. An unedited check-out, where
        // timeEdited still equals timeServer, sends "", as does a null timeEdited.
        val time = if(timeEdited != timeServer) {
            timeEdited?: timeedit
        } else timeedit
        TBWAClient.apiService.usercheckout(apikey, currentUser!!.user_id,"","",note,time).enqueue(object : Callback<TBWAResponseOT<User>> {
            override fun onResponse(call: Call<TBWAResponseOT<User>>, response: Response<TBWAResponseOT<User>>?) {
                if (activity == null) return
                val body = response?.body()
                if (body != null) {
                    val status = body.status
                    val message : String?  = body.message
                    // Missing OT fields default to 0 and "", so a response without them is treated
                    // as a check-out that is not overtime.
                    var is_OT = body.is_ot?:0
                    var user_timekeeping_id = body.user_timekeeping_id?:0
                    var notice_ot = body.notice_ot?:""
                    when(status){
                        1 -> {
                            val ngaycong = requireView().findViewById<TextView>(R.id.home_tv_ngaycong)
                            val checkintre =  requireView().findViewById<TextView>(R.id.home_tv_checkintre)
                            val kocheckout = requireView().findViewById<TextView>(R.id.home_tv_khongcheckout)
                            val kodu8h = requireView().findViewById<TextView>(R.id.home_tv_kodu8h)
                            val pnam2018 = requireView().findViewById<TextView>(R.id.home_tv_pnam2018)
                            val pbu2018 = requireView().findViewById<TextView>(R.id.home_tv_pbu2018)
                            val pnam2017 = requireView().findViewById<TextView>(R.id.home_tv_pnam2017)
                            val pbu2017 = requireView().findViewById<TextView>(R.id.home_tv_pbu2017)
                            val btncheckint = requireView().findViewById<Button>(R.id.home_check_in)
                            val btncheckout = requireView().findViewById<Button>(R.id.home_check_out)
                            val avatar = requireView().findViewById<CircleImageView>(R.id.home_avatar)
                            requestAPIworkday(ngaycong,checkintre,kocheckout,kodu8h,pnam2018,pbu2018,pnam2017,pbu2017,btncheckint,btncheckout,avatar)
                            progress.dismiss()
                            // An is_ot of exactly 1 replaces the plain message with the overtime
                            // dialog, which needs user_timekeeping_id to register the overtime.
                            if(is_OT ==1){
                                showCheckOutOTDialog(requireContext(),notice_ot,user_timekeeping_id)
                            } else{
                                AppDialog.showNotificationDialog(getString(R.string.thongbao),message,requireContext(),null)
                            }
                        }
                        else ->{
                            progress.dismiss()
                            AppDialog.showNotificationDialog(getString(R.string.thongbao),message,requireContext(),null)
                        }
                    }
                } else onFailure(call, null)
            }
            override fun onFailure(call: Call<TBWAResponseOT<User>>, t: Throwable?) {
                if (activity == null) return
                progress.dismiss()
                AppDialog.showNotificationDialog(getString(R.string.thongbao),getString(R.string.refreshfailed),requireContext(),null)
            }
        })
    }

    /**
     * Posts the overtime record built by showCheckOutOTDialog as a JSON string. Status 1 reloads
     * the work day and opens OverTimeActivity; other statuses show the server message, and a
     * missing body falls back to the generic failure dialog.
     */
    private fun requestAPIAddOT(apikey : String, data : String){
        Log.e("_Base",data)
        if(!progress.isShowing) progress.show()
        TBWAClient.apiService.insertOT(apikey,data).enqueue(object : Callback<TBWAResponse<String>> {
            override fun onResponse(call: Call<TBWAResponse<String>>, response: Response<TBWAResponse<String>>?) {
                if (activity == null) return
                val body = response?.body()
                if (body != null) {
                    val status = body.status
                    val message : String?  = body.message
                    when(status){
                        1 -> {
                            progress.dismiss()
                            val ngaycong = requireView().findViewById<TextView>(R.id.home_tv_ngaycong)
                            val checkintre =  requireView().findViewById<TextView>(R.id.home_tv_checkintre)
                            val kocheckout = requireView().findViewById<TextView>(R.id.home_tv_khongcheckout)
                            val kodu8h = requireView().findViewById<TextView>(R.id.home_tv_kodu8h)
                            val pnam2018 = requireView().findViewById<TextView>(R.id.home_tv_pnam2018)
                            val pbu2018 = requireView().findViewById<TextView>(R.id.home_tv_pbu2018)
                            val pnam2017 = requireView().findViewById<TextView>(R.id.home_tv_pnam2017)
                            val pbu2017 = requireView().findViewById<TextView>(R.id.home_tv_pbu2017)
                            val btncheckint = requireView().findViewById<Button>(R.id.home_check_in)
                            val btncheckout = requireView().findViewById<Button>(R.id.home_check_out)
                            val avatar = requireView().findViewById<CircleImageView>(R.id.home_avatar)
                            requestAPIworkday(ngaycong,checkintre,kocheckout,kodu8h,pnam2018,pbu2018,pnam2017,pbu2017,btncheckint,btncheckout,avatar)
                            val i = Intent (requireContext(), OverTimeActivity::class.java)
                            val options = ActivityOptions.makeCustomAnimation(requireContext(),
                                R.anim.tooltip_enter, R.anim.tooltip_exit)
                            startActivity(i, options.toBundle())
                        }
                        else ->{
                            progress.dismiss()
                            AppDialog.showNotificationDialog(getString(R.string.thongbao),message,requireContext(),null)
                        }
                    }
                } else onFailure(call, null)
            }
            override fun onFailure(call: Call<TBWAResponse<String>>, t: Throwable?) {
                if (activity == null) return
                progress.dismiss()
                AppDialog.showNotificationDialog(getString(R.string.thongbao),getString(R.string.refreshfailed),requireContext(),null)
            }
        })
    }

    /**
     * Shows the overtime dialog with the email dropdown. Its listener packs note, project, email
     * and the timekeeping id into one JSON object and passes it to requestAPIAddOT. For example,
     * id 57 is written as the string "57", not as a number.
     */
    private fun showCheckOutOTDialog (context: Context,title :String , user_timekeeping_id : Int){
        AppDialog.showCheckOutOTDialog(context,title,"Start OT",adapter, object: AppDialog.Companion.DataListener {
            override fun dataCheckOut(note: String, project: String, email: String) {
                // Checked when the dialog reports data, not when it opens, so going offline in the
                // meantime shows a toast and sends nothing.
                if (!isConnected(context)) {
                    requireActivity().toast( getString(R.string.networkFound))
                } else{
                    val jsonobj = JSONObject()
                    jsonobj.put("user_timekeeping_id", user_timekeeping_id.toString())
                    jsonobj.put("note", note)
                    jsonobj.put("project", project)
                    jsonobj.put("email", email)
                    requestAPIAddOT(apikey,jsonobj.toString())
                }
            }
        })
    }

    /**
     * Four-digit year of the device clock, used only for the leave labels in onCreateView.
     */
    private fun currentYear(): String{ return SimpleDateFormat("yyyy").format(Date()) }
}
