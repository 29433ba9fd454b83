/*
 * Lets the user create a room booking and submit it to the server. Two buttons set timePosition
 * and open a TimePickerFragment. The activity is the OnTimeSetListener, so onTimeSet writes a time
 * rounded to 15 minutes into the start or end field. Attendee emails come from AddEmailActivity
 * through onActivityResult, and emailArr holds them. On send, the inputs are checked, confirmed
 * and spread into one date per day. updateBookingArr writes them into the single AddBooking in
 * listAddBooking and turns it into JSON. requestAPIaddbooking posts that JSON and, on success,
 * returns the booking code to the caller.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav.Bookings

import android.app.Activity
import android.app.ProgressDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.TimePicker

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.AddEmailActivity
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.AddBooking
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.example.duynguyen.mycpm.ui.utils.DateUtils
import com.example.duynguyen.mycpm.ui.utils.TimePickerFragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.text.ParseException
import java.text.SimpleDateFormat

import kotlinx.android.synthetic.main.activity_add_booking.*

import org.jetbrains.anko.toast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddBookingActivity : BaseActivity(), TimePickerDialog.OnTimeSetListener {
    /**
     * Request code used to start AddEmailActivity; onActivityResult handles only results carrying
     * this code.
     */
    private var SECOND_ACTIVITY_RESULT_CODE = 0
    lateinit var progress: ProgressDialog
    /**
     * Minutes that are not a multiple of TIME_PICKER_INTERVAL are rounded down, except a value one
     * past a boundary, which rounds up. So 10:31 becomes 10:45 and 10:37 becomes 10:30. A round-up
     * to 60 at 23:46 wraps to 00:00 through the % 24.
     */
    override fun onTimeSet(timePicker: TimePicker?, hourOfDay: Int, minutes: Int) {
        if (minutes % TIME_PICKER_INTERVAL != 0) {
            val minuteFloor = minutes - minutes % TIME_PICKER_INTERVAL
            // minuteFloor is the previous multiple of 15, for example 45 for 47. The interval is
            // added only when minutes equals minuteFloor + 1, for example 46.
            val minute = minuteFloor + if (minutes == minuteFloor + 1) TIME_PICKER_INTERVAL else 0
            // A rounded 60 is shown as minute 00 of the next hour, so 10:46 displays as 11:00.
            if (minute == 60) {
                // timePosition was set by whichever time button opened the picker; true writes the
                // start field.
                if (timePosition) {
                    addbooking_starttime.setText("" + getDisPlayNumber((hourOfDay + 1) % 24) + ":" + getDisPlayNumber(0))
                } else
                    addbooking_endtime.setText("" + getDisPlayNumber((hourOfDay + 1) % 24) + ":" + getDisPlayNumber(0))
            } else {
                if (timePosition) {
                    addbooking_starttime.setText("" + getDisPlayNumber(hourOfDay) + ":" + getDisPlayNumber(minute))
                } else
                    addbooking_endtime.setText("" + getDisPlayNumber(hourOfDay) + ":" + getDisPlayNumber(minute))
            }
        } else {
            if (timePosition) {
                addbooking_starttime.setText("" + getDisPlayNumber(hourOfDay) + ":" + getDisPlayNumber(minutes))
            } else
                addbooking_endtime.setText("" + getDisPlayNumber(hourOfDay) + ":" + getDisPlayNumber(minutes))
        }

    }
    /**
     * Rounding step in minutes that onTimeSet applies to every picked time.
     */
    private val TIME_PICKER_INTERVAL = 15
    /**
     * Chooses the field onTimeSet fills: true for start, false for end. It must be set before the
     * picker is shown.
     */
    private var timePosition = true

    /**
     * Holds the single AddBooking created in onCreate. updateBookingArr overwrites element 0 and
     * serializes the whole list.
     */
    val listAddBooking = ArrayList<AddBooking>()
    /**
     * Replaced on each OK result from AddEmailActivity. The same list object is handed to the
     * booking as user_attended.
     */
    val emailArr = ArrayList<String>()
    /**
     * Cleared and refilled with yyyy-MM-dd strings each time the send confirmation is accepted.
     */
    val datestartendArr = ArrayList<String>()
    /**
     * Sent as the booking type. updateCheckbox changes it, and "1" is used until a room is tapped.
     */
    var roomID: String = "1"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_booking)

        //initial the progress dialog
        progress = ProgressDialog(this)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(this.getString(R.string.loading))

        // Placeholder whose fields, type included, are all overwritten by updateBookingArr before
        // sending.
        val addbooking = AddBooking("", null, "", "", "2",
                "", null, "")
        listAddBooking.add(addbooking)

        Log.e("AddBooking", getListEmailBase().toString())

        addbooking_addemail.setOnClickListener {
            val intent = Intent(this, AddEmailActivity::class.java)
            val bd = Bundle()
            bd.putSerializable("emailArrBooking", emailArr.toString() as java.io.Serializable)
            Log.e("result999addbooking", "put emailarr: " + emailArr)
            intent.putExtra("bd", bd)
            startActivityForResult(intent, SECOND_ACTIVITY_RESULT_CODE)

        }
        addbooking_dismiss.setOnClickListener { onBackPressed() }

        addbooking_starttimebtn.setOnClickListener {
            timePosition = true
            var mTimePicker = TimePickerFragment()
            mTimePicker.show(supportFragmentManager, "time picker")
        }
        addbooking_endtimebtn.setOnClickListener {
            timePosition = false
            var mTimePicker = TimePickerFragment()
            mTimePicker.show(supportFragmentManager, "time picker")
        }

        addbooking_Thedeck.setOnClickListener {
            updateCheckbox("1")
        }
        addbooking_Thestarboard.setOnClickListener {
            updateCheckbox("2")
        }
        // The listener registered here copies the chosen date into the end field and enables the
        // end-date button. The end date therefore starts equal to the start date.
        addbooking_startdatetapped.setOnClickListener {
            DateUtils.setTVDate(addbooking_startdate, this)
            DateUtils.setListener(object : DateUtils.DateUtilsListener {
                override fun dateSelected(date: String) {
                    addbooking_enddate.setText(date)
                    addbooking_enddatetapped.isEnabled = true
                }
            })
        }
        // This listener replaces the one set by the start button.
        addbooking_enddatetapped.setOnClickListener {
            DateUtils.setTVDate(addbooking_enddate, this)
            DateUtils.setListener(object : DateUtils.DateUtilsListener {
                override fun dateSelected(date: String) {
                    addbooking_enddate.setText(date)

                    // When CompareDate returns false for the pair, the start date is moved to the
                    // chosen end date.
                    if (DateUtils.CompareDate(addbooking_startdate.text.toString(), addbooking_enddate.text.toString()) == false) {
                        addbooking_startdate.setText(date)
                    }
                }
            })
        }
        // Checks run in this order: all text fields non-empty, start time before end time, network
        // available, user confirmation, and finally attendee count. Each failure shows its own
        // message and stops.
        addbooking_send.setOnClickListener {

            val starttime = addbooking_starttime.text.toString()
            val endtime = addbooking_endtime.text.toString()
            val checkTime = checktimings(starttime, endtime)

            val title = addbooking_title.text.toString()
            val start = addbooking_startdate.text.toString()
            val end = addbooking_enddate.text.toString()
            if (title.isNotEmpty() && start.isNotEmpty() && end.isNotEmpty() && starttime.isNotEmpty() && endtime.isNotEmpty()) {
                if (checkTime) {

                    if (isConnected(this)) {
                        AppDialog.showConfrimDialog(getString(R.string.thongbao), getString(R.string.ok), this, object : AppDialog.Companion.ConfirmListener {
                            override fun onConfirm() {
                                val listemails = emailArr
                                datestartendArr.clear()
                                // getDates expands the start–end range into dates, and each one is
                                // formatted as yyyy-MM-dd. For example, 3 to 5 March gives three
                                // entries.
                                for (date in DateUtils.getDates(addbooking_startdate.text.toString(), addbooking_enddate.text.toString())) {
                                    datestartendArr.add(SimpleDateFormat("yyyy-MM-dd").format(date))
                                }

                                var note = addbooking_note.text.toString()
                                // A note whose text is literally "null" is sent as an empty
                                // string.
                                if (note == "null") {
                                    note = ""
                                }

                                var countjoin = addbooking_countjoin.text.toString()

                                // Only an empty count or exactly "0" is rejected. Other text, such
                                // as "00", passes.
                                if (countjoin != "" && countjoin != "0") {
                                    var arrString = updateBookingArr(addbooking_title.text.toString(), roomID, datestartendArr, addbooking_starttime.text.toString(), addbooking_endtime.text.toString(), note, listemails, countjoin)
                                    //request api booking


                                    requestAPIaddbooking(arrString)
                                    Log.e("editbooking", arrString)

                                } else {
                                    toast(getString(R.string.numberjoin))
                                }

                            }
                        })


                    } else {
                        AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.networkFound), this, null)

                    }


                } else {
                    toast(getString(R.string.timestartend))
                }
            } else {
                toast(getString(R.string.textrequired))
            }

        }
    }

    /**
     * Only element 0 is updated. Because the list holds one booking, the toString of the one-item
     * list is a JSON array such as [{"title":...}]. More items would be joined with ", ".
     */
    fun updateBookingArr(title: String, type: String, dateStart: ArrayList<String>, starttime: String, endtime: String, note: String, user_attended: ArrayList<String>, attendee_count: String): String {
        listAddBooking.get(0).title = title
        listAddBooking.get(0).type = type
        listAddBooking.get(0).start = dateStart
        listAddBooking.get(0).starttime = starttime
        listAddBooking.get(0).endtime = endtime
        listAddBooking.get(0).note = note
        listAddBooking.get(0).user_attended = user_attended
        listAddBooking.get(0).attendee_count = attendee_count

        val arrList = ArrayList<String>()
        for (book: AddBooking in listAddBooking) {
            val gson = Gson()
            val json = gson.toJson(book)
            arrList.add(json)
        }
        return arrList.toString()
    }

    /**
     * Both boxes are cleared first so that at most one stays checked. An id other than "1" or "2"
     * is still stored but leaves both unchecked.
     */
    private fun updateCheckbox(roomID: String) {
        this.roomID = roomID
        addbooking_Thedeck.isChecked = false
        addbooking_Thestarboard.isChecked = false

        when (roomID) {
            "1" -> {
                addbooking_imgroom.setImageResource(R.drawable.mettingroomlarge)
                addbooking_Thedeck.isChecked = true
            }
            "2" -> {
                addbooking_imgroom.setImageResource(R.drawable.meetingroom)
                addbooking_Thestarboard.isChecked = true
            }
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * The result extra is a JSON array of strings. A cancelled result or missing data leaves
     * emailArr and its label unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SECOND_ACTIVITY_RESULT_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                emailArr.clear()
                var emailList = data.getStringExtra("emailArrResult")

                val gson = Gson()
                val type = object : TypeToken<ArrayList<String>>() {}.type
                val emailArrResult = gson.fromJson<ArrayList<String>>(emailList, type)

                for (email in emailArrResult) {
                    emailArr.add(email)
                }
                // The label shows a placeholder for no emails, the address itself for one, and a
                // comma list without brackets for several. For example, [a, b] is shown as "a, b".
                if (emailArr.size == 0) {
                    addbooking_listemailtext.setText(getString(R.string.email))
                } else if (emailArr.size == 1) {
                    addbooking_listemailtext.setText(emailArr.get(0))
                } else {
                    var str = emailArr.toString()
                    str = str.replace("[", "").replace("]", "")
                    addbooking_listemailtext.setText(str)
                }

                Log.e("result999addbooking", "result value: " + emailArr)
            } else {
                Log.e("result999addbooking", "back tapped: " + emailArr)
            }
        }

    }

    /**
     * Both values are parsed as HH:mm on the same day, so only an end strictly later than the
     * start passes. Equal times, an end past midnight, or unparsable text all return false.
     */
    fun checktimings(time: String, endtime: String): Boolean {
        val pattern = "HH:mm"
        val sdf = SimpleDateFormat(pattern)
        try {
            val date1 = sdf.parse(time)
            val date2 = sdf.parse(endtime)

            return date1!!.before(date2) // true if date1 < date2

        } catch (e: ParseException) {
            e.printStackTrace()
            return false
        }

    }

    /**
     * Pads to two digits, so 7 gives "07" and 12 gives "12".
     */
    private fun getDisPlayNumber(num: Int): String {
        return if (num < 10) {
            '0' + "" + num
        } else ("" + num).toString()
    }

    /**
     * The progress dialog opened here is dismissed in both callbacks. With status 0 only the
     * server message is shown. With status 1, confirming the message returns code_booking with
     * RESULT_OK and closes the screen. A missing body or any other status only dismisses the
     * progress dialog.
     */
    fun requestAPIaddbooking(arraylist: String) {
        progress.show()
        val apiService = TBWAClient.apiService
        // The booking JSON is sent together with apikey and the current user's user_id.
        val call = apiService.addbooking(apikey, getCurrentUser()!!.user_id, arraylist)

        call.enqueue(object : Callback<TBWAResponse<String>> {
            override fun onFailure(call: Call<TBWAResponse<String>>, t: Throwable?) {
                progress.dismiss()
                toast(getString(R.string.refreshfailed))
                Log.e("listbookng", t?.localizedMessage)
            }
            override fun onResponse(call: Call<TBWAResponse<String>>?, response: Response<TBWAResponse<String>>?) {
                val responseStatus = response?.body()?.status
                val messenge = response?.body()?.message
                val dataResponse = response?.body()?.data
                Log.e("listbookng11", arraylist)
                Log.e("listbookng11", dataResponse.toString())
                progress.dismiss()
                if (responseStatus != null) {

                    when (responseStatus) {
                        0 -> {
                            AppDialog.showNotificationDialog(getString(R.string.thongbao), messenge!!, this@AddBookingActivity, null)
                        }
                        1 -> {
                            AppDialog.showNotificationDialog(getString(R.string.thongbao), messenge!!, this@AddBookingActivity, object : AppDialog.Companion.ConfirmListener {
                                override fun onConfirm() {
                                    var returnintent = Intent()
                                    returnintent.putExtra("code_booking", response?.body()?.code)
                                    setResult(Activity.RESULT_OK, returnintent)
                                    onBackPressed()
                                }

                            })
                        }
                    }
                }
            }
        })
    }




}
