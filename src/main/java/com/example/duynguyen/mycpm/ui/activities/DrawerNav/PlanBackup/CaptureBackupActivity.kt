/*
 * Lists the image types of a backup plan saved in preferences and opens a detail screen for the
 * type tapped. onCreate only prepares the progress dialog and the back button. Every onResume
 * reloads the plan and app JSON from MyPreference and rebuilds the adapter, so the list is rebuilt
 * each time the screen returns. The dialog is shown while loading and dismissed 500 ms later, or
 * earlier in onDestroy.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav.PlanBackup

import android.app.ActivityOptions
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.LinearLayoutManager

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.adapters.CaptureBackupAdapter
import com.example.duynguyen.mycpm.ui.retrofit.models.AppList
import com.example.duynguyen.mycpm.ui.retrofit.models.ImageType
import com.example.duynguyen.mycpm.ui.retrofit.models.PlanBackup
import com.example.duynguyen.mycpm.ui.utils.MyPreference
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_capture_backup.*

class CaptureBackupActivity : BaseActivity(), CaptureBackupAdapter.OnViewSelectedListener {
    override fun onSelected(itemSelected: ImageType, position: Int) {
        val intent = Intent(this, CaptureDetailActiviy::class.java)
        val b = Bundle()
        // Only the index is sent, not the ImageType itself.
        b.putInt("img_type_position", position)
        intent.putExtra("bd", b)
        startActivity(intent, ActivityOptions.makeCustomAnimation(this, R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom).toBundle())
    }

    private lateinit var listImageTypeAdapter: CaptureBackupAdapter
    private lateinit var progress: ProgressDialog
    private var appid = ""
    private var planDetail: PlanBackup? = null
    private var appdetail: AppList? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture_backup)
        // It must exist before onResume, because getPlanDetail shows it right away.
        progress = ProgressDialog(this)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))

        capturebackup_back.setOnClickListener {
            onBackPressed()
        }
    }

    // A screen closed within the 500 ms takes its dialog down with it.
    override fun onDestroy() {
        progress.dismiss()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on the first showing as well as every return, so the adapter is rebuilt each time.
        getPlanDetail()
    }

    // Loads the saved plan and app from preferences and lists the plan's image types.
    private fun getPlanDetail() {
        progress.show()
        val gson = Gson()
        val preference = MyPreference(this)
        planDetail = gson.fromJson(preference.getPLANDETAIL(), PlanBackup::class.java)
        appdetail = gson.fromJson(preference.getAPPDETAIL(), AppList::class.java)
        // The !! throws NullPointerException when no app detail was parsed, because Gson returns
        // null for null input.
        appid = appdetail!!.app_id
        // With no image types the recycler view keeps any earlier adapter, or has none on the
        // first load.
        if (planDetail?.image_type_arr != null) {
            val imageTypeArr = planDetail!!.image_type_arr!!
            listImageTypeAdapter = CaptureBackupAdapter(imageTypeArr, this, this)
            capture_recyclerview.layoutManager = LinearLayoutManager(this)
            capture_recyclerview.adapter = listImageTypeAdapter
            listImageTypeAdapter.notifyDataSetChanged()
        }
        // The dismissal waits a fixed 500 ms after the synchronous load, whether or not the list
        // was built.
        Handler().postDelayed({
            progress.dismiss()
        }, 500)
    }
}
