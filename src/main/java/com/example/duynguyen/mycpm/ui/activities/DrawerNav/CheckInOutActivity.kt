/*
 * Shows the check-in/check-out screen by inflating its layout on creation, with no further
 * behaviour of its own.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav

import android.os.Bundle
import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity

class CheckInOutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_in_out)

    }

}
