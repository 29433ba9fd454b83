// Stands in for NCalendar's day listener (com.necer.ncalendar.listener, ncalendar 2.4.x).
package com.necer.ncalendar.listener

import org.joda.time.LocalDate

interface OnCalendarChangedListener {
    fun onCalendarChanged(date: LocalDate?)
}
