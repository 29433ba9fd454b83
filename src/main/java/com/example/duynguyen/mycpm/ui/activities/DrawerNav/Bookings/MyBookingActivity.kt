/*
 * Shows the current user's saved bookings in a list and opens an edit screen for the one tapped.
 * onCreate colours the toolbar and attaches an adapter built over listBookingArr. It then calls
 * readJsonFile, which reads a per-user file, parses its first line with Gson into Booking objects
 * and sends them through filter. filter picks the matching subset on a background thread and hands
 * it to the adapter on the UI thread. When the edit screen returns RESULT_OK with data and
 * isConnected(this) is true, this screen also closes with RESULT_OK.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav.Bookings

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.widget.Toast

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.adapters.MyBookingAdapter
import com.example.duynguyen.mycpm.ui.retrofit.models.Booking
import com.example.duynguyen.mycpm.ui.utils.Singleton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader

import kotlinx.android.synthetic.main.activity_my_booking.*
import org.jetbrains.anko.doAsync

class MyBookingActivity : BaseActivity(), MyBookingAdapter.OnViewSelectedListener {
    /**
     * The same value 0 starts EditBookingActivity and recognises its result in onActivityResult,
     * so the two must stay equal.
     */
    private var SECOND_ACTIVITY_RESULT_CODE = 0
    /**
     * Holds every booking parsed from the file, for all user ids; filter passes only a subset of
     * it to the adapter.
     */
    val listBookingArr = ArrayList<Booking>()
    private lateinit var listBookingAdapter : MyBookingAdapter
    var codefilter:String=""
    override fun onSelected(itemSelected: Booking, position: Int) {
        val intent = Intent(this@MyBookingActivity, EditBookingActivity::class.java)
        val b = Bundle()
        // The booking sits under "booking_detail" inside a nested Bundle stored as "bd", so the
        // receiving screen must unwrap both keys.
        b.putSerializable("booking_detail", itemSelected)
        intent.putExtra("bd", b)
        startActivityForResult(intent, SECOND_ACTIVITY_RESULT_CODE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_booking)
        val background = Singleton.instance.background
        // Falls back to a fixed dark colour when Singleton has no background; Color.parseColor
        // throws IllegalArgumentException on a string it cannot parse.
        toolbarSoftInfo.setBackgroundColor(Color.parseColor(background?.color ?: "#18191B"))
        // The adapter is created before any data is loaded, over the same list object that
        // readJsonFile later fills.
        listBookingAdapter = MyBookingAdapter(listBookingArr, Dialog(this), this,this)
        mybooking_recyclerview.layoutManager = LinearLayoutManager(this)
        mybooking_recyclerview.adapter = listBookingAdapter
        mybooking_back.setOnClickListener {
            onBackPressed()
        }
        // Must come after the adapter is assigned, because filter calls listBookingAdapter.
        readJsonFile()
    }

    private fun readJsonFile() {
        val jsonStr = readFromFile()
        // An empty string covers a missing file, a read error and an empty first line, since
        // readFromFile returns "" in every one of those cases.
        if (jsonStr.isEmpty()) {
            Toast.makeText(this@MyBookingActivity, "Bạn không có bất kì dữ liệu nào.", Toast.LENGTH_SHORT).show()
        } else {
            // Clearing first keeps only this file's contents, so rereading cannot duplicate
            // bookings.
            listBookingArr.clear()
            // The TypeToken keeps the generic element type, and the whole first line must hold a
            // single JSON array of bookings.
            val arr = Gson().fromJson<ArrayList<Booking>>(jsonStr, object : TypeToken<ArrayList<Booking>>() {}.type)
            listBookingArr.addAll(arr)
            // Only bookings whose user_id is the current user's id are shown, and
            // getCurrentUser() must not be null here.
            filter(getCurrentUser()!!.user_id)
        }
    }

    // Reads the first line of the current user's saved booking list, or "" if it can't be read.
    private fun readFromFile(): String {
        try {
            // The name is built from the username; with no current user, Kotlin string
            // concatenation inserts "null" into the file name.
            val inputStream = openFileInput("ListBookingJson_" + getCurrentUser()?.username + ".txt")

            if (inputStream != null) {
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                val stringBuilder = StringBuilder()
                // Only the first line is read, so any JSON on later lines is ignored.
                bufferedReader.readLine()?.let {
                    stringBuilder.append(it)
                }
                inputStream.close()
                return stringBuilder.toString()
            }
        } catch (e: FileNotFoundException) {
            Log.e("BaseVC", "File not found: " + e.toString())
        } catch (e: IOException) {
            Log.e("BaseVC", "Can not read file: " + e.toString())
        }
        return ""
    }

    // Shows only the bookings whose user id is the given text.
    private fun filter(text: String) {
        // The loop reads listBookingArr off the UI thread, while the adapter update must run back
        // on it.
        doAsync {
            val filteredlist = ArrayList<Booking>()
            for (item in listBookingArr) {
                    // Exact string equality is used, so user_id "12" matches text "12" but not
                    // "012".
                    if (item.user_id == text) {
                        filteredlist.add(item)
                    }
                }
            runOnUiThread {
                listBookingAdapter.filterList(filteredlist)
            }
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SECOND_ACTIVITY_RESULT_CODE) {
            // A cancelled result or a null intent only logs "back tapped" and leaves this screen
            // open.
            if (resultCode == Activity.RESULT_OK && data != null) {
                if(isConnected(this)){
                    // Passes RESULT_OK with an empty intent to whichever screen started this one.
                    setResult(Activity.RESULT_OK, Intent())
                    onBackPressed()
                }
            } else {
                Log.e("result", "back tapped")
            }
        }
    }
}
