/*
 * Handles clicks on the profile update action. The click only opens a confirm dialog. The confirm
 * callback then checks connectivity through the fragment and either shows a notice or calls
 * updateUserInformation.
 */
package com.example.duynguyen.mycpm.ui.fragments

import android.view.View
import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.utils.AppDialog

// Asks for confirmation, then updates the user information if a network connection is available
internal class UpdateClickListener(private val fragment: ProfileFragment): View.OnClickListener {
    override fun onClick(view: View?) {
        AppDialog.showConfrimDialog(fragment.getString(R.string.thongbao), fragment.getString(R.string.update), fragment.context!!, object :
            AppDialog.Companion.ConfirmListener {
            override fun onConfirm() {
                // Connectivity is checked when the user confirms, not when they click. This means
                // a connection lost while the dialog is open is still caught. The notice dialog
                // gets a null listener, so nothing runs after it.
                if (!fragment.isConnected(fragment.context!!))
                    AppDialog.showNotificationDialog(
                        fragment.getString(R.string.thongbao),
                        fragment.getString(R.string.networkFound),
                        fragment.context!!,
                        null
                    )
                else
                    fragment.updateUserInformation()
            }
        })
    }

}
