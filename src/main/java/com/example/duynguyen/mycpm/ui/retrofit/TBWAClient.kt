/*
 * Builds the one Retrofit service on first access: base URL from the mycpm.baseUrl system property
 * when set, Gson for bodies, and callbacks posted to the main looper so enqueue callbacks can
 * update views.
 */
package com.example.duynguyen.mycpm.ui.retrofit

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object TBWAClient {
    val apiService: TBWAService by lazy {
        Retrofit.Builder()
                .baseUrl(System.getProperty("mycpm.baseUrl", "https://backend.example/"))
                .client(OkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .build()
                .create(TBWAService::class.java)
    }
}
