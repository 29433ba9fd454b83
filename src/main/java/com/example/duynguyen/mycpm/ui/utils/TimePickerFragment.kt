package com.example.duynguyen.mycpm.ui.utils

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import java.util.Calendar

// Time picker whose result goes to the host activity
class TimePickerFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val calendar = Calendar.getInstance()
        return TimePickerDialog(activity, activity as TimePickerDialog.OnTimeSetListener,
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true)
    }
}
