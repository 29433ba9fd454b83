// Stands in for PhotoView (com.github.chrisbanes.photoview.PhotoView): the app only shows images in it, so a plain
// ImageView.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs)
