/*
 * Closes the confirmation dialog and opens a day-and-hour-and-minute picker. The picked time is
 * formatted as "yyyy-MM-dd HH:mm:ss", stored on the fragment, and the check-out dialog is shown
 * again with it.
 */
package com.example.duynguyen.mycpm.ui.fragments

import android.app.Dialog
import android.view.View

import com.example.duynguyen.mycpm.ui.utils.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog

import java.text.SimpleDateFormat

internal class CheckoutTimeClickListener (private val fragment: HomeFragment,
                                                       private val confirmDialogLayout: Dialog)
    : View.OnClickListener{
    override fun onClick(v: View?) {
        // Dismissed first so the picker does not open on top of the old confirmation dialog.
        confirmDialogLayout.dismiss()
        SingleDateAndTimePickerDialog.Builder(fragment.context)
                .displayHours(true).displayMinutes(true)
                .displayDays(true).displayMonth(false).title("Select")
                .displayYears(false).displayDaysOfMonth(false)
                .listener { date ->
                    val formater = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    val strDate = formater.format(date)
                    // Stored before showDialogCheckout runs, and that same field is what gets
                    // passed to it.
                    fragment.timeEdited = strDate
                    fragment.showDialogCheckout("Check-out",fragment.timeEdited)
                }.display()
    }

}
