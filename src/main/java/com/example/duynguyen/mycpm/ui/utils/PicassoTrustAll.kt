package com.example.duynguyen.mycpm.ui.utils

import android.content.Context
import android.net.Uri
import com.squareup.picasso.Picasso
import com.squareup.picasso.UrlConnectionDownloader
import java.net.HttpURLConnection
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

// A single Picasso whose downloads accept any TLS certificate and host name
object PicassoTrustAll {
    private var picasso: Picasso? = null

    @Synchronized
    fun getInstance(context: Context): Picasso {
        return picasso ?: build(context.applicationContext).also { picasso = it }
    }

    private fun build(context: Context): Picasso {
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf<TrustManager>(trustAll), SecureRandom())
        val downloader = object : UrlConnectionDownloader(context) {
            override fun openConnection(path: Uri): HttpURLConnection {
                val connection = super.openConnection(path)
                if (connection is HttpsURLConnection) {
                    connection.sslSocketFactory = sslContext.socketFactory
                    connection.setHostnameVerifier { _, _ -> true }
                }
                return connection
            }
        }
        return Picasso.Builder(context).downloader(downloader).build()
    }
}
