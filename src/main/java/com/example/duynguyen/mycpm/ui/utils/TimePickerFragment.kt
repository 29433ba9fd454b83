package com.example.duynguyen.mycpm.ui.utils

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import java.util.Calendar

// Time picker whose result goes to the host activity. It opens on a 15-minute step, from which the host's
// onTimeSet rounds the picked minute to a step.
class TimePickerFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val calendar = Calendar.getInstance()
        return TimePickerDialog(activity, activity as TimePickerDialog.OnTimeSetListener,
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE) / 15 * 15, true)
    }
}
