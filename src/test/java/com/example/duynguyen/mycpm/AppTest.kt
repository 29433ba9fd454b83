package com.example.duynguyen.mycpm

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.Parcel
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Before
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What every test shares: the stand-in server, fresh from its seed, and the app as a phone runs it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        Backend.start()
        Backend.reset()
    }

    /** Runs the main looper a frame at a time until [done] holds; the server answers on its own threads meanwhile. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits until Picasso has put a decoded picture into [view], not its placeholder or error shape. */
    fun waitForPicture(view: ImageView) = waitFor { view.drawable is BitmapDrawable }

    /** Taps the picture [box] of [screen], chooses the gallery and picks [picked], or backs out without one; waits for the upload it starts. */
    fun pickFromGallery(screen: Activity, box: View, picked: Uri?) {
        shadowOf(app as Application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        box.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val pick = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        shadowOf(screen).receiveResult(pick, if (picked == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
                picked?.let { Intent().setData(it) })
        waitFor { ShadowDialog.getShownDialogs().none { it.isShowing } }
    }

    /** Signs [email] in as LoginActivity leaves it: the user saved in userJson.txt. */
    fun signIn(email: String) {
        app.openFileOutput("userJson.txt", Context.MODE_PRIVATE).use {
            it.write(Backend.userJson(Backend.user("email", email)!!).toString().toByteArray())
        }
    }

    /** Creates the activity, then shows it unless it finished in onCreate, as the system does. */
    fun <T : Activity> launch(cls: Class<T>, intent: android.content.Intent? = null): T {
        val controller = Robolectric.buildActivity(cls, intent).create()
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        return controller.get()
    }

    /**
     * Starts the activity the app asked for last, as the system would; [asOnAPhone] passes its extras through a
     * Parcel, so the started screen gets copies, not the caller's objects.
     */
    fun next(asOnAPhone: Boolean = false): Activity {
        var intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity!!
        if (asOnAPhone) intent = Parcel.obtain().run {
            intent.writeToParcel(this, 0)
            setDataPosition(0)
            Intent.CREATOR.createFromParcel(this)
        }
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** The texts shown on screen in a view tree. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE || !view.getGlobalVisibleRect(android.graphics.Rect()) -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
