/*
 * Shows the activity_list_scan_capture layout on top of BaseActivity and adds no behaviour of its
 * own.
 */
package com.example.duynguyen.mycpm.ui.activities.Scanning

import android.os.Bundle

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity

class ListScanCaptureActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_scan_capture)

    }
}
