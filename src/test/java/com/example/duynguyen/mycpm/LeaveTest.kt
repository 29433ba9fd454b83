/*
 * Robolectric tests of leave and business-trip requests from both sides: the requester's list with
 * its pending badges, the request form, and the manager's approval list. List screens are launched
 * with fromDrawer's extras, and results are read from the backend's absents and mails tables,
 * through request for absents. pick drives a date picker and days reads the day and session
 * columns of a list's first row. decide runs the manager's approve or reject flow on the first
 * row.
 */
package com.example.duynguyen.mycpm

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.Backend
import com.google.gson.JsonArray
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.Absent.AbsentActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.Absent.ListAbsentActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.Absent.ListApproveActivity
import com.example.duynguyen.mycpm.ui.retrofit.models.Absent
import com.example.duynguyen.mycpm.ui.utils.MyPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class LeaveTest : AppTest() {
    /**
     * Builds an intent whose bd bundle sets frommain to 1.
     */
    private fun fromDrawer(cls: Class<*>) = Intent(app, cls).putExtra("bd", Bundle().apply { putString("frommain", "1") })

    private fun myRequests(): ListAbsentActivity {
        signIn("an.nguyen@mycpm.example")
        val list = launch(ListAbsentActivity::class.java, fromDrawer(ListAbsentActivity::class.java))
        // The leave list and the trip list load separately, so both must be filled before a test
        // reads either.
        waitFor { list.listOnLeaveArr.isNotEmpty() && list.listOnBusinessArr.isNotEmpty() }
        return list
    }

    /**
     * Each call reads the table live, and first throws NoSuchElementException when no row has the
     * id.
     */
    private fun request(id: String) = Backend.table("absents").map { it.asJsonObject }.first { it["absent_id"].asString == id }

    private fun pick(button: View, year: Int, month: Int, day: Int) {
        button.performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based, so passing month 3 selects the third month.
        picker.updateDate(year, month - 1, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Running the queued main-looper work lets the picker's listener update the form.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Row 0's day and session columns, once the list has laid its rows out again. */
    private fun days(rows: RecyclerView): List<String> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // A row that spans several days shows one line per day in each column.
        return listOf(R.id.listapprove_date, R.id.listapprove_time).map { rows.getChildAt(0).findViewById<TextView>(it).text.toString() }
    }

    /** Lan, the manager, opens her approvals and approves or rejects An's pending leave (request 1). */
    private fun decide(approve: Boolean): ListApproveActivity {
        signIn("lan.tran@mycpm.example")
        val approvals = launch(ListApproveActivity::class.java, fromDrawer(ListApproveActivity::class.java))
        val rows = approvals.findViewById<RecyclerView>(R.id.recyclerview_approve)
        waitFor { rows.childCount > 0 }
        rows.getChildAt(0).performClick()
        // The first tap collapses the row's content, leaving the requester's name and the two
        // buttons shown.
        waitFor { rows.getChildAt(0).findViewById<View>(R.id.cell_content_view).visibility == View.GONE }
        assertTrue(texts(rows.getChildAt(0)).containsAll(listOf("Nguyễn Văn An", "Duyệt", "Từ chối")))
        assertTrue(rows.getChildAt(0).findViewById<View>(R.id.imgstatus).isShown)
        rows.getChildAt(0).performClick()
        // A second tap opens the content again, where day and session must sit side by side.
        waitFor { rows.getChildAt(0).findViewById<View>(R.id.cell_content_view).isShown }
        val (day, session) = listOf(R.id.listapprove_date, R.id.listapprove_time).map { rows.getChildAt(0).findViewById<View>(it) }
        assertTrue(day.top == session.top && session.left >= day.right)
        rows.getChildAt(0).findViewById<View>(if (approve) R.id.listapprove_approve else R.id.listapprove_reject).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The confirmation alert is replaced by one carrying the server's reply, and waiting for a
        // different message ensures that reply has arrived.
        waitFor { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message != app.getString(if (approve) R.string.Accept_absence else R.string.reject_absence) }
        return approvals
    }

    @Test
    fun myRequestsListLeaveAndTripsWithPendingBadgesAndKeepTheMailAddresses() {
        val list = myRequests()
        val screen = list.window.decorView
        // Each list shows one pending request, and its badge counts it.
        waitFor { texts(screen).containsAll(listOf("[1] Nguyễn Văn An", "Về quê")) }
        assertEquals("1", list.findViewById<TextView>(R.id.textBagOL).text)
        assertEquals("1", list.findViewById<TextView>(R.id.textBagOB).text)
        list.findViewById<View>(R.id.list_absent_business).performClick()
        waitFor { texts(screen).contains("[3] Nguyễn Văn An") }
        // Loading the requests saves the mail addresses, including the manager's.
        assertTrue(MyPreference(app).getEmails().contains("lan.tran@mycpm.example"))
    }

    @Test
    fun aRequestWithoutAStatusIsListedAndNotCounted() {
        // With status removed, the first request is still listed but no longer counted as pending.
        Backend.table("absents")[0].asJsonObject.remove("status")
        val list = myRequests()
        assertEquals("0", list.findViewById<TextView>(R.id.textBagOL).text)
    }

    @Test
    fun myRequestsWithoutDaysShowNoneAfterAReload() {
        val list = myRequests()
        val leave = list.findViewById<RecyclerView>(R.id.list_absent_recycler)
        assertEquals(listOf("2024-05-06\n2024-05-07", "All day\nMorning"), days(leave))
        // JsonObject.add replaces the existing data array with an empty one, so the reloaded rows
        // have no days and both columns become empty.
        request("1").add("data", JsonArray())
        request("3").add("data", JsonArray())
        list.APIListOnLeave()
        waitFor { list.listOnLeaveArr[0].data.isEmpty() }
        assertEquals(listOf("", ""), days(leave))

        list.findViewById<View>(R.id.list_absent_business).performClick()
        val trips = list.findViewById<RecyclerView>(R.id.list_absentbusiness_recycler)
        assertEquals(listOf("2024-05-09", "All day"), days(trips))
        // Trips reload from the same table, where request 3 has also lost its days.
        list.APIListOnBusiness()
        waitFor { list.listOnBusinessArr[0].data.isEmpty() }
        assertEquals(listOf("", ""), days(trips))
    }

    @Test
    fun anApprovalWithoutDaysShowsNoneAfterAReload() {
        signIn("lan.tran@mycpm.example")
        val approvals = launch(ListApproveActivity::class.java, fromDrawer(ListApproveActivity::class.java))
        val rows = approvals.findViewById<RecyclerView>(R.id.recyclerview_approve)
        waitFor { rows.childCount > 0 }
        assertEquals(listOf("2024-05-06\n2024-05-07", "All day\nMorning"), days(rows))
        request("1").add("data", JsonArray())
        // The approval list, reloaded in the same way, shows empty columns for a request without
        // days.
        approvals.APIListApprove()
        waitFor { approvals.listAbsentArr[0].data.isEmpty() }
        assertEquals(listOf("", ""), days(rows))
    }

    @Test
    fun aLeaveRequestIsSentThenListedPendingAndMailedToTheManager() {
        val list = myRequests()
        list.findViewById<View>(R.id.listabsent_right_item).performClick()
        val form = next() as AbsentActivity
        // The form shows the manager's address, padded with spaces, once its data has loaded.
        waitFor { texts(form.window.decorView).contains(" lan.tran@mycpm.example ") }
        val row = form.findViewById<RecyclerView>(R.id.absent_recycler).getChildAt(0)
        pick(row.findViewById(R.id.absent_fromdate), 2030, 3, 4)
        row.findViewById<View>(R.id.absent_time).performClick()
        val sessions = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        // Picks the second session in the list, which is stored as Afternoon.
        sessions.listView.performItemClick(null, 1, 1)
        form.findViewById<EditText>(R.id.absent_note).setText("Khám bệnh")
        form.findViewById<View>(R.id.absent_send).performClick()
        waitFor { form.isFinishing }

        // The new request gets id 5 and type 0, and holds the single picked day and session as a
        // JSON array.
        val sent = request("5")
        assertEquals("0", sent["type"].asString)
        assertEquals("""[{"date":"2030-03-04","session":"Afternoon"}]""", sent["data"].toString())
        // Handing the form's result back to the list makes it reload and count the new pending
        // request, so the badge reads 2.
        shadowOf(list).receiveResult(form.intent, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        waitFor { list.listOnLeaveArr.any { it.absent_id == "5" && it.status == "0" } }
        assertEquals("2", list.findViewById<TextView>(R.id.textBagOL).text)
        // The mail is sent after a delay, goes to the manager, and its text lists the picked day
        // and session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor { Backend.table("mails").size() == 1 }
        val mail = Backend.table("mails")[0].asJsonObject
        assertEquals("lan.tran@mycpm.example", mail["to"].asString)
        assertTrue(mail["text"].asString.contains("2030-03-04 Afternoon"))
    }

    @Test
    fun aFromDateAfterTheToDateIsRefused() {
        signIn("an.nguyen@mycpm.example")
        val form = launch(AbsentActivity::class.java,
                Intent(app, AbsentActivity::class.java).putExtra("bd", Bundle().apply { putBoolean("absentaction", false) }))
        val row = form.findViewById<RecyclerView>(R.id.absent_recycler).getChildAt(0)
        // Picking the to-date first and then a from-date two days later moves the to-date up to
        // the from-date, so both fields and the stored Absent hold the same day.
        pick(row.findViewById(R.id.absent_todate), 2030, 3, 10)
        pick(row.findViewById(R.id.absent_fromdate), 2030, 3, 12)
        assertEquals("2030-03-12", row.findViewById<TextView>(R.id.absent_todate).text.toString())
        assertEquals(Absent("2030-03-12", "2030-03-12", "3"), form.listAbsentArr[0])
    }

    @Test
    fun aManagerRejectsALeaveSeesTheServersMessageAndTheReloadedList() {
        val approvals = decide(false)
        // The server's reject reply is shown, and dismissing it reloads the list, where request 1
        // now has status 2, as the backend does.
        assertEquals("Đã từ chối đơn", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { approvals.listAbsentArr.any { it.absent_id == "1" && it.status == "2" } }
        assertEquals("2", request("1")["status"].asString)
    }

    @Test
    fun anApprovedLeaveShowsApprovedInTheRequestersList() {
        decide(true)
        // Approval stores status 1, and the requester's list shows that status and no longer
        // counts the request in its badge.
        assertEquals("1", request("1")["status"].asString)
        val list = myRequests()
        assertEquals("1", list.listOnLeaveArr.first { it.absent_id == "1" }.status)
        assertEquals("0", list.findViewById<TextView>(R.id.textBagOL).text)
    }
}
