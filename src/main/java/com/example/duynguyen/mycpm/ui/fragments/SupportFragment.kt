/*
 * Inflates fragment_support and wires two rows to SoftInfoActivity and BackupAppActivity; nothing
 * is returned to the fragment.
 */
package com.example.duynguyen.mycpm.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.BackupAppActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.SoftInfoActivity

class SupportFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        val view = inflater.inflate(R.layout.fragment_support, container, false)
        view.findViewById<View>(R.id.support_softinfo).setOnClickListener {
            // requireContext runs at click time and throws if the fragment has been detached by
            // then.
            startActivity(Intent(requireContext(), SoftInfoActivity::class.java))
        }
        view.findViewById<View>(R.id.support_backup).setOnClickListener {
            startActivity(Intent(requireContext(), BackupAppActivity::class.java))
        }
        return view
    }
}
