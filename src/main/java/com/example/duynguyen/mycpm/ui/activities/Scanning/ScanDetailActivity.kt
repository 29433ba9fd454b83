/*
 * Shows one scanned device's details and saves the user's check result, note, quantity and photos
 * into a shared list, which is written to private storage as JSON. onCreate reads a ScanDetail
 * from the "bd" bundle, takes the list from Singleton, fills the views and attaches the listeners.
 * Every later edit changes scan_detail and then calls updateListScan, which replaces the matching
 * entry by device_id and rewrites the whole file. A check result comes either from
 * ScanningActivity through onActivityResult (status "1") or from the note dialog (status "2").
 * Camera shots are resized, stamped and stored, then appended to imgBitmapArr, the list the
 * adapter shows and scan_detail.img_upload points to.
 */
package com.example.duynguyen.mycpm.ui.activities.Scanning

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityOptions
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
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
import android.support.v4.content.FileProvider
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.PlanBackup.ImageViewActivity
import com.example.duynguyen.mycpm.ui.adapters.CaptureScanAdapter
import com.example.duynguyen.mycpm.ui.retrofit.models.ImgUpload
import com.example.duynguyen.mycpm.ui.retrofit.models.ScanDetail
import com.example.duynguyen.mycpm.ui.utils.Singleton
import com.google.gson.Gson

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_scan_detail.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.toast

/**
 * Also serves as the adapter's listener: one callback removes a photo, the other opens it full
 * screen.
 */
class ScanDetailActivity : BaseActivity(), CaptureScanAdapter.OnViewSelectedListener{

    /**
     * Removes the photo at the adapter position from the list the adapter displays, deletes its
     * file, persists the list, and only then refreshes the adapter. scan_detail must be non-null
     * here, which holds once onCreate received a bundle.
     */
    override fun onSelected(itemSelected: ImgUpload, position: Int) {
        toast("delete")
        imgBitmapArr.removeAt(position)


        // This assigns the same list object, so img_upload and the adapter stay in step.
        scan_detail?.img_upload = imgBitmapArr
        deleteFilePath(itemSelected.uri)
        updateListScan(scan_detail!!)
        captureScanAdapter.notifyDataSetChanged()
    }
    override fun onSelectedImg(itemSelected: ImgUpload, position: Int) {

        // Wraps the tapped ImgUpload as a Serializable under "image_view_selected" inside a "bd"
        // bundle, the same wrapping this screen itself reads in onCreate.
        var intent = Intent(this, ImageViewActivity::class.java)
        var bd = Bundle()
        bd.putSerializable("image_view_selected",itemSelected)
        intent.putExtra("bd",bd)
        this.startActivity(intent, ActivityOptions.makeCustomAnimation(this, R.anim.tooltip_enter, R.anim.tooltip_exit).toBundle())

    }

    /**
     * Becomes true after a successful scan; from then on checktcbtn stops launching scans, while
     * scandetail_scan still can.
     */
    var isScan : Boolean =false
    /**
     * 0 = no result, 1 = found by scanning, 2 = marked not found through the dialog; the note
     * watcher uses it to reapply device_status.
     */
    var isChecked :Int = 0
    val TAG = "_ScanDetailActivity"
    /**
     * Request code 0 for ScanningActivity, told apart in onActivityResult from CAMERA_REQUEST_CODE
     * 1.
     */
    private var SECOND_ACTIVITY_RESULT_CODE = 0
    private lateinit var progress :ProgressDialog
    private lateinit var captureScanAdapter : CaptureScanAdapter
    var scan_detail:ScanDetail? = null
    /**
     * Holds the list reference taken from Singleton, so entries replaced here change the shared
     * list too.
     */
    var listScan : ArrayList<ScanDetail> = arrayListOf()
    val CAMERA_REQUEST_CODE : Int = 1
    /**
     * Set by createImageFile before the camera starts and read when it returns; reading it before
     * it is set throws.
     */
    lateinit var imageFilePath : String
    /**
     * The single list behind both the adapter and scan_detail.img_upload.
     */
    private var imgBitmapArr = arrayListOf<ImgUpload>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_detail)
        // A screen recreated while the camera was open keeps the file the camera writes to.
        savedInstanceState?.getString("imageFilePath")?.let { imageFilePath = it }
        progress = ProgressDialog(this)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))
        val intent = getIntent()
        // scan_detail, listScan and the adapter are set only when this bundle is present.
        val bd = intent.getBundleExtra("bd")
        if(bd!=null) {
            scan_detail = bd.getSerializable("scan_detail") as ScanDetail
            listScan = Singleton.instance.listScan
            // setupUI runs before the text watchers below are attached, so filling the note and
            // count fields is not treated as an edit; it does save the list once.
            setupUI(scan_detail)
            captureScanAdapter = CaptureScanAdapter(this, R.layout.capture_image_child, imgBitmapArr, this)
            scandetail_listimg.isExpanded = true
            scandetail_listimg.adapter = captureScanAdapter

            // Copies the saved photos into imgBitmapArr; img_upload is replaced by that list only
            // on later photo changes.
            if(scan_detail?.img_upload!=null){
                for(i in scan_detail?.img_upload!!){
                    imgBitmapArr.add(i)
                }
                captureScanAdapter.notifyDataSetChanged()
            }
        }



        scandetail_back.setOnClickListener {
            this.onBackPressed()
        }


        scandetail_folder.setOnClickListener {
            alert {
                titleResource = R.string.title
                messageResource = R.string.gotofolder

                positiveButton(R.string.ok) {

                    try {
                        // Points at the app's external Pictures folder; opening it depends on an
                        // installed app that handles the "resource/folder" type, and any exception
                        // ends in a toast.
                        val selectedUri = Uri.parse(Environment.getExternalStorageDirectory().toString() + "/Android/data/" + packageName + "/files/Pictures")
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setDataAndType(selectedUri, "resource/folder")

                        startActivity(intent)
                    } catch (e: Exception) {
                        toast("Không tìm thấy trình Quản lý thư mục được hỗ trợ.")
                    }

                }
                negativeButton(R.string.cancel) {
                    it.dismiss()
                }
            }.show()
        }


        scandetail_scan.setOnClickListener{
            val intent = Intent(this@ScanDetailActivity, ScanningActivity::class.java)
            val bd = Bundle()
            bd.putString("devicecode",scan_detail?.device_code.toString())
            intent.putExtra("bd",bd)
            startActivityForResult(intent, SECOND_ACTIVITY_RESULT_CODE)
        }
        scandetail_addimg.setOnClickListener{

           launchCamera()

        }

        checktcbtn.setOnClickListener{


            // Only the first successful check matters here: once isScan is true, this button does
            // nothing.
            if(!isScan){
                val intent = Intent(this@ScanDetailActivity, ScanningActivity::class.java)
                val bd = Bundle()
                bd.putString("devicecode",scan_detail?.device_code.toString())
                intent.putExtra("bd",bd)
                startActivityForResult(intent, SECOND_ACTIVITY_RESULT_CODE)
            }

        }
        // The "not found" button asks for a note instead of scanning.
        checkkttbtn.setOnClickListener{
            showAlert()
        }

        scandetail_note.addTextChangedListener(object : TextWatcher {
            // Every edit marks the entry changed and unchecked ("0") and stores the note; with
            // isChecked 1 or 2 it also rewrites device_status to match, otherwise the status is
            // left as it is. The note is stored only if the note object exists, and each keystroke
            // rewrites the whole file.
            override fun afterTextChanged(s: Editable) {
                if(isChecked == 1){
                    scan_detail?.hasChanged = true
                    scan_detail?.is_checked = "0"
                    scan_detail?.device_status ="1"
                    scan_detail!!.note?.note = s.toString()
                    updateListScan(scan_detail!!)
                }else if(isChecked==2 ){
                    scan_detail?.hasChanged = true
                    scan_detail?.is_checked = "0"
                    scan_detail?.device_status ="2"
                    scan_detail!!.note?.note = s.toString()
                    updateListScan(scan_detail!!)
                }else{
                    scan_detail?.hasChanged = true
                    scan_detail?.is_checked = "0"
                    scan_detail!!.note?.note = s.toString()
                    updateListScan(scan_detail!!)
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }



        })

        count_des.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // The quantity is stored as raw text with no number parsing; an empty field stores an
            // empty string.
            override fun afterTextChanged(s: Editable) {
                scan_detail?.hasChanged = true
                scan_detail?.is_checked = "0"
                scan_detail?.soluong = s.toString()
                updateListScan(scan_detail!!)
            }

        })

    }

    override fun onBackPressed() {
        super.onBackPressed()
        setResult(Activity.RESULT_CANCELED, Intent())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with the restore in onCreate, so the camera's target path survives recreation.
        if (::imageFilePath.isInitialized) outState.putString("imageFilePath", imageFilePath)
    }
    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SECOND_ACTIVITY_RESULT_CODE) {
            // Any OK result carrying an Intent counts as success; the Intent's contents are not
            // read.
            if (resultCode == Activity.RESULT_OK && data != null) {
                toast("Kiểm tra thiết bị thành công.")
                isChecked = 1

                // Ticks checktc and clears checkkttt through updateCheckbox.
                updateCheckbox(checktc)
                isScan = true
                scan_detail!!.hasChanged = true
                scan_detail?.is_checked = "0"
                scan_detail!!.device_status = "1"
                scan_detail!!.note?.note = scandetail_note.text.toString()

                updateListScan(scan_detail!!)

            }else { Log.e("result", "back tapped") } }
        // The full-size photo at imageFilePath is resized and stamped into a new "_wm" file, then
        // the original is deleted, so only the stamped copy is listed and saved.
        if(requestCode==CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK){

            val imgwatermark = addWatermark(imageFilePath,"")
            this.deleteFilePath(imageFilePath)
            Log.e(TAG, imgwatermark)
            imgBitmapArr.add(ImgUpload(imgwatermark,false))
            captureScanAdapter.notifyDataSetChanged()
            scan_detail?.hasChanged = true
            scan_detail?.is_checked = "0"
            this.scan_detail?.img_upload = imgBitmapArr
            updateListScan(scan_detail!!)
        }
    }
    /**
     * Clears both boxes, then ticks the one passed; null leaves both clear, so at most one box is
     * ever ticked.
     */
    private fun updateCheckbox(check: CheckBox? ){
        val checktc = findViewById(R.id.checktc) as CheckBox
        checktc.isChecked = false
        val checkktt = findViewById(R.id.checkktt) as CheckBox
        checkktt.isChecked = false
        check?.isChecked = true
    }

    /**
     * device_status "1" ticks checktc, "2" ticks checkkttt, and anything else, null included,
     * ticks none; isChecked follows the same mapping.
     */
    private fun setupUI(scan_detail: ScanDetail?) {
        // Null fields appear as the text "null" in these concatenations and toString calls.
        scandetail_name.text = scan_detail?.device_name + " - #" + scan_detail?.device_id
        scandetail_title.text = scan_detail?.device_code.toString()
        fullname_des.text = scan_detail?.fullname.toString()
        IMEIDES.text = scan_detail?.imei.toString()
        MODELDES.text = scan_detail?.model.toString()
        serialdes.text = scan_detail?.serial.toString()
        Descriptiondes.text = scan_detail?.description.toString()
        count_des.setText(scan_detail?.soluong.toString())
        val devicestatus = scan_detail?.device_status
        val notedevice = scan_detail!!.note?.note
        scandetail_note.setText( notedevice)

        when (devicestatus) {
            "1" ->{
                updateCheckbox(findViewById(R.id.checktc) as CheckBox)
                isChecked = 1
            }

            "2" ->{
                updateCheckbox(findViewById(R.id.checkktt) as CheckBox)
                isChecked = 2
            }

            else ->{
                updateCheckbox(null)
                isChecked = 0
            }

        }
        updateListScan(scan_detail!!)
    }


    /**
     * Linear search by device_id; only the first match is replaced. If none matches, the list is
     * saved unchanged and data is not added. For example, with three entries and a match at index
     * 1, that entry is replaced and the loop stops.
     */
    fun updateListScan(data: ScanDetail) {
        // For an empty list the range is 0..-1, so the loop body never runs.
        val size = listScan.size-1
        for(i in 0..size){
            if(listScan[i].device_id == data.device_id){
                listScan[i] = data
                break
            }
        }
        val gson = Gson()
        val scanSelected = gson.toJson(listScan)
        Log.e(TAG,"saved")
        savetoFile(scanSelected,Singleton.instance.planid_listscan)
    }
    private fun savetoFile(data: String, id : String) {
        try {
            // File name is id + "ListScan" + username + ".txt" in app-private storage, e.g.
            // "P1ListScanan.txt" for id "P1" and user "an"; MODE_PRIVATE overwrites the previous
            // content. A null user gives "null" in the name.
            val outputStreamWriter = OutputStreamWriter(this.openFileOutput(id + "ListScan" + getCurrentUser()?.username + ".txt", Context.MODE_PRIVATE))
            outputStreamWriter.write(data)
            outputStreamWriter.close()
        }
        catch (e: IOException) {
            // A failed write is only logged; the in-memory list keeps the change.
            Log.e("Exception", "File write failed: " + e.toString())
        }
    }

    /**
     * Asks for a note; a blank note is refused. After a second confirmation the entry gets status
     * "2" with that note, is saved, and after 500 ms the dialog closes and the screen is left.
     */
    private fun showAlert(){
        var dialog =  Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.confirm_edi_forgot_dialog)
        val text = dialog.findViewById(R.id.edittext_title_confirm) as TextView
        text.text = "Ghi Chú"
        val message = dialog.findViewById(R.id.edittext_text_confrm_Forgot) as EditText
        message.hint = "nhập ghi chú..."
        val noteMessage = dialog.findViewById(R.id.textNoteForgot) as TextView
        noteMessage.visibility = View.GONE
        dialog.setCanceledOnTouchOutside(false)
        val btnOk = dialog.findViewById(R.id.edittext_confirmButton_Forgot) as Button

        val btnCancel = dialog.findViewById(R.id.edittext_cancelButton_Forgot) as Button

        btnOk.setOnClickListener {
            this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            val txtminh = dialog.findViewById(R.id.edittext_text_confrm_Forgot) as EditText
            val getText : String = txtminh.text.toString()
            // isBlank also rejects notes made only of whitespace.
            if(getText=="" || getText.isBlank()){
                toast("Ghi chú không được để trống.")
            }else{
                alert("Xác nhận Không tìm thấy thiết bị?"){
                            positiveButton(android.R.string.yes){
                                isChecked = 2
                                    scan_detail!!.hasChanged = true
                                    scan_detail!!.is_checked = "0"
                                    // Saved twice: first with the old status and note, then with
                                    // status "2" and the new note; the file ends with the second
                                    // state.
                                    updateListScan(scan_detail!!)
                                    scan_detail!!.device_status = "2"
                                    scan_detail!!.note?.note = getText
                                    updateListScan(scan_detail!!)
                                // Posted to the main thread's looper, so the screen closes half a
                                // second after confirmation.
                                Handler().postDelayed({

                                    dialog.dismiss()
                                    this@ScanDetailActivity.onBackPressed()
                        },500)
                            }
                            negativeButton(getString(R.string.cancel)){ }
                        }.show()



            }
            }

        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()

    }
    /**
     * Creates the target file first, so its path is in imageFilePath before the camera returns.
     * The camera writes through a FileProvider content URI with authority packageName +
     * ".fileprovider". If no camera app resolves, nothing happens.
     */
    private fun launchCamera(){
        try {
            val photoFile = createImageFile()
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if(takePictureIntent.resolveActivity(packageManager) !=null){
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(this, packageName+".fileprovider", photoFile))
                startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE)
            }
        }catch (e: IOException){
            toast("Could not create file")
        }

    }
    /**
     * Names the file plan_id + "_" + yyyyMMdd_HHmmss + ".jpg" under the app's external
     * Pictures/<plan_id> folder; e.g. plan_id 7 gives Pictures/7/7_<stamp>.jpg.
     */
    private fun createImageFile():File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())

        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/" + scan_detail?.plan_id)
        storageDir.mkdirs()
        val image = File(storageDir, scan_detail?.plan_id + "_" + timeStamp + ".jpg" )
        imageFilePath = image.absolutePath
        return image
    }

    private fun deleteFilePath(filepath : String){

        val file = File(filepath)
        // A missing file is skipped, and the result of delete is not checked.
        if(file.exists()){
            file.delete()
        }
    }

    /**
     * Scales the photo so its longer side is 1600 px, keeping the aspect ratio, and draws value in
     * orange 50 px text at the top left. It then writes a JPEG at quality 90 to a new file,
     * registers that file with the media scanner and returns its path.
     */
    private fun addWatermark(filepath : String, value :String) : String{
        var imagebitmap : Bitmap? =null

        try {


            // decodeFile gives null when the camera wrote nothing readable.
            val myBitmap = BitmapFactory.decodeFile(filepath) ?: throw FileNotFoundException(filepath)

            val config = myBitmap.config ?: Bitmap.Config.ARGB_8888

            val width = myBitmap.width
            val height = myBitmap.height

            // scale so the longer side becomes 1600 px
            var newwidth : Int = 1600
            var newheight :Int =1600
            if(width > height){
                // Integer arithmetic that truncates: 4000×3000 gives 1600×1200, 3000×4000 gives
                // 1200×1600, and a square photo gives 1600×1600.
                newheight = (height * 1600)/ width
            }else{

                newwidth = (width * 1600) /height
            }
            val scaleImg  = Bitmap.createScaledBitmap(myBitmap, newwidth,newheight,false)

            // Copies into a new bitmap of the source's config so the Canvas draws on a bitmap of
            // its own.
            imagebitmap = Bitmap.createBitmap(scaleImg.width, scaleImg.height, config)

            val canvas : Canvas = Canvas(imagebitmap!!)
            canvas.drawBitmap(scaleImg, 0f, 0f,null)
            val paint= Paint(Paint.ANTI_ALIAS_FLAG)
            paint.apply {
                color = Color.rgb(255,102,0)
                textSize = 50f
                style = Paint.Style.FILL
            }
            val rect : Rect = Rect()
            // The baseline is placed at the text's bounds height so the text sits inside the top
            // edge; an empty value gives an empty rect and draws nothing visible.
            paint.getTextBounds(value,0,value.length, rect)
            canvas.drawText(value, 0f, rect.height().toFloat(),paint)
        }catch (e: FileNotFoundException){
            e.printStackTrace()
        }
        // If decoding failed, imagebitmap stays null, nothing is compressed, and the file below is
        // still created with no content.
        val bytes = ByteArrayOutputStream()
        imagebitmap?.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/" + scan_detail?.plan_id)
        storageDir.mkdirs()
        // The name is rebuilt from the current second; the suffix keeps it apart from the camera
        // original made by createImageFile in the same second, which the caller deletes.
        val f = File(storageDir, scan_detail?.plan_id + "_" + timeStamp + "_wm.jpg" )
        val fos = FileOutputStream(f)
        try {
            imagebitmap?.compress(Bitmap.CompressFormat.JPEG,90,fos)
            fos.flush()
            fos.close()
            // Lets gallery apps see the new file; the completion callback ignores its arguments.
            MediaScannerConnection.scanFile(this,arrayOf(f.absolutePath),null){  _, _ -> }
        }catch (e: Exception){
            throw e.fillInStackTrace()
        }
        return f.absolutePath
    }

}
