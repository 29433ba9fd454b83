package com.example.duynguyen.mycpm.ui.utils

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException

object FileUtils {

    // Path of a local copy of the content, or null when it cannot be read
    fun getPath(ctx: Context, uri: Uri?): String? {
        if (uri == null) return null
        return try {
            getFile(ctx, uri).path
        } catch (e: IOException) {
            null
        }
    }

    // A file Uri is used as it is; any other content is copied into the cache dir
    fun getFile(ctx: Context, uri: Uri): File {
        if (uri.scheme == "file") return File(uri.path)
        val file = File(ctx.cacheDir, "upload_" + (uri.lastPathSegment ?: "file"))
        val input = ctx.contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $uri")
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        return file
    }
}
