/*
 * Shows one Device's stored fields on a detail screen with two tabs, an info panel and a note
 * panel, that the user switches between. The Device arrives serialized inside a bundle extra named
 * "bd" under the key "device_detail". onCreate wires the buttons first, then unpacks the Device
 * and calls fetchDeviceDetail to copy each field into its view. The right button opens
 * ListNoteDeviceActivity with a custom enter and exit animation.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.retrofit.models.Device
import kotlinx.android.synthetic.main.activity_list_device_detail.*

class ListDeviceDetailActivity : BaseActivity() {
    // Stays null when the activity starts without the "bd" bundle, and then no field is filled, so
    // the layout's own text remains.
    var deviceDetail : Device? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_device_detail)
        device_detail_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })
        device_detail_right.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@ListDeviceDetailActivity, ListNoteDeviceActivity::class.java)
                val bd = ActivityOptions.makeCustomAnimation(this@ListDeviceDetailActivity, R.anim.tooltip_enter, R.anim.tooltip_exit).toBundle()
                startActivity(intent, bd)
            }
        })
        // The info and note handlers mirror each other: exactly one panel is visible, its tab
        // takes colorButton, and the other tab goes back to colorTable.
        device_detail_info.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                infoContentView.visibility = View.VISIBLE
                noteContentView.visibility = View.GONE
                device_detail_note.setBackgroundColor(getColor(R.color.colorTable))
                device_detail_info.setBackgroundColor(getColor(R.color.colorButton))
            }
        })
        device_detail_note.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                infoContentView.visibility = View.GONE
                noteContentView.visibility = View.VISIBLE
                device_detail_info.setBackgroundColor(getColor(R.color.colorTable))
                device_detail_note.setBackgroundColor(getColor(R.color.colorButton))
            }
        })
        // This runs after setContentView because fetchDeviceDetail writes into the inflated views.
        val b = intent.getBundleExtra("bd")
        if(b != null) {
            deviceDetail = b.getSerializable("device_detail") as Device
            fetchDeviceDetail()
        }
    }

    private fun fetchDeviceDetail() {
        // The toolbar keeps the layout's title unless fullname differs from the empty string.
        if(deviceDetail?.fullname != "")titleToolbar.setText(deviceDetail?.fullname)
        device_name.setText(deviceDetail?.device_name)
        device_code.setText(deviceDetail?.device_code)
        device_type.setText(deviceDetail?.device_type)
        model.setText(deviceDetail?.model)
        serial.setText(deviceDetail?.serial)
        imei.setText(deviceDetail?.imei)
        price.setText(deviceDetail?.price)
        brand.setText(deviceDetail?.brand)
        device_description.setText(deviceDetail?.device_description)
        ngay_mua.setText(deviceDetail?.ngay_mua)
        invoice_number.setText(deviceDetail?.invoice_number)
        invoice_date.setText(deviceDetail?.invoice_date)
        guarantee.setText(deviceDetail?.guarantee)
        depreciation.setText(deviceDetail?.depreciation)
        username.setText(deviceDetail?.username)
        office.setText(deviceDetail?.office_id)
        project_name.setText(deviceDetail?.project_name ?: null)
    }
}
