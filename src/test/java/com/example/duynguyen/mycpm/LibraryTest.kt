package com.example.duynguyen.mycpm

import android.app.AlertDialog
import android.support.v7.widget.RecyclerView
import com.example.duynguyen.mycpm.ui.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class LibraryTest : AppTest() {
    private fun openLibrary(): MainActivity {
        val main = launch(MainActivity::class.java)
        main.findViewById<android.view.View>(R.id.lib_nav).performClick()
        waitFor { main.findViewById<RecyclerView>(R.id.user_device_recyclerview) != null }
        return main
    }

    private fun refresh(main: MainActivity) {
        main.findViewById<android.view.View>(R.id.lib_right_nav).performClick()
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
        assertEquals(listOf("Laptop Dell Latitude 5420", "TB001", "Màn hình LG 24 inch", "TB002"), shown)
        val again = openLibrary()
        waitFor { texts(again.findViewById(R.id.user_device_recyclerview)) == shown }
    }

    @Test
    fun noDevicesSaysTheListIsEmpty() {
        signIn("chau.le@mycpm.example")
        refresh(openLibrary())
        assertEquals(app.getString(R.string.deviceempty), ShadowToast.getTextOfLatestToast())
    }
}
