/*
 * Shows the bookings for one calendar day, loaded from the server when online or from a per-user
 * JSON file in private storage when offline. A successful fetch refills listBookingArr, rewrites
 * the JSON cache and collects each booking's start into listEvent so the calendar can mark those
 * days. filter then narrows listBookingArr to one date string and hands the subset to the adapter.
 * Picking a calendar day stores it in dateSelected and filters again. The edit, add and my-booking
 * screens return through onActivityResult, where an OK result reloads the list and may trigger a
 * mail for the returned booking code.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav.Bookings

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.adapters.ListBookingAdapter
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.Booking
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.example.duynguyen.mycpm.ui.utils.Singleton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.necer.ncalendar.calendar.NCalendar
import com.necer.ncalendar.listener.OnCalendarChangedListener

import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.jetbrains.anko.doAsync
import org.joda.time.LocalDate

import retrofit2.Call
import retrofit2.Response

class BookingActivity : BaseActivity(), ListBookingAdapter.OnViewSelectedListener, OnCalendarChangedListener {


    /**
     * All three child screens use this same request code, so onActivityResult cannot tell which
     * one returned; any OK result that carries data is handled the same way.
     */
    private var SECOND_ACTIVITY_RESULT_CODE = 0

    private lateinit var listBookingAdapter: ListBookingAdapter


    /**
     * The full, unfiltered list, which is shared state between the loaders and filter. The adapter
     * is built with it, but it then receives narrowed subsets through filterList.
     */
    val listBookingArr = ArrayList<Booking>()
    /**
     * Start values of the loaded bookings, which are passed to the calendar's setPoint as day
     * markers.
     */
    val listEvent = ArrayList<String>()


    private lateinit var progress: ProgressDialog

    /**
     * The tapped booking travels as a Serializable under "booking_detail", inside a Bundle stored
     * under "bd".
     */
    override fun onSelected(itemSelected: Booking, position: Int) {
        val intent = Intent(this, EditBookingActivity::class.java)
        val b = Bundle()
        b.putSerializable("booking_detail", itemSelected)
        intent.putExtra("bd", b)
        startActivityForResult(intent, SECOND_ACTIVITY_RESULT_CODE)
    }

    @SuppressLint("SetTextI18n")
    override fun onCalendarChanged(date: LocalDate?) {
        val dateView = findViewById<TextView>(R.id.dateTitle)
        dateView.text = "${date?.year}-${date?.monthOfYear}-${date?.dayOfMonth}"
        dateSelected = "${getDisPlayNumber(date?.year!!)}-${getDisPlayNumber(date?.monthOfYear!!)}-${getDisPlayNumber(date?.dayOfMonth!!)}"
        filter(dateSelected!!)
    }

    /**
     * An empty string means no day has been picked yet; onResponse then filters by today's date
     * instead.
     */
    var dateSelected: String? = ""

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking)
        val c = findViewById<NCalendar>(R.id.ncalendarrrr)
        c.setOnCalendarChangedListener(this)
        //progress
        progress = ProgressDialog(this)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))

        // The toolbar takes the shared background colour, falling back to the fixed hex value when
        // none is set.
        val mBackgroud = Singleton.instance.background
        val toolbarInfo = findViewById(R.id.toolbarSoftInfo) as Toolbar
        toolbarInfo.setBackgroundColor(Color.parseColor(mBackgroud?.color
                ?: "#18191B"))

        //back
        findViewById<ImageView>(R.id.booking_back).setOnClickListener {
            onBackPressed()
        }
        //mybooking
        findViewById<ImageView>(R.id.booking_mybooking).setOnClickListener {
            val intent = Intent(this, MyBookingActivity::class.java)
            startActivityForResult(intent, SECOND_ACTIVITY_RESULT_CODE)
        }

        //refresh
        findViewById<ImageView>(R.id.booking_refresh).setOnClickListener {
            AppDialog.showConfrimDialog(getString(R.string.thongbao), getString(R.string.refresh_data), this, object : AppDialog.Companion.ConfirmListener {
                override fun onConfirm() {
                    if (!isConnected(this@BookingActivity)) {
                        AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.networkFound), this@BookingActivity, null)
                    } else {
                        requestAPIListBooking()
                    }
                }
            })
        }

        //add
        findViewById<ImageView>(R.id.booking_addbooking).setOnClickListener {
            val intent = Intent(this, AddBookingActivity::class.java)
            startActivityForResult(intent, SECOND_ACTIVITY_RESULT_CODE)
        }

        // Passing this as the listener routes item taps to onSelected.
        listBookingAdapter = ListBookingAdapter(listBookingArr, Dialog(this), this@BookingActivity, this)
        findViewById<RecyclerView>(R.id.booking_recyclerview).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.booking_recyclerview).adapter = listBookingAdapter

        // After a 500 ms delay, the first load uses the cached file when offline and the server
        // otherwise.
        Handler().postDelayed({
            if (!isConnected(this@BookingActivity)) {
                readJsonFile()
            } else {
                requestAPIListBooking()
            }
        }, 500)

    }

    /**
     * Requires a logged-in user, because getCurrentUser() is force-unwrapped. The progress dialog
     * stays up until one of the callbacks dismisses it.
     */
    fun requestAPIListBooking() {
        progress.show()
        TBWAClient.apiService.list_booking(apikey, getCurrentUser()!!.user_id).enqueue(object : retrofit2.Callback<TBWAResponse<ArrayList<Booking>>> {


            override fun onFailure(call: Call<TBWAResponse<ArrayList<Booking>>>?, t: Throwable?) {
                progress.dismiss()
                Toast.makeText(this@BookingActivity, getString(R.string.refreshfailed), Toast.LENGTH_SHORT).show()
                Log.e("listbookng", t?.localizedMessage)
            }

            override fun onResponse(call: Call<TBWAResponse<ArrayList<Booking>>>?, response: Response<TBWAResponse<ArrayList<Booking>>>?) {
                // When the body or its data is null, the old list is kept, but it is still
                // re-filtered and the success toast is still shown.
                if (null != response?.body()?.data) {
                    Log.e("listbookng", response.body()?.data.toString())
                    listBookingArr.clear()
                    listBookingArr.addAll(response.body()?.data!!)

                    // Each successful fetch overwrites the cache file, which is what readJsonFile
                    // reads on a later offline start.
                    val json = Gson().toJson(response.body()!!.data)
                    writeToFile(json)
                    listEvent.clear()
                    // Every booking needs a non-null start, or the !! throws inside the callback.
                    for (item in response.body()?.data!!) {
                        listEvent.add(item.start!!)
                    }
                    if (listEvent.size != 0)
                        // post queues setPoint on the view's message queue, so it runs after the
                        // work already pending on the UI thread.
                        findViewById<NCalendar>(R.id.ncalendarrrr).post({
                            findViewById<NCalendar>(R.id.ncalendarrrr).setPoint(listEvent)
                        })
                }

                if (dateSelected == "") {
                    filter(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()))
                } else {
                    filter(dateSelected!!)
                }

                // After 500 ms, the adapter is refreshed and the dialog closed. A booking code
                // returned by a child screen is mailed once, then cleared so that later refreshes
                // do not send it again.
                Handler().postDelayed({
                    Toast.makeText(this@BookingActivity, getString(R.string.success), Toast.LENGTH_SHORT).show()
                    listBookingAdapter.notifyDataSetChanged()
                    progress.dismiss()
                    if (codeBooking != "") {
                        apiSendmail(apikey, getCurrentUser()?.user_id ?: "", codeBooking ?: "")
                        codeBooking = ""
                    }
                }, 500)
            }


        })
    }

    // pads numbers below 10 with a leading zero
    private fun getDisPlayNumber(num: Int): String = (if (num < 10) "0" else "") + num.toString()


    /**
     * Keeps bookings whose start contains text, ignoring case. For example, "2019-03-05" matches a
     * start such as "2019-03-05 09:00". The loop runs on a background thread over a snapshot, so a
     * clear or addAll on the UI thread does not change the list mid-loop. Results reach the
     * adapter on the UI thread, and two quick calls may deliver their results in either order.
     */
    fun filter(text: String) {
        //new array list that will hold the filtered data
        //looping through a copy of the existing elements
        val bookings = ArrayList(listBookingArr)
        doAsync {
            val filterdNames: ArrayList<Booking> = ArrayList()

            for (s in bookings) {
                //if the existing elements contains the search input
                if (s.start!!.toLowerCase().contains(text.toLowerCase())) {
                    //adding the element to filtered list
                    filterdNames.add(s)
                }
            }
            runOnUiThread {
                //calling a method of the adapter class and passing the filtered list
                listBookingAdapter.filterList(filterdNames)
            }
        }

    }

    /**
     * Set from a child screen's result and used by the next successful reload to call apiSendmail.
     */
    var codeBooking: String? = ""
    /**
     * Runs synchronously on the UI thread. An empty string, whether from a missing file or a
     * failed read, only shows a toast. Otherwise it always filters to today's date, not to
     * dateSelected.
     */
    private fun readJsonFile() {
        progress.show()
        val jsonString = readFromFile()
        if (jsonString.isEmpty()) {
            Toast.makeText(this, "Bạn không có bất kì dữ liệu nào.", Toast.LENGTH_SHORT).show()
        } else {
            listBookingArr.clear()
            val listType = object : TypeToken<ArrayList<Booking>>() {}.type
            val listOfReceivingList: ArrayList<Booking> = Gson().fromJson<ArrayList<Booking>>(jsonString, listType)
            listBookingArr.addAll(listOfReceivingList)

            filter(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()))

            for (item in listBookingArr) {
                listEvent.add(item.start!!)
            }
            if (listEvent.size != 0)
                findViewById<NCalendar>(R.id.ncalendarrrr).post({
                    findViewById<NCalendar>(R.id.ncalendarrrr).setPoint(listEvent)
                })
        }
        progress.dismiss()
    }

    //save to file local
    fun writeToFile(data: String) {
        try {
            // The file name embeds the current username; with no user, the template writes "null"
            // into the name. MODE_PRIVATE replaces any earlier content.
            val outputStreamWriter = OutputStreamWriter(openFileOutput("ListBookingJson_${getCurrentUser()?.username}.txt", Context.MODE_PRIVATE))
            outputStreamWriter.write(data)
            outputStreamWriter.close()
        } catch (e: IOException) {
            Log.e("Exception", "File write failed: " + e.toString())
        }

    }

    //read json in local storage (stored as a single line)
    private fun readFromFile(): String {

        // Stays empty when the file is missing or unreadable, which readJsonFile treats as having
        // no data.
        var ret = ""

        try {
            val inputStream = this.openFileInput("ListBookingJson_${getCurrentUser()?.username}.txt")

            if (inputStream != null) {
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                val stringBuilder = StringBuilder()

                // Only the first line is read. Gson's default toJson output has no line breaks, so
                // the whole cached list fits on that line.
                val receiveString: String? = bufferedReader.readLine()
                if (receiveString != null) {
                    stringBuilder.append(receiveString)
                }

                inputStream.close()
                ret = stringBuilder.toString()
            }
        } catch (e: FileNotFoundException) {
            // The dialog is dismissed here and again by readJsonFile after this returns.
            progress.dismiss()
            Log.e("BaseVC", "File not found: " + e.toString())
        } catch (e: IOException) {
            progress.dismiss()
            Log.e("BaseVC", "Can not read file: " + e.toString())
        }

        return ret
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        // Because the request code is shared, this branch runs for every child screen.
        if (requestCode == SECOND_ACTIVITY_RESULT_CODE) {
            if (resultCode == Activity.RESULT_OK && null != data) {
                // When offline, an OK result is dropped, and its booking code is not stored for
                // later.
                if (isConnected(this)) {
                    codeBooking = data.getStringExtra("code_booking")
                    requestAPIListBooking()
                }
            } else {
                Log.e("result", "back tapped")
            }
        }
    }


    /**
     * Shows the dialog and dismisses it on either outcome; the response body is not inspected, so
     * a server-side failure goes unreported.
     */
    fun apiSendmail(apikey: String, userID: String, code: String) {
        progress.show()
        TBWAClient.apiService.sendmail(apikey, userID, code).enqueue(object : retrofit2.Callback<TBWAResponse<String>> {

            override fun onFailure(call: Call<TBWAResponse<String>>?, t: Throwable?) {
                progress.dismiss()
            }

            override fun onResponse(call: Call<TBWAResponse<String>>?, response: Response<TBWAResponse<String>>?) {
                progress.dismiss()
            }


        })
    }
}
