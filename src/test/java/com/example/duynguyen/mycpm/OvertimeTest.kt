/*
 * Exercises the overtime check-in, check-out, monthly history and approval screens against the
 * backend's overtime and mails tables. openOvertime waits for listOverTimeListArr to load, startOT
 * fills in and sends the Check In dialog, and sendMail mails a note from a request's dialog. The
 * tall-screen qualifier keeps both seeded months laid out, so getChildAt can reach them. Tests
 * sign in as `an`, who files requests, or as the approver, and then check the list contents, the
 * rows in the tables and the toasts.
 */
package com.example.duynguyen.mycpm

import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import backend.Backend
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.OverTime.ApprovalOTActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.OverTime.OverTimeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

/** A tall screen, so that both months of the seeded history are on it. */
@Config(qualifiers = "h900dp")
class OvertimeTest : AppTest() {
    private val an = "an.nguyen@mycpm.example"

    /**
     * Returns the overtime row whose ot_id equals id. first() throws if there is no match.
     */
    private fun overtime(id: String) = Backend.table("overtime").map { it.asJsonObject }.first { it["ot_id"].asString == id }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Opens OverTimeActivity and waits until its list has loaded. */
    private fun openOvertime(): OverTimeActivity {
        val screen = launch(OverTimeActivity::class.java)
        waitFor { screen.listOverTimeListArr.isNotEmpty() }
        return screen
    }

    /** Fills the Start OT form (note, task, approver e-mail) and sends it. */
    private fun startOT(screen: OverTimeActivity, note: String, project: String, email: String) {
        screen.findViewById<Button>(R.id.overtime_checkin).performClick()
        val form = ShadowDialog.getLatestDialog()
        // The send control is checkout_checkout even in this Check In dialog, so the title check
        // confirms that the right dialog opened.
        assertEquals("Check In", form.text(R.id.titleOT))
        form.findViewById<EditText>(R.id.checkout_note).setText(note)
        form.findViewById<EditText>(R.id.checkout_project).setText(project)
        form.findViewById<EditText>(R.id.checkout_email).setText(email)
        form.findViewById<TextView>(R.id.checkout_checkout).performClick()
    }

    @Test
    fun startAndEndOvertime() {
        signIn(an)
        val screen = openOvertime()
        val checkin = screen.findViewById<Button>(R.id.overtime_checkin)
        startOT(screen, "Nhập liệu kiểm kê", "Kiểm kê kho Thủ Đức", "lan.tran@mycpm.example")
        // The new entry becomes the first item of the first month group. Its project field holds
        // what was typed as the task.
        waitFor { screen.listOverTimeListArr[0].info[0].project == "Kiểm kê kho Thủ Đức" }
        val started = screen.listOverTimeListArr[0].info[0]
        // The check-in date is today in dd/MM/yyyy, and checkout_time stays empty until check-out.
        assertEquals(SimpleDateFormat("dd/MM/yyyy").format(Date()), started.checkin_date)
        assertEquals("", started.checkout_time)
        // While overtime is running, the check-in button shows the start time.
        assertEquals(started.checkin_time, checkin.text.toString())

        screen.findViewById<Button>(R.id.overtime_checkout).performClick()
        waitFor { screen.listOverTimeListArr[0].info[0].checkout_time != "" }
        // After check-out the button goes back to Start OT, and the toast reports the entry's
        // thoigian value.
        assertEquals("Start OT", checkin.text.toString())
        assertEquals("Kết thúc tăng ca: ${screen.listOverTimeListArr[0].info[0].thoigian}", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startWithAnEmptyFieldAndEndWithoutStartAreRefused() {
        signIn(an)
        val screen = openOvertime()
        startOT(screen, "", "Kiểm kê kho Thủ Đức", "lan.tran@mycpm.example")
        // An empty note is refused on the device with a toast.
        assertEquals("Note, Task or Email is empty.", ShadowToast.getTextOfLatestToast())

        screen.findViewById<Button>(R.id.overtime_checkout).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Bạn chưa bắt đầu tăng ca" }
        // Ending overtime that never started also gives a toast, and the table keeps its three
        // seeded rows.
        assertEquals(3, Backend.table("overtime").size())
    }

    @Test
    fun historyByMonthWithDetailAndOfflineCopy() {
        signIn(an)
        val list = openOvertime().findViewById<RecyclerView>(R.id.overtime_recycler)
        // Month headers show the month and year followed by two numbers in brackets, newest month
        // first.
        assertEquals(listOf("02/2019 (0 - 175000)", "01/2019 (0 - 125000)"),
                (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id._survey_detail_input_header).text.toString() })
        val february = list.getChildAt(0).findViewById<RecyclerView>(R.id._survey_detail_recyclerview_second)
        // A row's start cell shows the time above the date.
        assertEquals("18:30\n12/02/2019", february.getChildAt(0).findViewById<TextView>(R.id.start).text.toString())
        february.getChildAt(0).performClick()
        val detail = ShadowDialog.getLatestDialog()
        // Tapping a row opens a dialog with its project, money, approver and status.
        assertEquals(listOf("Báo cáo tháng 2", "75000", "Trần Thị Lan", "Waiting"),
                listOf(R.id._project, R.id._money, R.id._approve, R.id._status).map { detail.text(it) })

        // Both mobile and Wi-Fi are turned off, so the app sees no network.
        val network = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null)
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null)
        // One row is removed from the backend, but the screen still lists two entries and one
        // entry per month, so it shows the copy saved from the earlier load.
        Backend.table("overtime").remove(0)
        val offline = launch(OverTimeActivity::class.java)
        waitFor { true }
        assertEquals(listOf(2, 1), offline.listOverTimeListArr.map { it.info.size })
    }

    @Test
    fun approveThenMailTheRequester() {
        signIn("lan.tran@mycpm.example")
        val screen = launch(ApprovalOTActivity::class.java)
        waitFor { screen.listApproveOTList.isNotEmpty() }
        val list = screen.findViewById<RecyclerView>(R.id.approve_ot_recycler)
        // Signed in as the approver, the first request belongs to `an`.
        assertEquals("Nguyễn Văn An", list.getChildAt(0).findViewById<TextView>(R.id.user).text.toString())
        list.getChildAt(0).performClick()
        val info = ShadowDialog.getLatestDialog()
        assertEquals("Waiting", info.text(R.id._ot_status))
        info.findViewById<TextView>(R.id._ot_approve).performClick()
        // Approving sets status "1" both in the screen's list and in the backend row with ot_id 3.
        waitFor { screen.listApproveOTList[0].status == "1" }
        assertEquals("1", overtime("3")["status"].asString)

        sendMail(list, "Đã duyệt, nhớ nộp báo cáo.")
        // The mail reaches the mails table, addressed to the requester and carrying the typed
        // note.
        waitFor { Backend.table("mails").size() == 1 }
        val sent = Backend.table("mails")[0].asJsonObject
        assertEquals(an, sent["to"].asString)
        assertEquals("Đã duyệt, nhớ nộp báo cáo.", sent["text"].asString)

        // When the mail route throws, the screen must show the refreshfailed toast.
        Backend.route("sendEmailRequest") { throw IllegalStateException("down") }
        sendMail(list, "Nhắc nộp báo cáo.")
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.refreshfailed) }
    }

    /** Opens the first request of [list] and mails [note] to its requester. */
    private fun sendMail(list: RecyclerView, note: String) {
        list.getChildAt(0).performClick()
        // The request dialog's send-mail entry opens a second dialog, which then becomes the
        // latest dialog.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id._approvedialog_sendmail).performClick()
        val mail = ShadowDialog.getLatestDialog()
        mail.findViewById<EditText>(R.id.mEditTextNote).setText(note)
        mail.findViewById<Button>(R.id.mButtonSend).performClick()
    }
}
