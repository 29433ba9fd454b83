/*
 * Offers a builder that chains a platform date dialog and a time dialog and reports one combined
 * Date to a listener. display starts from the current time with seconds and milliseconds cleared.
 * It shows the date dialog when any date flag is on, and confirming that dialog runs the time
 * step. The time step shows the time dialog when hours or minutes are on, and otherwise reports at
 * once. The flags only decide whether a dialog appears, not which fields it shows.
 */
package com.example.duynguyen.mycpm.ui.utils.singledateandtimepicker.dialog

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import java.util.Calendar
import java.util.Date

class SingleDateAndTimePickerDialog {

    fun interface Listener {
        fun onDateSelected(date: Date)
    }

    // Picks a date, then a time, with the platform pickers; the parts not displayed keep the current value
    class Builder(private val context: Context?) {
        private var dialogTitle: String? = null
        private var listener: Listener? = null
        private var days = true
        private var month = true
        private var years = true
        private var daysOfMonth = true
        private var hours = true
        private var minutes = true

        fun title(title: String) = apply { dialogTitle = title }
        fun listener(listener: Listener) = apply { this.listener = listener }
        fun displayDays(display: Boolean) = apply { days = display }
        fun displayMonth(display: Boolean) = apply { month = display }
        fun displayYears(display: Boolean) = apply { years = display }
        fun displayDaysOfMonth(display: Boolean) = apply { daysOfMonth = display }
        fun displayHours(display: Boolean) = apply { hours = display }
        fun displayMinutes(display: Boolean) = apply { minutes = display }

        fun display() {
            // Without a context nothing is shown and the listener is never called.
            val ctx = context ?: return
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            // Shared by both paths. A time is picked after the date, or alone when every date flag
            // is off; for example, with only date flags on, the picked day is reported with the
            // current hour and minute.
            val pickTime = {
                if (hours || minutes) {
                    val dialog = TimePickerDialog(ctx, { _, hourOfDay, minute ->
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                        calendar.set(Calendar.MINUTE, minute)
                        // Only a confirmed time, or a confirmed date when the time step is
                        // skipped, reports anything. Dismissing a dialog calls no listener.
                        listener?.onDateSelected(calendar.time)
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true)
                    dialog.setTitle(dialogTitle)
                    dialog.show()
                } else {
                    listener?.onDateSelected(calendar.time)
                }
            }
            if (days || month || years || daysOfMonth) {
                val dialog = DatePickerDialog(ctx, { _, year, monthOfYear, dayOfMonth ->
                    calendar.set(year, monthOfYear, dayOfMonth)
                    pickTime()
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                dialog.setTitle(dialogTitle)
                dialog.show()
            } else {
                pickTime()
            }
        }
    }
}
