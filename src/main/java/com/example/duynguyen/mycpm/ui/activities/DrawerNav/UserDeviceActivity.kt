/*
 * Shows the user's device screen. Its toolbar takes the shared Singleton background color, a back
 * button closes the screen, and a right-hand button opens PlanActivity with the same custom enter
 * and exit animations.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav

import android.app.ActivityOptions
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.activities.Scanning.PlanActivity
import com.example.duynguyen.mycpm.ui.utils.Singleton

import kotlinx.android.synthetic.main.activity_user_device.*

class UserDeviceActivity : BaseActivity() {
    private lateinit var progress: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_device)
        progress = ProgressDialog(this)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))

        val background = Singleton.instance.background
        // Falls back to "#18191B" when no background or no color is stored. A stored value that
        // Color.parseColor cannot read throws IllegalArgumentException during onCreate.
        val color = background?.color ?: "#18191B"
        toolbarMain.setBackgroundColor(Color.parseColor(color))
        menu_nav_back.setOnClickListener {
            onBackPressed()
        }
        menu_rightBtn_device.setOnClickListener {
            val intent = Intent(this, PlanActivity::class.java)
            val b = ActivityOptions.makeCustomAnimation(this, R.anim.tooltip_enter, R.anim.tooltip_exit)
                .toBundle()
            startActivity(intent, b)
        }
    }
}
