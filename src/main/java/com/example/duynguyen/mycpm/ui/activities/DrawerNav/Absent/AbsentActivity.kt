package com.example.duynguyen.mycpm.ui.activities.DrawerNav.Absent

import android.os.Bundle
import com.example.duynguyen.mycpm.ui.activities.BaseActivity

class AbsentActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
