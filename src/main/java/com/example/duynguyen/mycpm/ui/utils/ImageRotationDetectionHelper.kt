/*
 * Turns the EXIF orientation tag of the image file at a path into one of 0, 90, 180 or 270
 * degrees.
 */
package com.example.duynguyen.mycpm.ui.utils

import android.media.ExifInterface

object ImageRotationDetectionHelper {

    // Rotation in degrees recorded in the photo's EXIF data, 0 when unknown
    fun getCameraPhotoOrientation(path: String?): Int {
        if (path == null) return 0
        return try {
            when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: Exception) {
            // A missing or unreadable file gives 0, the same as no rotation, instead of an error.
            0
        }
    }
}
