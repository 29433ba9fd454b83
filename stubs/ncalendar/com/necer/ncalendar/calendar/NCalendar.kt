// Stands in for NCalendar (com.necer.ncalendar.calendar.NCalendar, ncalendar 2.4.x): a vertical layout holding a
// platform CalendarView above the children declared inside it in XML. Choosing a day (on the CalendarView or with
// setDate) tells the listener, which also hears today's date once it is set, as the calendar opens on today.
// setPoint keeps the marked days ("yyyy-MM-dd") in `points`.
package com.necer.ncalendar.calendar

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.CalendarView
import android.widget.LinearLayout
import com.necer.ncalendar.listener.OnCalendarChangedListener
import org.joda.time.LocalDate

class NCalendar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val calendarView = CalendarView(context)
    private var listener: OnCalendarChangedListener? = null
    private var selected = LocalDate.now()
    var points: List<String> = emptyList()
        private set

    init {
        orientation = VERTICAL
        addView(calendarView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        calendarView.setOnDateChangeListener { _, year, month, dayOfMonth -> select(LocalDate(year, month + 1, dayOfMonth)) }
    }

    fun setOnCalendarChangedListener(listener: OnCalendarChangedListener) {
        this.listener = listener
        Handler(Looper.getMainLooper()).post { listener.onCalendarChanged(selected) }
    }

    fun setPoint(points: List<String>) {
        this.points = ArrayList(points)
    }

    fun setDate(date: LocalDate) {
        calendarView.date = date.toDate().time
        select(date)
    }

    private fun select(date: LocalDate) {
        selected = date
        listener?.onCalendarChanged(date)
    }
}
