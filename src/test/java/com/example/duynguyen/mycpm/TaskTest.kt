/*
 * Checks the weekly task list: it opens from the main drawer, loads the current week's tasks,
 * narrows them with the week and group pickers and reloads from Backend after a confirmed refresh.
 * pick drives each picker dialog by scrolling to a row, checking its label and tapping it, and
 * rows reads the task titles currently laid out.
 */
package com.example.duynguyen.mycpm

import android.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import backend.Backend
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.Task.TaskListActivity
import com.example.duynguyen.mycpm.ui.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class TaskTest : AppTest() {
    private fun rows(tasks: TaskListActivity) = tasks.findViewById<RecyclerView>(R.id._tasklist_recycler)
            .let { v -> (0 until v.childCount).map { v.getChildAt(it).findViewById<TextView>(R.id._task_title).text.toString() } }

    /** Opens a picker and taps its row [position], scrolled into view as a person would. */
    private fun pick(tasks: TaskListActivity, picker: Int, position: Int, text: String) {
        tasks.findViewById<View>(picker).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView)
        list.scrollToPosition(position)
        // The picker recycles rows, so a far row such as 50 has no view holder until it is
        // scrolled into view and laid out.
        waitFor { list.findViewHolderForAdapterPosition(position) != null }
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.name)
        // The label is checked before the tap, so a row at the wrong position fails here.
        assertEquals(text, row.text.toString())
        row.performClick()
        waitFor { true }
    }

    @Test
    fun tasksOfTheWeekFilteredByGroupAndBackToAll() {
        signIn("lan.tran@mycpm.example")
        launch(MainActivity::class.java).findViewById<View>(R.id.drawer_nav_task).performClick()
        val tasks = next() as TaskListActivity
        waitFor { ShadowToast.getTextOfLatestToast() == "Thành công" }
        // Four tasks in the current week before any filter.
        assertEquals(4, tasks.taskList.size)
        assertTrue(tasks.findViewById<TextView>(R.id._tasklist_weektitle).text.matches(Regex("2026-W\\d\\d")))

        pick(tasks, R.id._tasklist_week, 50, "Tuần 50 (07/12/2026 - 13/12/2026)")
        waitFor { rows(tasks) == listOf("Duyệt bảng lương tháng 12", "Kiểm kê thiết bị tại kho Bình Dương") }
        // The group filter applies within the week already chosen.
        pick(tasks, R.id._tasklist_group, 2, "Dự án Vinamilk")
        waitFor { rows(tasks) == listOf("Kiểm kê thiết bị tại kho Bình Dương") }
        // All clears the group filter but keeps the chosen week.
        pick(tasks, R.id._tasklist_group, 0, "All")
        waitFor { rows(tasks) == listOf("Duyệt bảng lương tháng 12", "Kiểm kê thiết bị tại kho Bình Dương") }

        // Removing a Backend row, then refreshing, shows the list is reloaded from the server; the
        // refresh asks for confirmation first.
        Backend.table("tasks").remove(0)
        tasks.findViewById<View>(R.id._tasklist_refresh).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { !ShadowDialog.getLatestDialog().isShowing }
        waitFor { rows(tasks) == listOf("Kiểm kê thiết bị tại kho Bình Dương") }
    }
}
