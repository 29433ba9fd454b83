/*
 * Base for activities that need the signed-in user, read from the private file userJson.txt and
 * then held in memory, plus helpers over MyPreference, connectivity and the bundled address.json
 * asset. The user cache and the parsed asset belong to each activity instance, so each new
 * activity reads both again on first use. The three address getters share readAddress.
 */
package com.example.duynguyen.mycpm.ui.activities

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.support.v7.app.AppCompatActivity
import android.util.Patterns
import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.DistrictList
import com.example.duynguyen.mycpm.ui.retrofit.models.ProvinceList
import com.example.duynguyen.mycpm.ui.retrofit.models.User
import com.example.duynguyen.mycpm.ui.retrofit.models.WardList
import com.example.duynguyen.mycpm.ui.utils.MyPreference
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONObject

open class BaseActivity : AppCompatActivity() {

    // Kept once read, so a caller that deletes userJson.txt can still read the user afterwards
    private var cachedUser: User? = null

    /**
     * Parsed on the first call to an address getter only; a missing asset or bad JSON throws from
     * that call.
     */
    private val address: JSONObject by lazy {
        JSONObject(assets.open("address.json").bufferedReader().use { it.readText() })
    }

    val apikey: String
        get() = getString(R.string.api_key)

    /**
     * Any exception while reading the file or building the User yields null, and null is not
     * cached, so the next call tries the file again.
     */
    fun getCurrentUser(): User? {
        if (cachedUser == null) {
            cachedUser = try {
                User(JSONObject(openFileInput("userJson.txt").bufferedReader().use { it.readText() }))
            } catch (e: Exception) {
                null
            }
        }
        return cachedUser
    }

    /**
     * Changes only the in-memory copy, never userJson.txt; setting null makes the next
     * getCurrentUser reread the file.
     */
    fun setCurrentUser(user: User?) {
        cachedUser = user
    }

    /**
     * An empty preference, or JSON that parses to null, gives an empty list; malformed JSON throws
     * from Gson.
     */
    fun getListEmailBase(): ArrayList<String> {
        val json = MyPreference(this).getEmailUser()
        if (json.isEmpty()) return arrayListOf()
        return Gson().fromJson<ArrayList<String>>(json, object : TypeToken<ArrayList<String>>() {}.type) ?: arrayListOf()
    }

    fun getFcmToken(): String? = MyPreference(this).preference.getString("fcm_token", null)

    fun setFcmToken(token: String) {
        MyPreference(this).preference.edit().putString("fcm_token", token).apply()
    }

    /**
     * Only mobile and Wi-Fi count; a type with no NetworkInfo is treated as down.
     */
    fun isConnected(ctx: Context): Boolean {
        val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.state == NetworkInfo.State.CONNECTED ||
                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.state == NetworkInfo.State.CONNECTED
    }

    fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    fun getListProvinceBase(): ArrayList<ProvinceList> = readAddress("provinces") { ProvinceList(it) }

    fun getListDistrictBase(): ArrayList<DistrictList> = readAddress("districts") { DistrictList(it) }

    fun getListWardBase(): ArrayList<WardList> = readAddress("wards") { WardList(it) }

    private fun <T> readAddress(key: String, item: (JSONObject) -> T): ArrayList<T> {
        val array: JSONArray = address.getJSONArray(key)
        val list = ArrayList<T>()
        for (i in 0 until array.length()) {
            list.add(item(array.getJSONObject(i)))
        }
        return list
    }
}
