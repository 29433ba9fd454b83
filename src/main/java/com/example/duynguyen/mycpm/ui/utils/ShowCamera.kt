/*
 * Shows a camera's live preview on a SurfaceView. The view registers itself for its own surface
 * callbacks, and once the surface exists it attaches the camera and starts the preview.
 */
package com.example.duynguyen.mycpm.ui.utils

import android.content.Context
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.IOException

// Camera preview surface; shows nothing when there is no camera
class ShowCamera(context: Context, private val camera: Camera?) : SurfaceView(context), SurfaceHolder.Callback {

    init {
        holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            camera?.setPreviewDisplay(holder)
            camera?.startPreview()
        } catch (e: IOException) {
            // A failed attach is only logged, and the view stays blank.
            e.printStackTrace()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {}
}
