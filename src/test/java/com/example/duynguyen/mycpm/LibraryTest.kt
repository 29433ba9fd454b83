/*
 * Drives the library page of MainActivity through Robolectric and the test backend. openLibrary
 * clicks the library tab and returns once the device list exists. refresh confirms the refresh
 * dialog and returns when a toast appears. Each test signs in first and then checks the refresh
 * toast, the texts in the list, whether the list is still there on the next open, and what a row
 * click logs. Failures are set up by rerouting the getlistdeviceuser route, and the tests then
 * check that a failed or abandoned refresh leaves the screen as it was.
 */
package com.example.duynguyen.mycpm

import android.app.AlertDialog
import android.support.v7.widget.RecyclerView
import backend.Backend
import backend.Request
import backend.ok
import com.example.duynguyen.mycpm.ui.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CountDownLatch

class LibraryTest : AppTest() {
    private fun openLibrary(): MainActivity {
        val main = launch(MainActivity::class.java)
        main.findViewById<android.view.View>(R.id.lib_nav).performClick()
        // Returns only once the device RecyclerView can be found, so callers never look up a list
        // that isn't there yet.
        waitFor { main.findViewById<RecyclerView>(R.id.user_device_recyclerview) != null }
        return main
    }

    private fun refresh(main: MainActivity) {
        main.findViewById<android.view.View>(R.id.lib_right_nav).performClick()
        // Refresh asks for confirmation first, and the positive button starts it. The toast that
        // follows marks the end, whether the refresh worked or failed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
    }

    @Test
    fun refreshShowsMyDevicesAndKeepsThemForNextOpen() {
        signIn("an.nguyen@mycpm.example")
        val main = openLibrary()
        refresh(main)
        assertEquals(app.getString(R.string.success), ShadowToast.getTextOfLatestToast())
        val shown = texts(main.findViewById(R.id.user_device_recyclerview))
        // Each device gives two texts, its name and then its code, so two devices give these four
        // entries in this order.
        assertEquals(listOf("Laptop Dell Latitude 5420", "TB001", "Màn hình LG 24 inch", "TB002"), shown)
        // Opening again without a refresh must show the same texts, which proves the fetched
        // devices were kept.
        val again = openLibrary()
        waitFor { texts(again.findViewById(R.id.user_device_recyclerview)) == shown }
    }

    @Test
    fun tappingADeviceSelectsIt() {
        signIn("an.nguyen@mycpm.example")
        val main = openLibrary()
        refresh(main)
        // Child 1 is the second device row, and its name must be the last message logged under the
        // UserDevice tag.
        main.findViewById<RecyclerView>(R.id.user_device_recyclerview).getChildAt(1).performClick()
        assertEquals("Màn hình LG 24 inch", ShadowLog.getLogsForTag("UserDevice").last().msg)
    }

    @Test
    fun noDevicesSaysTheListIsEmpty() {
        signIn("chau.le@mycpm.example")
        refresh(openLibrary())
        // This account has no devices, so the toast is the deviceempty string instead of success.
        assertEquals(app.getString(R.string.deviceempty), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFailedRefreshKeepsTheDevicesShown() {
        signIn("an.nguyen@mycpm.example")
        val main = openLibrary()
        refresh(main)
        val list = main.findViewById<RecyclerView>(R.id.user_device_recyclerview)
        val shown = texts(list)
        // Two kinds of failure are tried in turn: a handler that throws, and one that returns a
        // bare string instead of an ok(...) reply. Both must give refreshfailed.
        for (answer in listOf<(Request) -> Any?>({ throw IllegalStateException("down") }, { "down" })) {
            Backend.route("getlistdeviceuser", handler = answer)
            // Without this reset, refresh's wait for a toast would end at once on the previous
            // round's toast.
            ShadowToast.reset()
            refresh(main)
            assertEquals(app.getString(R.string.refreshfailed), ShadowToast.getTextOfLatestToast())
            // The two devices from the first refresh must still be in the adapter.
            assertEquals(2, list.adapter!!.itemCount)
            assertEquals(shown, texts(list))
        }
    }

    @Test
    fun leavingDuringARefreshIsQuiet() {
        signIn("an.nguyen@mycpm.example")
        val left = CountDownLatch(1)
        // The handler blocks on the latch, so the refresh is still running when the activity is
        // destroyed below.
        Backend.route("getlistdeviceuser") { left.await(); ok(emptyList<Any>()) }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<android.view.View>(R.id.lib_right_nav).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { true }
        controller.pause().stop().destroy()
        // Releasing the latch only after destroy makes the reply arrive at a screen that is gone.
        left.countDown()
        // Waiting a full second gives the late reply time to be handled. The test passes if
        // nothing fails in that time.
        val end = System.currentTimeMillis() + 1000
        waitFor { System.currentTimeMillis() > end }
    }
}
