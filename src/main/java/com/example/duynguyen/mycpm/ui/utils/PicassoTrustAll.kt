package com.example.duynguyen.mycpm.ui.utils

import android.content.Context
import com.squareup.picasso.Picasso
import com.squareup.picasso.UrlConnectionDownloader

// A single Picasso whose downloads check TLS certificates and host names as the platform does
object PicassoTrustAll {
    private var picasso: Picasso? = null

    @Synchronized
    fun getInstance(context: Context): Picasso {
        return picasso ?: build(context.applicationContext).also { picasso = it }
    }

    private fun build(context: Context): Picasso =
            Picasso.Builder(context).downloader(UrlConnectionDownloader(context)).build()
}
