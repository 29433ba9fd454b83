/*
 * Drives the booking screens end to end against the backend, which is reset before each test. The
 * tests cover the day calendar and its list, adding a booking with pickers and attendees,
 * conflicts refused by the server, editing, read-only access and cancelling. Each test signs a
 * user in, launches or follows the screens the app starts, and polls the main looper for network
 * answers. Results between screens are passed by hand with returnTo. The helpers read the list by
 * binding its adapter directly and click buttons in whichever dialog was shown last.
 */
package com.example.duynguyen.mycpm

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import backend.Backend
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.Bookings.AddBookingActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.Bookings.BookingActivity
import com.example.duynguyen.mycpm.ui.utils.ContactsCompletionView
import com.example.duynguyen.mycpm.ui.utils.MyPreference
import com.google.gson.JsonArray
import com.necer.ncalendar.calendar.NCalendar
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class BookingTest : AppTest() {
    /**
     * The user in an owns the seeded project meeting, and the user in lan owns the seeded
     * interview; the permission and own-bookings tests rely on this.
     */
    private val an = "an.nguyen@mycpm.example"
    private val lan = "lan.tran@mycpm.example"

    @Test
    fun bookingsByDayOnlineThenFromTheCache() {
        // Points hold one entry per booking day in table order. The day that both seeded bookings
        // share therefore appears twice.
        var screen = load(an)
        val calendar = screen.findViewById<NCalendar>(R.id.ncalendarrrr)
        assertEquals(listOf("2030-05-06", "2030-05-07", "2030-05-06"), calendar.points)
        calendar.setDate(LocalDate(2030, 5, 6))
        waitFor { rows(screen) == listOf("Họp nhóm dự án", "Phỏng vấn ứng viên") }

        // With both network types cleared the screen sees no connection, so the relaunch must
        // serve what the first visit cached.
        val network = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null)
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null)
        // Removing the first booking on the server shows where the next list comes from: it still
        // has three points and still lists the removed meeting.
        Backend.table("bookings").remove(0)
        screen = launch(BookingActivity::class.java)
        waitFor { screen.findViewById<NCalendar>(R.id.ncalendarrrr).points.size == 3 }
        screen.findViewById<NCalendar>(R.id.ncalendarrrr).setDate(LocalDate(2030, 5, 7))
        waitFor { rows(screen) == listOf("Họp nhóm dự án") }
    }

    @Test
    fun bookARoomWithAttendeesThenTheyAreMailed() {
        // Seeds the stored email list before the screen loads; the attendee field later must offer
        // exactly one suggestion for the typed text.
        MyPreference(app).saveEmailUser("[\"$an\",\"$lan\",\"chau.le@mycpm.example\"]")
        val list = load(lan)
        list.findViewById<View>(R.id.booking_addbooking).performClick()
        val add = next()
        add.findViewById<EditText>(R.id.addbooking_title).setText("Họp kế hoạch quý")
        pickDate(add.findViewById(R.id.addbooking_startdatetapped), 2030, 5, 6)
        pickDate(add.findViewById(R.id.addbooking_enddatetapped), 2030, 5, 7)
        // The activity rounds each picked time: a 10:31 start must show as 10:45, and an 11:46 end
        // as 12:00.
        pickTime(add.findViewById(R.id.addbooking_starttimebtn), 10, 31)
        pickTime(add.findViewById(R.id.addbooking_endtimebtn), 11, 46)
        assertEquals("12:00", add.findViewById<TextView>(R.id.addbooking_endtime).text.toString())
        // Picking the end again at 11:44 must show 11:30 and leave the start at 10:45, so each
        // field is rounded on its own.
        pickTime(add.findViewById(R.id.addbooking_endtimebtn), 11, 44)
        assertEquals("10:45", add.findViewById<TextView>(R.id.addbooking_starttime).text.toString())
        assertEquals("11:30", add.findViewById<TextView>(R.id.addbooking_endtime).text.toString())
        add.findViewById<View>(R.id.addbooking_Thedeck).performClick()
        add.findViewById<EditText>(R.id.addbooking_countjoin).setText("2")

        // The attendee screen is its own activity, and its result reaches this form only through
        // returnTo.
        add.findViewById<View>(R.id.addbooking_addemail).performClick()
        val emails = next()
        val field = emails.findViewById<ContactsCompletionView>(R.id.addemail_searchView)
        field.append("an")
        // Waits for the completion adapter to narrow to one suggestion before the comma is typed.
        waitFor { field.adapter.count == 1 }
        field.append(",")
        emails.findViewById<View>(R.id.addemail_done).performClick()
        returnTo(add, emails)
        assertEquals(an, add.findViewById<TextView>(R.id.addbooking_listemailtext).text.toString())

        add.findViewById<View>(R.id.addbooking_send).performClick()
        // Sending opens a confirmation dialog; its confirm button starts the request, and the
        // answer shows in a second dialog.
        click(R.id.confirmButton)
        waitFor { dialogText() == "Đặt phòng thành công" }
        click(R.id.confirm)
        returnTo(list, add)
        // The server writes one invitation mail, to the single attendee, with the booking title in
        // its subject.
        waitFor { Backend.table("mails").size() == 1 }
        val mail = Backend.table("mails")[0].asJsonObject
        assertEquals(an, mail["to"].asString)
        assertEquals("Mời họp: Họp kế hoạch quý", mail["subject"].asString)
        list.findViewById<NCalendar>(R.id.ncalendarrrr).setDate(LocalDate(2030, 5, 7))
        // Rows keep table order, so the new booking follows the seeded meeting on the day both
        // cover.
        waitFor { rows(list) == listOf("Họp nhóm dự án", "Họp kế hoạch quý") }
    }

    @Test
    fun endBeforeStartAndATakenRoomAreRefused() {
        signIn(lan)
        // Launched directly, and the fields are typed into, so the pickers are bypassed.
        val add = launch(AddBookingActivity::class.java)
        add.findViewById<EditText>(R.id.addbooking_title).setText("Họp khách hàng")
        add.findViewById<EditText>(R.id.addbooking_startdate).setText("2030-05-05")
        add.findViewById<EditText>(R.id.addbooking_enddate).setText("2030-05-06")
        add.findViewById<EditText>(R.id.addbooking_starttime).setText("10:00")
        // An end of 09:45 before a start of 10:00 is refused even though the end date is a day
        // later, so times are compared apart from dates.
        add.findViewById<EditText>(R.id.addbooking_endtime).setText("09:45")
        add.findViewById<EditText>(R.id.addbooking_countjoin).setText("3")
        add.findViewById<View>(R.id.addbooking_send).performClick()
        // The toast is read without waiting, so this check runs before any request.
        assertEquals(app.getString(R.string.timestartend), ShadowToast.getTextOfLatestToast())

        add.findViewById<EditText>(R.id.addbooking_endtime).setText("11:00")
        add.findViewById<View>(R.id.addbooking_send).performClick()
        click(R.id.confirmButton)
        // The server then refuses the range because it overlaps an existing booking from 09:00 to
        // 10:30, and names that booking's day and hours.
        waitFor { dialogText() == "Phòng đã có người đặt ngày 2030-05-06 từ 09:00 đến 10:30" }
        click(R.id.confirm)
        // A refused booking keeps the form open and adds nothing; the server still holds its two
        // seeded bookings.
        assertFalse(add.isFinishing)
        assertEquals(2, Backend.table("bookings").size())
    }

    @Test
    fun changeMyBooking() {
        val (list, edit) = openProjectMeeting(an)
        // The edit screen is filled from the chosen booking, including its two-day span.
        assertEquals("2030-05-06", edit.findViewById<TextView>(R.id.editbooking_startdate).text.toString())
        assertEquals("2030-05-07", edit.findViewById<TextView>(R.id.editbooking_enddate).text.toString())
        edit.findViewById<EditText>(R.id.editbooking_title).setText("Họp tổng kết dự án")
        // A 7:46 start must show as 08:00.
        pickTime(edit.findViewById(R.id.editbooking_starttimebtn), 7, 46)
        assertEquals("08:00", edit.findViewById<TextView>(R.id.editbooking_starttime).text.toString())
        edit.findViewById<View>(R.id.editbooking_send).performClick()
        click(R.id.confirmButton)
        waitFor { dialogText() == "Cập nhật lịch đặt phòng thành công" }
        click(R.id.confirm)
        returnTo(list, edit)
        waitFor { rows(list) == listOf("Họp tổng kết dự án") }
        assertEquals("Họp tổng kết dự án", Backend.table("bookings")[0].asJsonObject["title"].asString)
    }

    @Test
    fun anotherOnesBookingIsReadOnly() {
        // Opened by the user in lan, who does not own the meeting.
        val (_, edit) = openProjectMeeting(lan)
        assertFalse(edit.findViewById<View>(R.id.editbooking_title).isEnabled)
        assertEquals(View.GONE, edit.findViewById<View>(R.id.editbooking_emailview).visibility)
        // Both actions are refused locally with the same toast, and the server row keeps its
        // title.
        for (button in listOf(R.id.editbooking_send, R.id.editbooking_delete)) {
            edit.findViewById<View>(button).performClick()
            assertEquals(app.getString(R.string.permissionfail), ShadowToast.getTextOfLatestToast())
        }
        assertEquals("Họp nhóm dự án", Backend.table("bookings")[0].asJsonObject["title"].asString)
    }

    @Test
    fun myBookingsOnlyAndCancelOne() {
        // Adds a third booking: a copy of the interview with a new code, owner id 112 and a single
        // later day.
        val other = Backend.table("bookings")[1].asJsonObject.deepCopy()
        other.addProperty("code", "BK3")
        other.addProperty("user_id", "112")
        other.add("start_group", JsonArray().apply { add("2030-05-08") })
        Backend.table("bookings").add(other)
        val list = load(lan)
        list.findViewById<View>(R.id.booking_mybooking).performClick()
        val mine = next()
        val recycler = mine.findViewById<RecyclerView>(R.id.mybooking_recyclerview)
        // One row means that the copy, owned by id 112, is left out of the signed-in user's own
        // bookings.
        waitFor { recycler.adapter!!.itemCount == 1 }
        val holder = recycler.adapter!!.createViewHolder(recycler, 0)
        recycler.adapter!!.bindViewHolder(holder, 0)
        assertEquals("Phỏng vấn ứng viên", holder.itemView.findViewById<TextView>(R.id.mybooking_title).text.toString())
        holder.itemView.findViewById<View>(R.id.mybooking_view).performClick()
        val edit = next()
        edit.findViewById<View>(R.id.editbooking_delete).performClick()
        click(R.id.confirmButton)
        waitFor { dialogText() == "Đã huỷ lịch đặt phòng" }
        click(R.id.confirm)
        // Results travel back one screen at a time: from the edit screen to the own list, then
        // from the own list to the calendar.
        returnTo(mine, edit)
        returnTo(list, mine)
        list.findViewById<NCalendar>(R.id.ncalendarrrr).setDate(LocalDate(2030, 5, 6))
        waitFor { rows(list) == listOf("Họp nhóm dự án") }
        // After the cancellation the points are the meeting's two days and the copy's day; the
        // interview's repeated day is gone.
        assertEquals(listOf("2030-05-06", "2030-05-07", "2030-05-08"), list.findViewById<NCalendar>(R.id.ncalendarrrr).points)
        // Three bookings minus the cancelled one.
        assertEquals(2, Backend.table("bookings").size())
    }

    /** Signs [email] in and opens the bookings, loaded from the server. */
    private fun load(email: String): Activity {
        signIn(email)
        val screen = launch(BookingActivity::class.java)
        // The success toast marks the end of the first load.
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.success) }
        return screen
    }

    /** Signs [email] in and opens An's project meeting from the bookings of 2030-05-07; the list, then the booking. */
    private fun openProjectMeeting(email: String): Pair<Activity, Activity> {
        val list = load(email)
        list.findViewById<NCalendar>(R.id.ncalendarrrr).setDate(LocalDate(2030, 5, 7))
        waitFor { rows(list) == listOf("Họp nhóm dự án") }
        open(list, 0)
        return list to next()
    }

    /** The titles of the bookings the list of [screen] shows. */
    private fun rows(screen: Activity): List<String> {
        // Binds a fresh holder for each position straight from the adapter, so every row is read
        // whether or not the RecyclerView has laid it out.
        val recycler = screen.findViewById<RecyclerView>(R.id.booking_recyclerview)
        val adapter = recycler.adapter!!
        return (0 until adapter.itemCount).map {
            val holder = adapter.createViewHolder(recycler, 0)
            adapter.bindViewHolder(holder, it)
            holder.itemView.findViewById<TextView>(R.id.booking_title).text.toString()
        }
    }

    /** Taps row [position] of the list of [screen]. */
    private fun open(screen: Activity, position: Int) {
        val recycler = screen.findViewById<RecyclerView>(R.id.booking_recyclerview)
        // Binds a detached holder and clicks its row view, which runs the click handler the
        // adapter set for that position.
        val holder = recycler.adapter!!.createViewHolder(recycler, 0)
        recycler.adapter!!.bindViewHolder(holder, position)
        holder.itemView.findViewById<View>(R.id.booking_view).performClick()
    }

    private fun pickDate(button: View, year: Int, month: Int, day: Int) {
        button.performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months start at 0, so month 5 is passed as 4.
        dialog.updateDate(year, month - 1, day)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun pickTime(button: View, hour: Int, minute: Int) {
        button.performClick()
        // Idles the main looper so that a dialog posted by the click is shown before the latest
        // dialog is taken.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        dialog.updateTime(hour, minute)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun click(button: Int) {
        // Acts on the most recently shown dialog only, so each step must have shown its dialog
        // first.
        ShadowDialog.getLatestDialog().findViewById<Button>(button).performClick()
    }

    /**
     * Gives null while there is no dialog or no content view, so waitFor can poll before the
     * answer arrives.
     */
    private fun dialogText(): String? = ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.content)?.text?.toString()

    /** Hands the result [child] finished with to [parent], as the system does. */
    private fun returnTo(parent: Activity, child: Activity) {
        check(child.isFinishing)
        // Delivers the child's intent, result code and result data to the parent's
        // onActivityResult.
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }
}
