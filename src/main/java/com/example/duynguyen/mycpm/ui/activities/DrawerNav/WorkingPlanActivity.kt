/*
 * Two buttons in activity_working_plan each start a PlanBackup screen with a bare Intent that
 * carries no extras and expects no result. This activity is not finished, so back returns here.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.PlanBackup.CaptureBackupActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.PlanBackup.CheckinBackupActivity

// Opens check-in or capture for the plan saved by MainBackupActivity
class WorkingPlanActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_working_plan)
        // findViewById yields a platform type, so an id missing from the layout throws when the
        // listener is set.
        findViewById<View>(R.id.workingplan_checkin).setOnClickListener {
            startActivity(Intent(this, CheckinBackupActivity::class.java))
        }
        findViewById<View>(R.id.workingplan_capture).setOnClickListener {
            startActivity(Intent(this, CaptureBackupActivity::class.java))
        }
    }
}
