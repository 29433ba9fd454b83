/*
 * Runs a camera screen that saves each shot and returns the saved image URIs to the launching
 * screen. The device camera is opened in onCreate and shown through ShowCamera inside the frame
 * layout. Each shutter tap shows the progress dialog and calls takePicture. The picture callback
 * then decodes and resizes the JPEG, saves it with bitmapTOuri, records it in listUri, bumps
 * count_current and restarts the preview. Tapping Done sends listUri back as JSON.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav.PlanBackup

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.ImgUpload
import com.example.duynguyen.mycpm.ui.utils.ShowCamera
import com.google.gson.Gson

import java.io.ByteArrayOutputStream

import org.jetbrains.anko.toast

class CaptureScreenActivity : AppCompatActivity() {
    private var camera: Camera? = null
    private lateinit var showCamera: ShowCamera

    private lateinit var progress: ProgressDialog
    var count_current: Int? = 0
    var count_limit: Int? = 0

    var listUri: ArrayList<ImgUpload> = arrayListOf()
    /**
     * Runs after takePicture; the progress dialog shown by the shutter handler is closed here, 200
     * ms after the preview restarts.
     */
    private var mPicktureCallback: Camera.PictureCallback = object : Camera.PictureCallback {
        override fun onPictureTaken(data: ByteArray, camera: Camera) {
            val bmp = BitmapFactory.decodeByteArray(data, 0, data.size, null)
            val b = resizeBitmap(bmp)
            val uri = bitmapTOuri(b).toString()
            // Each shot is added with its flag set to false, so the list keeps capture order.
            listUri.add(ImgUpload(uri, false))
            count_current = count_current!! + 1
            updateCount(count_current!!, count_limit!!)
            // The preview stops after a picture is taken, so it must be restarted before the next
            // capture.
            camera.startPreview()
            Handler().postDelayed({ if (progress.isShowing) progress.dismiss() }, 200)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture_screen)
        progress = ProgressDialog(this@CaptureScreenActivity)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))
        // The caller passes img_available as an Int and upload_limit as a String. If either read
        // fails, both counts stay at 0, and since 0 >= 0 the shutter then refuses every capture.
        val bd: Bundle? = intent.getBundleExtra("bd")
        if (bd != null) {
            try {
                count_current = bd.getSerializable("img_available") as Int
                count_limit = Integer.parseInt(bd.getSerializable("upload_limit") as String)
                updateCount(count_current!!, count_limit!!)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        camera = Camera.open()
        showCamera = ShowCamera(this, camera)
        val preview = findViewById<FrameLayout>(R.id.frameLayout)
        preview.addView(showCamera)
        // The result extra holds every image captured in this session, serialized as a JSON array
        // of ImgUpload. It is returned even when no image was taken.
        findViewById<TextView>(R.id.capture_screen_done).setOnClickListener(View.OnClickListener {
            val i = Intent()
            i.putExtra("listURIImg", Gson().toJson(listUri))
            setResult(Activity.RESULT_OK, i)
            onBackPressed()
        })
        findViewById<ImageView>(R.id.capture_screen_capture).setOnClickListener(View.OnClickListener {
            // The limit counts images already available plus new shots. For example, with
            // img_available 2 and limit 3, one more capture is allowed.
            if (count_current!! >= count_limit!!) {
                toast("Đủ hình rồi, chụp ít thôi pa.")
                return@OnClickListener
            }
            if (camera != null) {
                try {
                    progress.show()
                    // Any exception from takePicture, such as from tapping again while a capture
                    // is running, is caught and shown as a toast. In that case the progress dialog
                    // stays open.
                    camera!!.takePicture(null, null, mPicktureCallback)
                } catch (ex: Exception) {
                    toast("Chụp từ từ thôi pa, văng app bây giờ.")
                    ex.printStackTrace()
                }

            }
        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    fun updateCount(cnt: Int, limit: Int) {
        Log.e("9088009receive", "$cnt/$limit")
        val countText = findViewById<TextView>(R.id.capture_screen_count)
        countText.text = "$cnt/$limit"
    }

    // Scales the longer side to 1600 px, keeping the aspect ratio
    fun resizeBitmap(bmp: Bitmap): Bitmap {
        val w = bmp.width
        val h = bmp.height
        var newWidth = 1600
        var newHeight = 1600
        // For 4000x3000, newHeight = 3000*1600/4000 = 1200. A square image takes the else branch
        // and becomes 1600x1600. Images smaller than 1600 px are scaled up, and integer division
        // truncates.
        if (w > h) {
            newHeight = h * 1600 / w
        } else {
            newWidth = w * 1600 / h
        }
        return Bitmap.createScaledBitmap(bmp, newWidth, newHeight, false)
    }

    fun bitmapTOuri(bitmap: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
        // insertImage stores the bitmap in the device's MediaStore image collection and returns
        // its location as a string, which is parsed into the Uri kept by the caller.
        val path = MediaStore.Images.Media.insertImage(contentResolver, bitmap, "Title", null)
        return Uri.parse(path)
    }
}
