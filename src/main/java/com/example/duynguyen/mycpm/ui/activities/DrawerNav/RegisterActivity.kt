/*
 * Runs a registration screen that collects full name, email, phone and user code, plus an optional
 * avatar taken from the gallery or the camera. Picking an avatar opens a chooser dialog and checks
 * permissions first. The returned image is rescaled so its long side is 1600 px, drawn with a
 * caption, and saved to MediaStore; its new Uri is kept in uriOrigin. When the register button is
 * tapped, the fields and connectivity are checked. The presence of uriOrigin then picks one of two
 * multipart requests to the same userregister endpoint. Each request shows the progress dialog,
 * and every response path dismisses it again.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.util.Log
import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.retrofit.models.User
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.example.duynguyen.mycpm.ui.utils.FileUtils
import com.example.duynguyen.mycpm.ui.utils.Singleton
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import kotlinx.android.synthetic.main.activity_register.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.jetbrains.anko.toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity : BaseActivity() {
    /**
     * Created in onCreate, so it must exist before either request method runs; a request shows it
     * and every callback or catch branch dismisses it.
     */
    private lateinit var progress: ProgressDialog
    /**
     * setupDialog matches on these exact strings, so renaming an entry here without changing its
     * when branch makes that choice do nothing.
     */
    private val NAMESPHOTO = arrayOf("Photo Library", "Camera")
    /**
     * Used both as the startActivityForResult code for the gallery and as the request code for
     * storage permission requests.
     */
    private val SELECT_PHOTO = 10
    private val OPEN_CAMERA = 11
    /**
     * Uri of the processed avatar copy, or null when no avatar is set; the click handler uses it
     * to choose between the image and no-image requests.
     */
    private var uriOrigin:Uri? = null
    /**
     * MediaStore entry created just before the camera starts; the camera writes the photo there,
     * and onActivityResult reads it back from this field.
     */
    private var imageUri: Uri? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        progress = ProgressDialog(this)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))
        // background
        val background = Singleton.instance.background
        val toolbarUserDetail = findViewById<Toolbar>(R.id.toolbarUserDetail)
        // Falls back to the dark default when the Singleton has no background or the background
        // has no color; a string Color.parseColor cannot parse throws here.
        val maubackgound = background?.color ?: "#18191B"
        toolbarUserDetail.setBackgroundColor(Color.parseColor(maubackgound))

        val dialogphoto = Dialog(this)

        register_back.setOnClickListener {
            onBackPressed()
        }
        register_avatar.setOnClickListener {
            chooseImgfromGalerry()
        }
        register_button.setOnClickListener {
            val fullname = register_fullname.text
            val email = register_email.text
            val phone = register_phone.text
            val usercode = register_usercode.text


                // isNotBlank treats whitespace-only input as empty, which is stricter than the
                // isNotEmpty checks inside the request methods, so those checks always pass for
                // calls made from here.
                if (fullname.isNotBlank() && email.isNotBlank() && phone.isNotBlank() && usercode.isNotBlank()) {
                    // return@setOnClickListener leaves only this lambda, so no request is built
                    // while offline.
                    if (!isConnected(this@RegisterActivity)) {
                        val title = getString(R.string.thongbao)
                        val mesgs = getString(R.string.networkFound)
                        AppDialog.showNotificationDialog(title,mesgs,this,null)
                        return@setOnClickListener
                    }
                    // With an avatar the image part is added; both branches post to the same
                    // userregister call.
                    if (uriOrigin != null) {
                        requestAPIregister(uriOrigin!!)

                    } else{
                        requestAPIregisternoimg()
                    }
                }
            else {
                val mesgs = getString(R.string.textrequired)
                val title = getString(R.string.thongbao)
                AppDialog.showNotificationDialog(title, mesgs, this, null)
            }


        }

    }

    private fun requestAPIregister(uri: Uri) {
        // The Uri is turned into a File before any validation, so this lookup runs even when the
        // email check later rejects the input.
        val file = FileUtils.getFile(this,uri)
        val fullname = register_fullname.text.toString()
        val email = register_email.text.toString()
        val telephone = register_phone.text.toString()
        val usercode = register_usercode.text.toString()
        if (fullname.isNotEmpty() && email.isNotEmpty() && telephone.isNotEmpty() && usercode.isNotEmpty()){
            // An invalid email only shows a toast and returns before the progress dialog is shown,
            // so nothing needs dismissing.
            if (!isValidEmail(email)) {
                toast(getString(R.string.login_email_validator))
                return
            }

            // The guard avoids calling show on a dialog that is already visible, for example after
            // a quick second tap.
            if (!progress.isShowing) {
                progress.show()
            }
            val builder: MultipartBody
            try {
                // Builds a multipart form with the text fields and the avatar file as a part named
                // image, with image_type set to avatar.
                builder = MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("api_key", apikey)
                        .addFormDataPart("fullname",fullname)
                        .addFormDataPart("email", email)
                        .addFormDataPart("telephone",telephone)
                        .addFormDataPart("usercode",usercode)
                        .addFormDataPart("image_type", "avatar")
                        .addFormDataPart("image", "avatar.png", RequestBody.create(MediaType.parse("image/*"), file))
                        .build()
                val apiservive = TBWAClient.apiService
                val registerCall = apiservive.userregister(builder)
                // enqueue is asynchronous and Retrofit on Android delivers these callbacks on the
                // main thread, so the views and the dialog can be touched directly inside them.
                registerCall.enqueue(object : Callback<TBWAResponse<User>> {


                    override fun onResponse(call: Call<TBWAResponse<User>>?, response: Response<TBWAResponse<User>>?) {
                        // Status 0 shows the server message, and status 1 shows it and clears the form
                        // once the user confirms; no body with a status shows the failure toast.
                        if (response?.body()?.status != null){
                            // A status other than 0 or 1 dismisses the progress dialog but shows
                            // nothing else.
                            val status = response.body()?.status
                            val message = response.body()?.message
                            progress.dismiss()
                            when (status) {
                                0 -> {

                                    AppDialog.showNotificationDialog(getString(R.string.thongbao),message!!,this@RegisterActivity,null)
                                }
                                1 -> {
                                    // After a successful registration the form is reset only when
                                    // the user confirms the dialog, and clearing uriOrigin makes
                                    // the next submission go without an image.
                                    AppDialog.showNotificationDialog(getString(R.string.thongbao),message!!,this@RegisterActivity,object : AppDialog.Companion.ConfirmListener{
                                        override fun onConfirm() {
                                            register_avatar.setImageResource(R.drawable.user)
                                            uriOrigin = null
                                            register_fullname.setText("")
                                            register_email.setText("")
                                            register_phone.setText("")
                                            register_usercode.setText("")
                                        }

                                    })
                                }

                            }
                        } else {
                            progress.dismiss()
                            toast(getString(R.string.refreshfailed))
                        }
                    }

                    override fun onFailure(call: Call<TBWAResponse<User>>?, t: Throwable?) {
                        // The dismiss and the toast are posted 2000 ms later, so the spinner stays
                        // up for two more seconds after a network failure.
                        Handler().postDelayed({
                            progress.dismiss()
                            toast(getString(R.string.refreshfailed))
                        }, 2000)
                        Log.e("dofidofiodffail",t?.localizedMessage)
                    }

                })

            }catch (e:OutOfMemoryError){
                Handler().postDelayed({
                    progress.dismiss()
                    toast(getString(R.string.refreshfailed))
                },2000)
                Log.e("Error",e.message)
            } catch (e: Exception) {
                Handler().postDelayed({
                    progress.dismiss()
                    toast(getString(R.string.refreshfailed))
                },2000)
                Log.e("Error",e.message)
            }
        }
        else{
            // Shown only when a field is empty, which the click handler's stricter blank check
            // already rules out before this method is called.
            toast("Vui lòng nhập đầy đủ thông tin.")
        }




    }

    /**
     * Same request as requestAPIregister without the image_type and image parts; it is called only
     * when uriOrigin is null.
     */
    private fun requestAPIregisternoimg() {

        val fullname = register_fullname.text.toString()
        val email = register_email.text.toString()
        val telephone = register_phone.text.toString()
        val usercode = register_usercode.text.toString()
        if (fullname.isNotEmpty() && email.isNotEmpty() && telephone.isNotEmpty() && usercode.isNotEmpty()){
            if (!isValidEmail(email)) {
                toast(getString(R.string.login_email_validator))
                return
            }

            if (!progress.isShowing) {
                progress.show()
            }
            val builder: MultipartBody
            try {
                builder = MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("api_key", apikey)
                        .addFormDataPart("fullname",fullname)
                        .addFormDataPart("email", email)
                        .addFormDataPart("telephone",telephone)
                        .addFormDataPart("usercode",usercode)
                        .build()
                val apiservive = TBWAClient.apiService
                val registerCall = apiservive.userregister(builder)
                registerCall.enqueue(object : Callback<TBWAResponse<User>> {


                    override fun onResponse(call: Call<TBWAResponse<User>>?, response: Response<TBWAResponse<User>>?) {
                        if (response?.body()?.status != null){
                            val status = response.body()?.status
                            val message = response.body()?.message
                            progress.dismiss()
                            when (status) {
                                0 -> {

                                    AppDialog.showNotificationDialog(getString(R.string.thongbao),message!!,this@RegisterActivity,null)
                                }
                                1 -> {
                                    // uriOrigin needs no reset here because this path runs only
                                    // when it is already null.
                                    AppDialog.showNotificationDialog(getString(R.string.thongbao),message!!,this@RegisterActivity,object : AppDialog.Companion.ConfirmListener{
                                        override fun onConfirm() {
                                            register_avatar.setImageResource(R.drawable.user)
                                            register_fullname.setText("")
                                            register_email.setText("")
                                            register_phone.setText("")
                                            register_usercode.setText("")
                                        }

                                    })
                                }

                            }
                        } else {
                            progress.dismiss()
                            toast(getString(R.string.refreshfailed))
                        }
                    }

                    override fun onFailure(call: Call<TBWAResponse<User>>?, t: Throwable?) {
                        Handler().postDelayed({
                            progress.dismiss()
                            toast(getString(R.string.refreshfailed))
                        }, 2000)
                        Log.e("dofidofiodffail",t?.localizedMessage)
                    }

                })

            }catch (e:OutOfMemoryError){
                Handler().postDelayed({
                    progress.dismiss()
                    toast(getString(R.string.refreshfailed))
                },2000)
                Log.e("Error",e.message)
            } catch (e: Exception) {
                Handler().postDelayed({
                    progress.dismiss()
                    toast(getString(R.string.refreshfailed))
                },2000)
                Log.e("Error",e.message)
            }
        }
        else{
            toast(getString(R.string.textrequired))
        }




    }

    /**
     * Builds the source chooser; setupDialog adds the title and item actions before the dialog is
     * shown.
     */
    private fun chooseImgfromGalerry() {
        var dialog = AlertDialog.Builder(this)

        setupDialog(dialog, NAMESPHOTO)

        dialog.show()


    }

    private fun gotoGallery() {
        // ACTION_PICK with an image type returns the chosen item's Uri in the result intent's
        // data.
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"


        startActivityForResult(intent, SELECT_PHOTO)
    }

    private fun gotoCamera() {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, "New Picture")
        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera")
        // Inserts an empty image row first so that its Uri can be passed as EXTRA_OUTPUT; the
        // camera writes the full photo into that row instead of returning it in the result intent.
        imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)

        startActivityForResult(intent, OPEN_CAMERA)
    }

    private fun setupDialog(builder: AlertDialog.Builder, names: Array<String>) {
        builder.setTitle("Select your action")


        // which is the index into names, so the when below matches on the label text rather than
        // on the position.
        builder.setItems(names, DialogInterface.OnClickListener { dialog, which ->
            // The 'which' argument contains the index position
            // of the selected item



            when (names[which]) {
                "Camera" -> {
                    // Camera needs storage permission first, then camera permission; when either
                    // is missing, only the permission request is made, and the user has to pick
                    // Camera again after granting it.
                    if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // This storage request reuses SELECT_PHOTO as its code even though the
                        // Camera item was chosen.
                        ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE), SELECT_PHOTO)
                    } else {
                        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA), OPEN_CAMERA)
                        } else {
                            dialog.dismiss()

                            gotoCamera()
                        }
                    }


                }
                "Photo Library" -> {
                    // A missing storage permission only triggers the request; the gallery opens on
                    // a later tap once the permission is granted.
                    if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE), SELECT_PHOTO)
                    } else {
                        dialog.dismiss()

                        gotoGallery()

                    }
                }
            }


        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The gallery result must carry data, because the picked Uri comes only from the intent.
        if (requestCode == SELECT_PHOTO && resultCode == Activity.RESULT_OK && data != null) {

            uriOrigin = data?.data

            // Passing an empty caption means no visible text is drawn; the result is a fresh
            // MediaStore copy, or null if nothing could be saved.
            uriOrigin = addWatermarkfromUri(data?.data!!, "")

            register_avatar.setImageURI(uriOrigin)
        }
        else if (requestCode == OPEN_CAMERA && resultCode == Activity.RESULT_OK) {

            uriOrigin = addWatermarkfromUri(imageUri!!, "")


            register_avatar.setImageURI(uriOrigin)



        }

    }



    /**
     * Decodes the image at uri, scales it so the longer side is 1600 px, and draws captionString
     * at the top-left in orange with a black shadow. It then saves the result as a new MediaStore
     * image and returns that image's Uri.
     */
    private fun addWatermarkfromUri(uri: Uri, captionString: String): Uri? {


        var bitmap: Bitmap? = null
        try {

            // use closes the input stream after decoding; BitmapFactory returns null for data it
            // cannot decode.
            bitmap = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
            var bitmapConfig = bitmap.config
            // set default bitmap config if none
            if (bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888
            }
            // resource bitmaps are imutable,
            // so we need to convert it to mutable one

            val wNew: Int
            val hNew: Int
            // Keeps the aspect ratio with integer division: 4000x3000 gives
            // 1600x(3000*1600/4000)=1600x1200, 3000x4000 gives 1200x1600, and a square becomes
            // 1600x1600. Smaller images are enlarged the same way.
            val maxLong = 1600
            val wOld = bitmap!!.width
            val hOld = bitmap.height
            if (wOld > hOld) {
                wNew = maxLong
                hNew = hOld * maxLong / wOld
            } else if (wOld < hOld) {
                wNew = wOld * maxLong / hOld
                hNew = maxLong
            }
            else {
                wNew = maxLong
                hNew = wNew
            }
            // A filter value of false uses nearest-neighbour sampling, which is faster but gives
            // rougher edges than bilinear filtering.
            val scaled = Bitmap.createScaledBitmap(bitmap,wNew,hNew,false)

            // createBitmap with explicit size and config returns a mutable bitmap, which Canvas
            // needs; the decoded or scaled one may be immutable.
            bitmap = Bitmap.createBitmap(scaled!!.width, scaled.height, bitmapConfig)

            val canvas = Canvas(bitmap!!)
            canvas.drawBitmap(scaled, 0F, 0F, null)
            // new antialiased Paint
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // text color - #FF6600
            paint.color = Color.rgb(255, 102, 0)
            // text size in pixels
            paint.textSize = 50f

            paint.style = Paint.Style.FILL
            // text shadow
            paint.setShadowLayer(5f, 5f, 5f, Color.BLACK)

            // draw text at the top-left of the Canvas
            val bounds = Rect()
            // The text bounds set the baseline: y equals the text height, so the glyph tops sit
            // near the top edge. For an empty caption the height is 0.
            paint.getTextBounds(captionString, 0, captionString.length, bounds)
            val x = 0F
            val y = bounds.height().toFloat()


            canvas.drawText(captionString, x, y, paint)


        } catch (e: FileNotFoundException) {
            // Only FileNotFoundException is caught here; in that case bitmap stays null for the
            // save below.
            e.printStackTrace()


        }


        // Every call stores a new image in MediaStore and returns its Uri, so each pick or capture
        // adds a copy to the device gallery; a picture that could not be read gives null.
        val bytes = ByteArrayOutputStream()
        bitmap?.compress(Bitmap.CompressFormat.JPEG,90,bytes)
        // insertImage returns the new entry's Uri as a string, or null when the insert fails,
        // which becomes a null result below.
        val path = MediaStore.Images.Media.insertImage(contentResolver,bitmap,"Title",null)
        return path?.let { Uri.parse(it) }
    }
}
