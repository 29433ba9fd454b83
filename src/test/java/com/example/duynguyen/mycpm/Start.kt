package com.example.duynguyen.mycpm

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import android.widget.EditText
import com.example.duynguyen.mycpm.ui.activities.SplashActivity
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app in its host as a phone would: `mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false`,
 * with `-Demail=... -Dpassword=...` to sign in. Prints the screen it settles on and saves target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {
    @Test
    fun start() {
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        var screen: Activity = launch(SplashActivity::class.java)
        screen = settle(screen)
        val email = System.getProperty("email")
        if (email != null) {
            screen.findViewById<EditText>(R.id.inputName).setText(email)
            screen.findViewById<EditText>(R.id.inputPassword).setText(System.getProperty("password", ""))
            screen.findViewById<Button>(R.id.loginBtn).performClick()
            screen = settle(screen)
        }
        println("Screen: ${screen.javaClass.simpleName}")
        println("Texts: " + texts(screen.window.decorView).filter { it.isNotBlank() }.joinToString(" | "))
        val view = screen.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Follows the screens the app opens, answering the server meanwhile, until none is asked for within a few seconds. */
    private fun settle(first: Activity): Activity {
        var screen = first
        val app = shadowOf(app as android.app.Application)
        var quiet = 0
        while (quiet < 100) {
            waitFor { true }
            Thread.sleep(30)
            if (app.peekNextStartedActivity() != null) { screen = next(); quiet = 0 } else quiet++
        }
        return screen
    }
}
