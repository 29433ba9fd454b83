/*
 * Scans barcodes with a ZBar camera view and compares each scan with devicecode, which comes from
 * the launching intent. A match returns RESULT_OK to the caller and closes the screen. A blank or
 * different code shows a dialog whose button resumes scanning. The camera runs from onResume to
 * onPause and is also stopped on every result, so each dialog must register the handler and start
 * the camera again. The camera permission is requested in onCreate, and a denial closes the
 * activity.
 */
package com.example.duynguyen.mycpm.ui.activities.Scanning

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.widget.Toast

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity

import kotlinx.android.synthetic.main.activity_scanning.*

import me.dm7.barcodescanner.zbar.Result
import me.dm7.barcodescanner.zbar.ZBarScannerView

import org.jetbrains.anko.alert

class ScanningActivity : BaseActivity(), ZBarScannerView.ResultHandler {
    // PUBLIC VARIABLE
    var devicecode = ""

    // PRIVATE VARIBLE
    private var REQUEST_CAMERA_RESULT: Int = 0
    private lateinit var mScannerView: ZBarScannerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanning)
        // Without a "bd" bundle, devicecode stays "" and no scan can match it, because blank scans
        // are caught first.
        val bd = intent.getBundleExtra("bd")
        bd?.run {
            devicecode = this.getString("devicecode")
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The request runs asynchronously; the views below are set up whether or not the
            // permission is granted yet.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_RESULT)
        }

        scanning_cancel.setOnClickListener {
            onBackPressed()
        }
        // Only added to the scanning_view container here; onResume starts the camera.
        mScannerView = ZBarScannerView(this)
        scanning_view.addView(mScannerView)
    }
    // Override Method
    override fun onResume() {
        super.onResume()
        // The handler is registered before the camera starts, so that results reach handleResult.
        mScannerView.setResultHandler(this)
        mScannerView.startCamera()
    }

    override fun onPause() {
        super.onPause()
        mScannerView.stopCamera()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun handleResult(result: Result?) {
        // Stopped first, so that no further results arrive while a dialog is open.
        mScannerView.stopCamera()
        // A null result or null contents throws NullPointerException here.
        val code: String = result?.contents ?: throw NullPointerException()

        // Example: a scan of "   " counts as blank and shows a retry dialog.
        if (code.isBlank()) {
            alert(title = "", message = "Mã trống không có ký tự. Vui lòng kiểm tra lại.") {
                positiveButton(android.R.string.yes) {
                    mScannerView.setResultHandler(this@ScanningActivity)
                    mScannerView.startCamera()
                }
            }.show()
        } else if (this@ScanningActivity.devicecode == code) {
            alert(title = "", message = "Mã trùng khớp: $code") {
                positiveButton(android.R.string.yes) {
                    // Returns the launching intent with RESULT_OK, then leaves through
                    // onBackPressed.
                    setResult(RESULT_OK, intent)
                    onBackPressed()
                }
            }.show()
        } else {
            alert(title = "Mã không trùng khớp",
                    message = "Mã cần tìm: ${this@ScanningActivity.devicecode}.\nMã tìm được: $code.") {
                positiveButton(android.R.string.yes) {
                    mScannerView.setResultHandler(this@ScanningActivity)
                    mScannerView.startCamera()
                }
            }.show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CAMERA_RESULT) {
            // An interrupted request delivers empty results; treat it as denied
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Bạn không thể sử dụng tính năng này nếu Camera không được cấp quyền truy cập.", Toast.LENGTH_SHORT).show()
                onBackPressed()
            }
        } else {
            // Any other request code is passed on to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
