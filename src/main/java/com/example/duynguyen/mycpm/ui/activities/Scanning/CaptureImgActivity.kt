/*
 * Opens the camera for one device, named by an id and a name from the starting intent, and has it
 * write the shot to a timestamped file in the app's external pictures folder. When the camera
 * returns, a scaled copy of the shot gets the device name and id drawn on it and is saved as a new
 * file. The original is then deleted and the copy is shown on screen. imageFilePath carries the
 * camera's target file from createImageFile to onActivityResult and survives recreation through
 * the saved state. imageFilePathUpload holds the stamped copy that the upload and close buttons
 * act on, so nothing can be sent until launchCamera, onActivityResult and addWatermark have run in
 * that order.
 */
package com.example.duynguyen.mycpm.ui.activities.Scanning

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.github.chrisbanes.photoview.PhotoView
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.jetbrains.anko.alert
import org.jetbrains.anko.toast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CaptureImgActivity : BaseActivity() {

    /**
     * Set by createImageFile just before the camera starts. Being lateinit, reading it before then
     * throws, which is why onSaveInstanceState checks isInitialized first.
     */
    lateinit var imageFilePath: String
    /**
     * Passed to startActivityForResult and matched by the when in onActivityResult.
     */
    val CAMERA_REQUEST_CODE = 0
    // Empty until a photo has been processed; closing before that deletes nothing.
    var imageFilePathUpload = ""
    /**
     * Shown for the upload and dismissed on every outcome: success, server error, network failure
     * or OutOfMemoryError.
     */
    private lateinit var progress: ProgressDialog
    /**
     * Both stay empty when the intent carries no "bd" bundle, and in that case the camera is never
     * launched.
     */
    var deviceid = ""
    var devicename = ""
    val TAG = "_CaptureImgActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture_img)
        //init
        progress = ProgressDialog(this)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))

        // A screen recreated while the camera was open keeps the file the camera writes to.
        savedInstanceState?.getString("imageFilePath")?.let { imageFilePath = it }
        //get data from intent
        val bd = intent.getBundleExtra("bd")
        if(bd != null){
            // The bundle must hold both keys as strings, since casting a missing value with as
            // String throws.
            deviceid = bd.getSerializable("_deviceid") as String
            devicename = bd.getSerializable("_devicename") as String
            val title = findViewById<TextView>(R.id.imgview_title)
            title.text = devicename

            // Posting defers the camera launch until after onCreate returns, so the title and
            // layout are set first. A recreated screen does not open the camera again.
            if (savedInstanceState == null) Handler().postDelayed({

                launchCamera()
            },100)
        }

        val closeBtn = findViewById<TextView>(R.id.imgview_cancel_btn)
        // Confirming deletes the stamped copy; with an empty path File("") does not exist, so
        // nothing is removed before leaving.
        closeBtn.setOnClickListener {
            alert {
                titleResource = R.string.titleAlert
                messageResource = R.string.deleteImg
                positiveButton(R.string.ok, {
                    deleteFilePath(imageFilePathUpload)
                    this@CaptureImgActivity.onBackPressed()
                })

                negativeButton(R.string.cancel, {
                    it.dismiss()
                })
                show()
            }
        }

        val uploadBtn = findViewById<TextView>(R.id.imgview_uppload_btn)
        uploadBtn.setOnClickListener {
            alert {
                titleResource = R.string.titleAlert
                messageResource = R.string.uploadImg
                positiveButton(R.string.ok, {
                    Log.e(TAG,deviceid+" - "+imageFilePathUpload)
                    // No photo has been processed yet, so there is nothing to send.
                    if (imageFilePathUpload.isEmpty()) {
                        toast("Tải hình lên thất bại. Vui lòng thử lại.")
                        return@positiveButton
                    }
                    // The request is never built while offline, so the progress dialog is not
                    // shown.
                    if(!isConnected(this@CaptureImgActivity)){
                        toast(R.string.networkFound)
                        return@positiveButton
                    }

                    val f = File(imageFilePathUpload)
                    val API_KEY = apikey
                    progress.show()
                    try {
                        // Three form parts: the key, the device id and the image file. The part's
                        // filename is id plus name, e.g. id 42 and name Pump give "42Pump.jpg".
                        // The file bytes are read when the body is written, not here.
                        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                                .addFormDataPart("api_key", API_KEY)
                                .addFormDataPart("device_id", deviceid)
                                .addFormDataPart("image", deviceid+devicename+".jpg", RequestBody.create(MediaType.parse("image/*"), f))
                                .build()

                        val postService = TBWAClient.apiService
                        val call = postService.upload_imagedevice(requestBody)
                        // Retrofit on Android runs these callbacks on the main thread, so the
                        // dialogs and toasts below can touch the UI.
                        call.enqueue(object : Callback<TBWAResponse<String>> {
                            override fun onResponse(call: Call<TBWAResponse<String>>?, response: Response<TBWAResponse<String>>?) {
                                val status = response?.body()?.status
                                val msg = response?.body()?.message
                                // Only status 1 counts as success. A missing body gives a null
                                // status and lands in the else branch, where msg.toString() yields
                                // the text "null".
                                if (status != null && status == 1) {
                                    progress.dismiss()
                                    // A successful response must carry a message, or msg!! throws.
                                    AppDialog.showNotificationDialog(getString(R.string.thongbao), msg!!,this@CaptureImgActivity, object : AppDialog.Companion.ConfirmListener{
                                        override fun onConfirm() {
                                            toast(msg)
                                            this@CaptureImgActivity.onBackPressed()
                                        }
                                    })
                                }else{
                                    progress.dismiss()
                                    toast(msg.toString())
                                }
                            }

                            override fun onFailure(call: Call<TBWAResponse<String>>?, t: Throwable?) {
                                progress.dismiss()
                                Log.e(TAG, t?.localizedMessage.toString())
                                toast("Tải hình lên thất bại. Vui lòng thử lại.")
                            }
                        })
                    }catch (e: OutOfMemoryError){

                        progress.dismiss()
                        toast("Tải hình lên thất bại. Vui lòng thử lại.")
                        Log.e("working_outmemory", e.message)
                    }
                })

                negativeButton(R.string.cancel, {
                    it.dismiss()
                })
                show()
            }
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::imageFilePath.isInitialized) outState.putString("imageFilePath", imageFilePath)
    }

    /**
     * The loading view is shown before anything else. If no camera app resolves the intent,
     * nothing starts and the view stays visible, though the file has already been created and
     * imageFilePath set.
     */
    private fun launchCamera() {
        try {
            val viewLoading = findViewById<ImageView>(R.id.loading_img_view)
            viewLoading.visibility = View.VISIBLE

            //create file for  image, then attatch it to the intent
            val imageFile: File = createImageFile()
            val camereIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (camereIntent.resolveActivity(packageManager) != null) {
                // Must match the authority of a FileProvider declared for this package, or
                // getUriForFile throws IllegalArgumentException.
                val authority = packageName + ".fileprovider"
                camereIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, authority, imageFile))
                startActivityForResult(camereIntent, CAMERA_REQUEST_CODE)
            }
        } catch (ex: IOException) {
            toast("Could not create file")
        }
    }

    /**
     * A missing path is a no-op, and the result of delete is ignored.
     */
    fun deleteFilePath(filepath: String){
        val file = File(filepath)
        if(file.exists()){
            file.delete()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            CAMERA_REQUEST_CODE -> {

                // Any other result leaves the loading view as it is and keeps no file.
                if (resultCode == RESULT_OK) {

                    // The 100 ms delay lets the activity finish resuming before the heavy decode
                    // and redraw, which still run on the main thread.
                    Handler().postDelayed({

                        //add watermark to a resized image
                        val filepath = addWatermark(imageFilePath, "$devicename - #$deviceid")

                        // This runs only after addWatermark returns, so if it throws, the camera
                        // original is kept.
                        deleteFilePath(imageFilePath)

                        //pass filepath to upload
                        imageFilePathUpload = filepath
                        //display it to screen
                        val imgView = findViewById<PhotoView>(R.id.imgView)
                        // centerInside fits within 1280x720 keeping the aspect ratio, e.g. a
                        // 1600x1200 copy is shown at 960x720. NO_CACHE skips Picasso's memory
                        // cache for both reading and storing.
                        Picasso.with(this).load(File(filepath)).resize(1280,720).centerInside().memoryPolicy(MemoryPolicy.NO_CACHE).error(R.drawable.logolaunchhaha).into(imgView)
                        // Hides the loading view 400 ms after the load is started, whether or not
                        // the load has finished.
                        Handler().postDelayed({
                            val viewLoading = findViewById<ImageView>(R.id.loading_img_view)
                            viewLoading.visibility = View.GONE
                        },400)

                    },100)
                }
            }
            else -> {
                // Any other request code also hides the loading view so the screen does not stay
                // stuck.
                val viewLoading = findViewById<ImageView>(R.id.loading_img_view)
                viewLoading.visibility = View.GONE
                toast("Unrecognized request code")
            }
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {

        // The name is an underscore, the date and time down to the second, then .jpg.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        storageDir.mkdirs()
        val imageFile = File(storageDir, "_" + timeStamp + ".jpg")
        // A side effect that onActivityResult relies on to find the camera's output.
        imageFilePath = imageFile.absolutePath
        return imageFile
    }

    fun addWatermark(filePath: String, captionString: String): String {
        var bitmap: Bitmap? = null

        try {
            // decodeFile gives null when the camera wrote nothing readable.
            val source = BitmapFactory.decodeFile(filePath) ?: throw FileNotFoundException(filePath)
            // Some decoded bitmaps report a null config, so ARGB_8888 is used in that case.
            var config: Bitmap.Config? = source.config
            if (config == null) {
                config = Bitmap.Config.ARGB_8888
            }

            val maxSize = 1600          //max width + height of a photo

            val width: Int
            val height: Int
            // The longer side becomes 1600 and the other side scales with integer division, e.g.
            // 4000x3000 gives 1600x1200 and 3000x4000 gives 1200x1600. A square falls to the else
            // branch as 1600x1600, and smaller photos are scaled up.
            if(source.width > source.height){
                width = maxSize
                height = (maxSize * source.height) / source.width
            }else{
                height = maxSize
                width = (maxSize * source.width) / source.height
            }

            // With filter false, scaling uses nearest-neighbour sampling rather than bilinear.
            val resizedBitmap = Bitmap.createScaledBitmap(source, width, height, false)

            // Canvas needs a mutable bitmap, so the scaled image is drawn onto a fresh one.
            bitmap = Bitmap.createBitmap(
                    resizedBitmap.width,
                    resizedBitmap.height, config)
            val canvas = Canvas(bitmap!!)
            canvas.drawBitmap(resizedBitmap, 0f, 0f, null)

            val paintColor = Paint(Paint.ANTI_ALIAS_FLAG)
            // Orange 50 px text with a black shadow offset 5 px right and 5 px down, blur radius
            // 5.
            paintColor.color = Color.rgb(255, 102, 0)
            paintColor.textSize = 50f
            paintColor.style = Paint.Style.FILL
            paintColor.setShadowLayer(5f, 5f, 5f, Color.BLACK)

            val rectText = Rect()
            paintColor.getTextBounds(captionString, 0, captionString.length, rectText)

            // The baseline is placed at the text-bounds height, so the caption's top sits near the
            // top-left corner; descenders may extend a little below.
            canvas.drawText(captionString, 0f, rectText.height().toFloat(), paintColor)

        } catch (e: FileNotFoundException) {
            // Only the null-decode case throws this. The bitmap then stays null, an empty file is
            // still created below, and its path is returned.
            e.printStackTrace()
        }

        // outstr is the ByteArrayOutputStream containing the watermarked image compressed as JPEG .
        // (outstr another carrier for the image we just watermarked but in the form of JPEG rather than alpha, red, green, blue pixels)
        val outstr = ByteArrayOutputStream()

        if (bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outstr)
        }
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())

        // Same folder as the camera original.
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        storageDir.mkdirs()
        // The suffix keeps it apart from the camera original made by createImageFile in the same
        // second, which the caller deletes.
        val newFile = File(storageDir, "_" + timeStamp + "_wm.jpg")

        // save the watermarked image into disk
        val fos = FileOutputStream(newFile)
        try {
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
            }
            fos.flush()
            fos.close()

            // add the image to the system gallery
            MediaScannerConnection.scanFile(this, arrayOf<String>(newFile.absolutePath), null,
                    MediaScannerConnection.OnScanCompletedListener { _, _ ->
                    })
        } catch (e: Exception) {
            // Rethrows after resetting the stack trace to this point, so the caller sees the
            // failure.
            throw e.fillInStackTrace()
        }

        return newFile.absolutePath
    }
}
