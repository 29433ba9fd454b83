/*
 * Shows the images stored for one image type of a plan and lets the user view, remove or add them,
 * keeping the plan data in step. onCreate waits 500 ms, then reads the position from the launching
 * bundle and the plan and app from MyPreference. It starts a background read of the per-app,
 * per-user plan file into listPlanArr and fills the grid from the chosen type's data_upload.
 * Images come back from CaptureScreenActivity and are watermarked, put in MediaStore and copied to
 * a public Pictures folder. Every add or removal goes through updateListPlan, which replaces the
 * plan in listPlanArr and rewrites the whole file.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav.PlanBackup

import android.app.Activity
import android.app.ActivityOptions
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import android.widget.GridView
import android.widget.ImageView
import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.adapters.CaptureDetailAdapter
import com.example.duynguyen.mycpm.ui.retrofit.models.AppList
import com.example.duynguyen.mycpm.ui.retrofit.models.ImageType
import com.example.duynguyen.mycpm.ui.retrofit.models.ImgUpload
import com.example.duynguyen.mycpm.ui.retrofit.models.PlanBackup
import com.example.duynguyen.mycpm.ui.utils.MyPreference
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.text.DateFormat
import java.util.Calendar

/**
 * Receives the grid adapter's callbacks: onSelected removes an image, and onSelectedImg opens it
 * full screen.
 */
class CaptureDetailActiviy : BaseActivity(), CaptureDetailAdapter.OnViewSelectedListener {
    private lateinit var captureDetailAdapter: CaptureDetailAdapter
    /**
     * Read from preferences in the delayed block of onCreate; null before that, so the methods
     * that use it with !! throw if called earlier.
     */
    internal var planDetail: PlanBackup? = null
    private var appdetail: AppList? = null
    private var imgTypeDetail: ImageType? = null
    private var listImageTypeArr: ArrayList<ImageType> = ArrayList()
    /**
     * The adapter's backing list. The same object is assigned to data_upload, so the grid and the
     * plan share one list.
     */
    private var imgBitmapArr: ArrayList<ImgUpload> = ArrayList()
    /**
     * Request code 0 for the camera screen; onActivityResult acts only on this code.
     */
    private var SECOND_ACTIVITY_RESULT_CODE = 0
    /**
     * Index into planDetail's image_type_arr; null until the delayed block in onCreate sets it.
     */
    var positionSelected: Int? = null
    /**
     * All plans of the current app and user; readJsonFileBase fills it and updateListPlan writes
     * it back.
     */
    val listPlanArr = ArrayList<PlanBackup>()
    internal lateinit var progress: ProgressDialog
    /**
     * Request codes used by the add button's permission requests.
     */
    private val SELECT_PHOTO = 10
    private val OPEN_CAMERA = 11

    /**
     * Recomputes the type's status after a removal: "2" when no image is left. Otherwise the loop
     * sets "1" for each uploaded image until the first one that is not uploaded, which sets "0"
     * and ends the loop. Example: [uploaded, not uploaded] gives "1", then "0". Each step saves
     * through updateListPlan, so [uploaded, uploaded] saves twice.
     */
    override fun onSelected(itemSelected: ImgUpload, position: Int) {
        imgBitmapArr.removeAt(position)
        captureDetailAdapter.notifyDataSetChanged()
        planDetail?.image_type_arr!![positionSelected!!].data_upload = imgBitmapArr
        if (planDetail?.image_type_arr!![positionSelected!!].data_upload?.size == 0) {
            planDetail?.image_type_arr!![positionSelected!!].status = "2"
            updateListPlan(planDetail!!)
        } else {
            for (item in planDetail?.image_type_arr!![positionSelected!!].data_upload!!) {
                if (item.is_upload == false) {
                    planDetail?.image_type_arr!![positionSelected!!].status = "0"
                    updateListPlan(planDetail!!)
                    break
                } else {
                    planDetail?.image_type_arr!![positionSelected!!].status = "1"
                    updateListPlan(planDetail!!)
                }
            }
        }
    }

    override fun onSelectedImg(itemSelected: ImgUpload, position: Int) {
        // Passes the image in a bundle under "bd" so ImageViewActivity can read it as
        // "image_view_selected".
        startActivity(Intent(this, ImageViewActivity::class.java).putExtra("bd", Bundle().apply {
            putSerializable("image_view_selected", itemSelected)
        }), ActivityOptions.makeCustomAnimation(this, R.anim.tooltip_enter, R.anim.tooltip_exit).toBundle())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture_detail_activiy)

        // Shown at once and dismissed inside the delayed block below.
        progress = ProgressDialog(this@CaptureDetailActiviy).apply {
            setCanceledOnTouchOutside(false)
            setMessage(getString(R.string.loading))
            show()
        }

        captureDetailAdapter = CaptureDetailAdapter(this, R.layout.capture_image_child, imgBitmapArr, this)
        findViewById<GridView>(R.id.capture_detail_gridview).adapter = captureDetailAdapter

        if (ContextCompat.checkSelfPermission(this@CaptureDetailActiviy, android.Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this@CaptureDetailActiviy, arrayOf(
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
        }

        findViewById<ImageView>(R.id.capture_detail_cancel).setOnClickListener {
            onBackPressed()
        }
        // Each tap asks for at most one permission group, first storage and then camera; the
        // camera screen opens only once both are granted.
        findViewById<ImageView>(R.id.capture_detail_add).setOnClickListener {
            if (ActivityCompat.checkSelfPermission(this@CaptureDetailActiviy, android.Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this@CaptureDetailActiviy, arrayOf(
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE), SELECT_PHOTO)
            } else if (ActivityCompat.checkSelfPermission(this@CaptureDetailActiviy, android.Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this@CaptureDetailActiviy, arrayOf(android.Manifest.permission.CAMERA), OPEN_CAMERA)
            } else {
                gotoCustomCamera()
            }
        }

        Handler().postDelayed({
            val bd = intent.getBundleExtra("bd")
            if (bd != null) {
                // getInt yields 0 when the key is missing, so the first image type is used.
                positionSelected = bd.getInt("img_type_position")

                val gson = Gson()
                val preference = MyPreference(this)
                planDetail = gson.fromJson(preference.getPLANDETAIL(), PlanBackup::class.java)
                appdetail = gson.fromJson(preference.getAPPDETAIL(), AppList::class.java)

                // Dismissed before the plan list is read, so the dialog readJsonFileBase shows
                // stays until listPlanArr is filled.
                progress.dismiss()
                // Returns at once; listPlanArr is filled later, once the background read posts
                // back to the UI thread.
                readJsonFileBase(appdetail!!.app_id)

                // imgTypeDetail is the same object held in planDetail, so later writes to its
                // data_upload are seen by gotoCustomCamera.
                listImageTypeArr = planDetail!!.image_type_arr!!
                imgTypeDetail = listImageTypeArr[positionSelected!!]

                // When data_upload is null the grid stays empty.
                if (imgTypeDetail?.data_upload != null) {
                    for (img in imgTypeDetail!!.data_upload!!) {
                        imgBitmapArr.add(img)
                    }
                    Log.e("CaptureDetail",imgBitmapArr.toString())
                    captureDetailAdapter.notifyDataSetChanged()
                } else {
                    Log.e("CaptureDetail","arraylist<data_upload> is null: " + planDetail.toString())
                }
            }
        }, 500)
    }

    /**
     * Parses "listURIImg" as a JSON list of ImgUpload and schedules each image on the main thread
     * 200 ms later. Each task watermarks the image, adds it, marks the type "0" and the plan "2",
     * and saves. The dialog is dismissed after 1000 ms.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == SECOND_ACTIVITY_RESULT_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {  //RESULT OK

                progress.show()

                val json = data.getStringExtra("listURIImg")
                val arr = Gson().fromJson<ArrayList<ImgUpload>>(json, object : TypeToken<ArrayList<ImgUpload>>() {}.type)
                for (imgItem in arr) {
                    Handler().postDelayed({
                        // Taken when each task runs, so images in one batch can carry slightly
                        // different times.
                        val df = DateFormat.getDateTimeInstance()
                        val calendar = Calendar.getInstance()
                        val date = df.format(calendar.time)
                        val watermarkedUri = addWatermarkfromUri(Uri.parse(imgItem.uri), date + " - " + planDetail!!.store_name)
                        // Stores the watermarked MediaStore Uri, not the Uri that came back from
                        // the camera screen.
                        imgBitmapArr.add(ImgUpload(watermarkedUri.toString(), false))

                        captureDetailAdapter.notifyDataSetChanged()
                        planDetail?.image_type_arr!![positionSelected!!].data_upload = imgBitmapArr
                        planDetail?.image_type_arr!![positionSelected!!].status = "0"
                        planDetail?.plan_status = "2"
                        updateListPlan(planDetail!!)
                    }, 200)
                }

                Handler().postDelayed({
                    progress.dismiss()
                }, 1000)
            } else {
                Log.e("result999addbooking", "back tapped")
            }
        }
    }

    /**
     * Linear search by plan_id: the first match is replaced and also saved as the plan detail
     * preference. With no match only the file is rewritten. appdetail is reread from preferences
     * to build the file name.
     */
    fun updateListPlan(data: PlanBackup) {
        for (i in 0 until listPlanArr.size) {
            if (listPlanArr[i].plan_id == data.plan_id) {
                listPlanArr[i] = data

                val bundleToJson = Gson().toJson(data)
                MyPreference(this).savePlanDetail(bundleToJson)
                break
            }
        }

        //write back to internal file
        val bundleToJson = Gson().toJson(listPlanArr)
        appdetail = Gson().fromJson(MyPreference(this).getAPPDETAIL(), AppList::class.java)
        writeToFileBase(bundleToJson, appdetail!!.app_id)
    }

    private fun writeToFileBase(data: String, appid: String) {
        try {
            // The name is "<appid>_<username>_ListPlanArr.txt", for example
            // "A1_bob_ListPlanArr.txt". It must match readFromFileBase; MODE_PRIVATE replaces the
            // file's contents.
            val outputStreamWriter = OutputStreamWriter(openFileOutput("$appid"+'_'+ "${getCurrentUser()!!.username}" + "_" + "ListPlanArr" + ".txt", Context.MODE_PRIVATE))
            outputStreamWriter.write(data)
            outputStreamWriter.close()
        } catch (e: IOException) {
            Log.e("Exception", "File write failed: $e")
        }
    }

    /**
     * Decodes the image and scales it so the longer side is 1600 px, keeping the ratio with
     * integer division. It draws the caption at the top left and inserts the result into
     * MediaStore, returning the Uri that insertImage gives back.
     */
    private fun addWatermarkfromUri(imagepath: Uri, captionString: String): Uri {
        var result: Bitmap? = null
        try {
            val source = contentResolver.openInputStream(imagepath).use { BitmapFactory.decodeStream(it) }

            // ARGB_8888 is the fallback when the decoded bitmap reports no config.
            val config = if (source!!.config != null) source.config else Bitmap.Config.ARGB_8888
            // 4000x3000 gives 1600x1200, while 3000x4000 gives 1200x1600. A square is not wider
            // than tall, so it takes the second branch: 1600x1600.
            val desiredWidth = if (source.width > source.height) 1600 else source.width * 1600 / source.height
            val desiredHeight = if (source.width > source.height) source.height * 1600 / source.width else 1600
            val scaled = Bitmap.createScaledBitmap(source, desiredWidth, desiredHeight, false)

            result = Bitmap.createBitmap(scaled.width, scaled.height, config)
            val canvas = Canvas(result!!)
            canvas.drawBitmap(scaled, 0f, 0f, null)

            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.rgb(255, 102, 0)
            paint.textSize = 50f
            paint.style = Paint.Style.FILL
            paint.setShadowLayer(5.0f, 5.0f, 5.0f, Color.BLACK)

            val bounds = Rect()
            paint.getTextBounds(captionString, 0, captionString.length, bounds)

            // Using the text bounds' height as the baseline puts the caption just under the top
            // edge.
            canvas.drawText(captionString, 0f, bounds.height().toFloat(), paint)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        val bytes = ByteArrayOutputStream()
        result?.compress(Bitmap.CompressFormat.JPEG, 90, bytes)

        val path = MediaStore.Images.Media.insertImage(contentResolver, result, "Title", null)
        // Also keeps a copy outside MediaStore, named after the store.
        saveImageToExternal(planDetail!!.store_name, Uri.parse(path))
        return Uri.parse(path)
    }

    private fun saveImageToExternal(imgName: String, uri: Uri) {
        // Reads the bitmap back from the MediaStore Uri on a background thread. It writes a JPEG
        // at quality 90 to <store>_<millis>.jpg, in a Pictures subfolder per round and store.
        doAsync {
            val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
            val path = android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/Northwind/${planDetail?.round_name}/${planDetail?.store_name}")
            val timeMillis = System.currentTimeMillis()

            // Creates any missing folders in the path before the file is opened.
            path.mkdirs()
            val file = File(path, "$imgName" + "_" + "${timeMillis.toString()}" + ".jpg")
            val fOut: OutputStream? = FileOutputStream(file)
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut)
                fOut!!.flush()
                fOut.close()
                uiThread {
                    // Run on the UI thread so the new file gets scanned and indexed by the media
                    // scanner.
                    MediaScannerConnection.scanFile(this@CaptureDetailActiviy, arrayOf(file.absolutePath), null) { _, _ -> }
                }
            } catch (e: Exception) {
                throw e.fillInStackTrace()
            }
        }
    }
    //---------read plan list from file  ---------------------
    private fun readJsonFileBase(app_id: String) {
        // Parses the saved file as a list of PlanBackup on a background thread. The progress
        // dialog closes 500 ms after the result reaches the UI thread, whether or not the file had
        // data.
        progress.show()
        doAsync {
            val json: String? = readFromFileBase(app_id)
            Log.e("WorkingPlanAT", json)
            // readFromFileBase returns an empty string when the file is missing or unreadable,
            // which leads to the else branch.
            if (json!!.isNotEmpty()) {
                val arr = Gson().fromJson<ArrayList<PlanBackup>>(json, object : TypeToken<ArrayList<PlanBackup>>() {}.type)

                uiThread {
                    // Refilled on the UI thread, where the grid's edits call updateListPlan.
                    listPlanArr.clear()
                    listPlanArr.addAll(arr)
                    Handler().postDelayed({
                        progress.dismiss()
                    }, 500)
                }
            } else {
                uiThread {
                    Handler().postDelayed({
                        progress.dismiss()
                    }, 500)
                }
            }
        }
    }

    /**
     * Reads only the first line. writeToFileBase stores Gson's default output, which has no line
     * breaks, so the whole list is on that line. Returns "" on a missing or empty file.
     */
    internal fun readFromFileBase(app_id: String): String {
        var ret = ""

        try {
            val inputStream: InputStream? = openFileInput("$app_id"+'_'+ "${getCurrentUser()!!.username}"+ "_" + "ListPlanArr" + ".txt")

            if (inputStream != null) {
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                val stringBuilder = StringBuilder()
                val receiveString = bufferedReader.readLine()

                if (receiveString != null) {
                    stringBuilder.append(receiveString)
                }
                inputStream.close()
                ret = stringBuilder.toString()
            }
        } catch (e: FileNotFoundException) {
            Log.e("MainFragment", "File not found: " + e.toString())
        } catch (e: IOException) {
            Log.e("MainFragment", "Can not read file: " + e.toString())
        }
        return ret
    }

    private fun gotoCustomCamera() {
        // Sends the count of stored images and the type's upload_limit to CaptureScreenActivity in
        // a bundle under "bd". The count is 0 when the type or its list is null.
        val intent = Intent(this@CaptureDetailActiviy, CaptureScreenActivity::class.java)
        val bundle = Bundle()
        val imgAvailable = imgTypeDetail?.data_upload?.size?:0      //This param counting how many images have been taken
        val uploadLimit = imgTypeDetail?.upload_limit               //This param  - user is only allowed to have upload limit

        bundle.putSerializable("img_available", imgAvailable)
        bundle.putSerializable("upload_limit", uploadLimit)
        intent.putExtra("bd", bundle)
        Log.e("9088009put", "$imgAvailable/$uploadLimit")
        startActivityForResult(intent, SECOND_ACTIVITY_RESULT_CODE)
    }

}
