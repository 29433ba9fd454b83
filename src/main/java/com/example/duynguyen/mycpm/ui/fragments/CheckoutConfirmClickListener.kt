/*
 * A click handler that only closes the confirmation dialog it was given.
 */
package com.example.duynguyen.mycpm.ui.fragments

import android.app.Dialog
import android.view.View

internal class CheckoutConfirmClickListener(private val confirmDialogLayout: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        confirmDialogLayout.dismiss()
    }
}
