/*
 * Checks NotifActivity for the signed-in user. Opened from MainActivity's refresh button, it first
 * shows the empty toast, and then onRefresh loads the notifications newest first and keeps them
 * for the next launch. Back only finishes when MainActivity opened the screen, and starts
 * MainActivity when the screen was launched directly.
 */
package com.example.duynguyen.mycpm

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.example.duynguyen.mycpm.ui.activities.MainActivity
import com.example.duynguyen.mycpm.ui.activities.NotifActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class NotifTest : AppTest() {
    private fun titles(notif: NotifActivity): List<String> {
        val list = notif.findViewById<RecyclerView>(R.id.notif_recycler)
        // Reads the title of each row that is laid out, in display order.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.notif_title).text.toString() }
    }

    @Test
    fun refreshShowsMyNotificationsNewestFirstAndKeepsThem() {
        signIn("an.nguyen@mycpm.example")
        val main = launch(MainActivity::class.java)
        main.findViewById<android.view.View>(R.id.home_refresh).performClick()
        val notif = next() as NotifActivity
        // Nothing has been fetched yet, so opening the screen shows the notifempty toast.
        assertEquals(app.getString(R.string.notifempty), ShadowToast.getTextOfLatestToast())
        notif.onRefresh()
        // Waits for both the dialog that the refresh shows and the rows it loads.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true && titles(notif).isNotEmpty() }
        val shown = listOf("Họp toàn công ty", "Nhận thiết bị mới", "Lịch nghỉ Tết Dương lịch")
        assertEquals(shown, titles(notif))
        notif.onBackPressed()
        assertTrue(notif.isFinishing)
        // Opened from MainActivity, back finishes the screen and starts nothing.
        assertEquals(null, shadowOf(notif).nextStartedActivity)
        val again = launch(NotifActivity::class.java)
        // A fresh launch shows the same titles without a refresh, so the list was kept.
        waitFor { titles(again) == shown }
    }

    @Test
    fun backGoesToMainWhenNotOpenedFromIt() {
        signIn("an.nguyen@mycpm.example")
        val notif = launch(NotifActivity::class.java)
        notif.onBackPressed()
        // Launched directly, back starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notif).nextStartedActivity.component!!.className)
    }
}
