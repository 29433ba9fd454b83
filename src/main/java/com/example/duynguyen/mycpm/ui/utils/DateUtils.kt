package com.example.duynguyen.mycpm.ui.utils

import android.app.DatePickerDialog
import android.content.Context
import android.widget.TextView
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// Dates are written and read as yyyy-MM-dd, the form the server uses for bookings and leave days
object DateUtils {

    fun interface DateUtilsListener {
        fun dateSelected(s: String)
    }

    private var listener: DateUtilsListener? = null

    fun setListener(listener: DateUtilsListener) {
        this.listener = listener
    }

    // Shows a date picker (on the view's own context when ctx is null); the picked date goes into the view,
    // then to the listener set at that moment
    fun setTVDate(view: TextView, ctx: Context?) {
        val calendar = Calendar.getInstance()
        parse(view.text.toString(), "yyyy-MM-dd")?.let { calendar.time = it }
        DatePickerDialog(ctx ?: view.context, { _, year, month, dayOfMonth ->
            calendar.set(year, month, dayOfMonth)
            val date = format(calendar.time)
            view.text = date
            listener?.dateSelected(date)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    // false when from is after to, or when either is not a date
    fun CompareDate(from: String, to: String): Boolean {
        val fromDate = parse(from, "yyyy-MM-dd") ?: return false
        val toDate = parse(to, "yyyy-MM-dd") ?: return false
        return !fromDate.after(toDate)
    }

    // false when the edited time is earlier than the server time; times are yyyy-MM-dd HH:mm:ss or d/M/yyyy H:m:s
    fun CheckDatesTime(edited: String?, server: String?): Boolean {
        val editedTime = parseTime(edited) ?: return true
        val serverTime = parseTime(server) ?: return true
        return !editedTime.before(serverTime)
    }

    // Every day from start to end, both included
    fun getDates(start: String, end: String): List<Date> {
        val dates = ArrayList<Date>()
        val endDate = parse(end, "yyyy-MM-dd") ?: return dates
        val calendar = Calendar.getInstance()
        calendar.time = parse(start, "yyyy-MM-dd") ?: return dates
        while (!calendar.time.after(endDate)) {
            dates.add(calendar.time)
            calendar.add(Calendar.DATE, 1)
        }
        return dates
    }

    private fun format(date: Date): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)

    private fun parseTime(text: String?): Date? {
        if (text == null) return null
        return parse(text, "yyyy-MM-dd HH:mm:ss") ?: parse(text, "d/M/yyyy H:m:s")
    }

    private fun parse(text: String, pattern: String): Date? {
        val format = SimpleDateFormat(pattern, Locale.US)
        format.isLenient = false
        return try {
            format.parse(text)
        } catch (e: ParseException) {
            null
        }
    }
}
