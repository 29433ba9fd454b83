/*
 * Shows one booking for editing, lets its owner change or delete it on the server, and returns
 * RESULT_OK to the caller when the server reports success. onCreate reads the Booking from the
 * "bd" bundle, fills the form through fetchData and wires every button. The send path checks
 * permission, required fields, times and connectivity, then asks for confirmation before
 * updateBookingArr builds the JSON and requestAPIeditbooking posts it. Attendee emails come back
 * from AddEmailActivity through onActivityResult into emailArr. onTimeSet and the time buttons
 * share timePosition, which must be set before a picker opens.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav.Bookings

import android.app.Activity
import android.app.ProgressDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TextInputEditText
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.AddEmailActivity
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.AddBooking
import com.example.duynguyen.mycpm.ui.retrofit.models.Booking
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.example.duynguyen.mycpm.ui.utils.DateUtils
import com.example.duynguyen.mycpm.ui.utils.TimePickerFragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat

import org.jetbrains.anko.toast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements OnTimeSetListener so the time pickers opened from the two time buttons can hand their
 * result back to this activity.
 */
class EditBookingActivity : BaseActivity(), TimePickerDialog.OnTimeSetListener {

    /**
     * Writes the picked time as HH:mm into the start field when timePosition is true, else into
     * the end field, snapping the minutes to the 15-minute grid first; e.g. 10:37 becomes 10:30
     * and 10:31 becomes 10:45, while 10:30 is written unchanged by the else branch.
     */
    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, mnt: Int) {
        var minute = mnt
        var hour = hourOfDay
        if (minute % TIME_PICKER_INTERVAL != 0) {
            // Snap to the interval; one minute past a mark jumps to the next mark
            val minuteFloor = minute - minute % TIME_PICKER_INTERVAL
            minute = minuteFloor + if (minute == minuteFloor + 1) TIME_PICKER_INTERVAL else 0
            // Only 46 gets here (floor 45 plus one gives 60). The minute wraps to 0 and the hour
            // moves to the next one.
            if (minute == 60) {
                minute = 0
                // The modulo keeps the hour in 0..23, so 23:46 becomes 00:00 on the same text
                // field with no date change.
                hour = (hourOfDay + 1) % 24
            }
            if (timePosition) {
                findViewById<TextInputEditText>(R.id.editbooking_starttime).setText(getDisPlayNumber(hour) + ":" + getDisPlayNumber(minute))
            } else {
                findViewById<TextInputEditText>(R.id.editbooking_endtime).setText(getDisPlayNumber(hour) + ":" + getDisPlayNumber(minute))
            }
        } else {
            if (timePosition) {
                findViewById<TextInputEditText>(R.id.editbooking_starttime).setText(getDisPlayNumber(hourOfDay) + ":" + getDisPlayNumber(minute))
            } else {
                findViewById<TextInputEditText>(R.id.editbooking_endtime).setText(getDisPlayNumber(hourOfDay) + ":" + getDisPlayNumber(minute))
            }
        }
    }


    /**
     * Request code 0, used both to start AddEmailActivity and to recognise its result in
     * onActivityResult.
     */
    private var SECOND_ACTIVITY_RESULT_CODE: Int = 0
    /**
     * Created in onCreate; both request methods show it and every callback dismisses it, so they
     * must not run before onCreate.
     */
    private lateinit var progress: ProgressDialog
    /**
     * True means the next picked time goes to the start field, false to the end field.
     */
    private var timePosition: Boolean = true
    private val TIME_PICKER_INTERVAL = 15

    /**
     * Always holds exactly one AddBooking, added in onCreate; updateBookingArr overwrites its
     * fields on each send.
     */
    val listAddBooking = ArrayList<AddBooking>()
    /**
     * Attendee emails, replaced only by a successful AddEmailActivity result; fetchData does not
     * fill it, so it starts empty.
     */
    val emailArr: ArrayList<String> = ArrayList()
    /**
     * Cleared and refilled with yyyy-MM-dd strings on every confirmed send.
     */
    val datestartendArr: ArrayList<String> = ArrayList()
    /**
     * Set from booking.code in fetchData; stays "" when no booking bundle arrived, and both
     * requests send whatever it holds.
     */
    var code_booking: String? = ""
    /**
     * Room type chosen through updateCheckbox, sent as the booking type.
     */
    var roomID: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_booking)
        progress = ProgressDialog(this)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))
        val addBooking = AddBooking("", null, "", "", "2", "", null, "")
        listAddBooking.add(addBooking)
        val bundle = intent.getBundleExtra("bd")
        if (bundle != null) {
            // The extra must be a Booking; any other Serializable makes this cast throw.
            fetchData(bundle.getSerializable("booking_detail") as Booking)
        }

        findViewById<TextView>(R.id.editbooking_addemail).setOnClickListener {
            val intent = Intent(this, AddEmailActivity::class.java)
            val bundle = Bundle()
            bundle.putSerializable("emailArrBooking", emailArr.toString() as Serializable)
            Log.e("result999addbooking", "put emailarr: " + emailArr)
            intent.putExtra("bd", bundle)
            this.startActivityForResult(intent, SECOND_ACTIVITY_RESULT_CODE)
        }

        findViewById<ImageView>(R.id.editbooking_dismiss).setOnClickListener {
            this.onBackPressed()
        }
        findViewById<TextView>(R.id.editbooking_starttimebtn).setOnClickListener {
            // Set before showing the picker because onTimeSet reads it to choose the target field.
            timePosition = true
            val timePickerDialog = TimePickerFragment()
            timePickerDialog.show(supportFragmentManager, "time picker")
        }
        findViewById<TextView>(R.id.editbooking_endtimebtn).setOnClickListener {
            timePosition = false
            val timePickerDialog = TimePickerFragment()
            timePickerDialog.show(supportFragmentManager, "time picker")
        }
        findViewById<CheckBox>(R.id.editbooking_Thedeck).setOnClickListener {
            // Both checkboxes go through updateCheckbox, which unchecks both before checking one,
            // so they act like radio buttons and clicking a checked box leaves it checked.
            updateCheckbox("1")
        }
        findViewById<CheckBox>(R.id.editbooking_Thestarboard).setOnClickListener {
            updateCheckbox("2")
        }
        findViewById<TextView>(R.id.editbooking_startdatetapped).setOnClickListener {
            DateUtils.setTVDate(findViewById<TextInputEditText>(R.id.editbooking_startdate), this)
            // The callback registered here writes the date it receives into the end date field, so
            // picking a start date also sets the end date to it.
            DateUtils.setListener { date -> findViewById<TextInputEditText>(R.id.editbooking_enddate).setText(date) }
        }
        findViewById<TextView>(R.id.editbooking_enddatetapped).setOnClickListener {
            DateUtils.setTVDate(findViewById<TextInputEditText>(R.id.editbooking_enddate), this)
            DateUtils.setListener { date ->
                findViewById<TextInputEditText>(R.id.editbooking_enddate).setText(date)
                val startdate = findViewById<TextInputEditText>(R.id.editbooking_startdate).text.toString()
                val enddate = findViewById<TextInputEditText>(R.id.editbooking_enddate).text.toString()
                // When DateUtils.CompareDate rejects the pair, the start date is set to the new end
                // date.
                if (!DateUtils.CompareDate(startdate, enddate))
                    findViewById<TextInputEditText>(R.id.editbooking_startdate).setText(date)
            }
        }

        findViewById<Button>(R.id.editbooking_send).setOnClickListener {
            // The email view is hidden by fetchData only for users who do not own the booking, so
            // its visibility doubles as the edit permission flag.
            if (findViewById<ConstraintLayout>(R.id.editbooking_emailview).visibility == View.GONE) {
                toast(getString(R.string.permissionfail))
            } else {
                val starttime = findViewById<TextInputEditText>(R.id.editbooking_starttime).text.toString()
                val endtime = findViewById<TextInputEditText>(R.id.editbooking_endtime).text.toString()
                // Computed before the empty-field check; with an empty time it is false, but the
                // required-field toast is shown first.
                val timings = checktimings(starttime, endtime)
                if (findViewById<TextInputEditText>(R.id.editbooking_title).text.isEmpty()
                        || findViewById<TextInputEditText>(R.id.editbooking_startdate).text.isEmpty()
                        || findViewById<TextInputEditText>(R.id.editbooking_enddate).text.isEmpty()
                        || findViewById<TextInputEditText>(R.id.editbooking_starttime).text.isEmpty()
                        || findViewById<TextInputEditText>(R.id.editbooking_endtime).text.isEmpty()) {
                    toast(getString(R.string.textrequired))
                } else {
                    if (!timings) {
                        toast(getString(R.string.timestartend))
                    } else {
                        if (!isConnected(this)) {
                            AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.networkFound), this, null)
                        } else {
                            AppDialog.showConfrimDialog(getString(R.string.thongbao), getString(R.string.update), this, object : AppDialog.Companion.ConfirmListener {
                                override fun onConfirm() {
                                    val useridattended = emailArr
                                    datestartendArr.clear()
                                    val startDate = findViewById<TextInputEditText>(R.id.editbooking_startdate).text.toString()
                                    val endDate = findViewById<TextInputEditText>(R.id.editbooking_enddate).text.toString()
                                    // Each date from DateUtils.getDates between the two fields
                                    // becomes one entry, so a three-day range sends three date
                                    // strings.
                                    val datearr = DateUtils.getDates(startDate, endDate)
                                    for (date in datearr) {
                                        val formatter = SimpleDateFormat("yyyy-MM-dd")
                                        val daysconvert = formatter.format(date)
                                        datestartendArr.add(daysconvert)
                                    }
                                    val noteA = findViewById<EditText>(R.id.editbooking_note).text.toString()
                                    // The literal text "null" is sent as an empty note.
                                    val note = if (noteA == "null") "" else noteA
                                    val countjoin = findViewById<EditText>(R.id.editbooking_countjoin).text.toString()
                                    // Rejects only "" and "0"; a value such as "00" passes.
                                    if (countjoin != "" && countjoin != "0") {
                                        // The room type sent is roomID, which is whatever
                                        // updateCheckbox last stored.
                                        val arrlist = updateBookingArr(findViewById<TextInputEditText>(R.id.editbooking_title).text.toString(), roomID, datestartendArr, findViewById<TextInputEditText>(R.id.editbooking_starttime).text.toString(), findViewById<TextInputEditText>(R.id.editbooking_endtime).text.toString(), note, useridattended, countjoin)
                                        requestAPIeditbooking(arrlist)
                                        Log.e("editbooking", arrlist)
                                    } else {
                                        toast(getString(R.string.numberjoin))
                                    }
                                }
                            })
                        }
                    }
                }
            }
        }

        // Unlike send, delete asks for confirmation before checking connectivity.
        findViewById<Button>(R.id.editbooking_delete).setOnClickListener {
            if (findViewById<ConstraintLayout>(R.id.editbooking_emailview).visibility == View.GONE) {
                toast(getString(R.string.permissionfail))
            } else {
                AppDialog.showConfrimDialog(getString(R.string.thongbao), getString(R.string.confirmdelete), this, object : AppDialog.Companion.ConfirmListener {
                    override fun onConfirm() {
                        if (!isConnected(this@EditBookingActivity)) {
                            AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.networkFound), this@EditBookingActivity, null)
                        } else {
                            requestAPIdeletebooking()
                        }
                    }
                })
            }
        }
    }

    /**
     * Stores the type even when it is neither "1" nor "2"; in that case both boxes stay unchecked
     * and the room image is left unchanged.
     */
    private fun updateCheckbox(roomID: String) {
        this.roomID = roomID
        findViewById<CheckBox>(R.id.editbooking_Thedeck).isChecked = false
        findViewById<CheckBox>(R.id.editbooking_Thestarboard).isChecked = false
        when (roomID) {
            "1" -> {
                findViewById<ImageView>(R.id.editbooking_imgroom).setImageResource(R.drawable.mettingroomlarge)
                findViewById<CheckBox>(R.id.editbooking_Thedeck).isChecked = true
            }
            "2" -> {
                findViewById<ImageView>(R.id.editbooking_imgroom).setImageResource(R.drawable.meetingroom)
                findViewById<CheckBox>(R.id.editbooking_Thestarboard).isChecked = true
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Copies the form values into the single AddBooking, turns each item into JSON with Gson and
     * joins them with ArrayList.toString, so the result is a JSON array text such as "[{...}]"
     * holding one object.
     */
    internal fun updateBookingArr(title: String, type: String, start: ArrayList<String>, starttime: String, endtime: String, note: String
                                  , user_attended: ArrayList<String>, attendee_count: String): String {
        listAddBooking[0].title = title
        listAddBooking[0].type = type
        listAddBooking[0].start = start
        listAddBooking[0].starttime = starttime
        listAddBooking[0].endtime = endtime
        listAddBooking[0].note = note
        listAddBooking[0].user_attended = user_attended
        listAddBooking[0].attendee_count = attendee_count

        val newList = ArrayList<String>()
        for (bookingData in listAddBooking) {
            val gson = Gson()
            val json = gson.toJson(bookingData)
            newList.add(json)
        }
        return newList.toString()
    }

    /**
     * Fills the form from the booking and, when the signed-in user's id differs from the booking's
     * user_id, hides the email view and disables the title, date, time and note inputs; the
     * attendee count field stays editable.
     */
    private fun fetchData(booking: Booking) {
        if (getCurrentUser()?.user_id != booking.user_id) {
            findViewById<ConstraintLayout>(R.id.editbooking_emailview).visibility = View.GONE
            findViewById<TextInputEditText>(R.id.editbooking_title).isEnabled = false
            findViewById<TextView>(R.id.editbooking_startdatetapped).isEnabled = false
            findViewById<TextView>(R.id.editbooking_enddatetapped).isEnabled = false
            findViewById<TextView>(R.id.editbooking_starttimebtn).isEnabled = false
            findViewById<TextView>(R.id.editbooking_endtimebtn).isEnabled = false
            findViewById<EditText>(R.id.editbooking_note).isEnabled = false
        }

        this.code_booking = booking.code
        findViewById<TextInputEditText>(R.id.editbooking_title).setText(booking.title)
        findViewById<TextInputEditText>(R.id.editbooking_starttime).setText(booking.starttime)
        findViewById<TextInputEditText>(R.id.editbooking_endtime).setText(booking.endtime)
        findViewById<EditText>(R.id.editbooking_countjoin).setText(booking.attendee_count)

        // start_group must be non-null and non-empty, or this line or the next throws; its first
        // entry is shown as the start date and its last as the end date.
        val lastIndex = booking.start_group!!.size - 1
        findViewById<TextInputEditText>(R.id.editbooking_startdate).setText(booking.start_group!![0])
        findViewById<TextInputEditText>(R.id.editbooking_enddate).setText(booking.start_group!![lastIndex])

        // type must be non-null or this throws.
        val type = booking.type!!
        updateCheckbox(type)
        findViewById<EditText>(R.id.editbooking_note).setText(booking.note)
    }

    /**
     * Pads to two digits: 5 gives "05", 12 gives "12".
     */
    private fun getDisPlayNumber(i: Int): String {
        return (if (i < 10) "0" else "") + i
    }

    /**
     * Returns true only when the start time is strictly earlier than the end time on the HH:mm
     * clock, so "09:00" to "09:00" is false; text that fails to parse also gives false.
     */
    internal fun checktimings(time: String, endtime: String): Boolean {
        val pattern = "HH:mm"
        val sdf = SimpleDateFormat(pattern)
        try {
            val date1 = sdf.parse(time)
            val date2 = sdf.parse(endtime)
            return date1.before(date2)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Posts the JSON from updateBookingArr with the api key, the current user's id and
     * code_booking; getCurrentUser must not return null here.
     */
    internal fun requestAPIeditbooking(arraylist: String) {
        progress.show()
        val bookingService = TBWAClient.apiService
        bookingService.editbooking(apikey, getCurrentUser()!!.user_id, this.code_booking!!, arraylist).enqueue(object : Callback<TBWAResponse<String>> {

            override fun onResponse(call: Call<TBWAResponse<String>>?, response: Response<TBWAResponse<String>>?) {
                // A null response or body gives a null status, which only dismisses the dialog
                // with no message.
                val status = response?.body()?.status

                val message = response?.body()?.message
                progress.dismiss()
                if (status != null) {
                    if (status == 1) {
                        // On status 1 the message must be non-null; confirming the dialog sets
                        // RESULT_OK with an empty intent and closes the screen.
                        AppDialog.showNotificationDialog(getString(R.string.thongbao), message!!, this@EditBookingActivity, object : AppDialog.Companion.ConfirmListener {
                            override fun onConfirm() {
                                val returnIntent = Intent()
                                setResult(Activity.RESULT_OK, returnIntent)
                                onBackPressed()
                            }

                        })
                    } else if (status == 0) {
                        // Status 0 shows the server message and keeps the form open; any other
                        // status does nothing beyond dismissing the progress dialog.
                        AppDialog.showNotificationDialog(getString(R.string.thongbao), message!!, this@EditBookingActivity, null)
                    }
                }
            }

            // Network or conversion failures end here, leaving the form as it was.
            override fun onFailure(call: Call<TBWAResponse<String>>?, t: Throwable?) {
                progress.dismiss()
                Toast.makeText(this@EditBookingActivity, getString(R.string.refreshfailed), Toast.LENGTH_SHORT).show()
                Log.e("listbookng", t?.localizedMessage)
            }
        })
    }

    /**
     * Same flow as requestAPIeditbooking without a payload; success also returns RESULT_OK with an
     * empty intent, so the caller cannot tell an edit from a delete by the result alone.
     */
    internal fun requestAPIdeletebooking() {
        progress.show()
        val bookingService = TBWAClient.apiService
        bookingService.deletebooking(apikey, getCurrentUser()!!.user_id, this.code_booking!!).enqueue(object : Callback<TBWAResponse<String>> {

            override fun onResponse(call: Call<TBWAResponse<String>>?, response: Response<TBWAResponse<String>>?) {
                val status = response?.body()?.status

                val message = response?.body()?.message
                // Logs "null" when the body is missing, because toString is called on the nullable
                // message.
                Log.e("listbookng", response?.body()?.message.toString())
                progress.dismiss()
                if (status != null) {
                    if (status == 1) {
                        AppDialog.showNotificationDialog(getString(R.string.thongbao), message!!, this@EditBookingActivity, object : AppDialog.Companion.ConfirmListener {
                            override fun onConfirm() {
                                val returnIntent = Intent()
                                setResult(Activity.RESULT_OK, returnIntent)
                                onBackPressed()
                            }

                        })
                    } else if (status == 0) {
                        AppDialog.showNotificationDialog(getString(R.string.thongbao), message!!, this@EditBookingActivity, null)
                    }
                }
            }

            override fun onFailure(call: Call<TBWAResponse<String>>?, t: Throwable?) {
                progress.dismiss()
                Toast.makeText(this@EditBookingActivity, getString(R.string.refreshfailed), Toast.LENGTH_SHORT).show()
                Log.e("listbookng", t?.localizedMessage)
            }
        })
    }

    /**
     * Only a RESULT_OK with data replaces emailArr; a cancel keeps the previous list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SECOND_ACTIVITY_RESULT_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                emailArr.clear()
                val emailList = data.getStringExtra("emailArrResult")
                val gson = Gson()
                val type = object : TypeToken<ArrayList<String>>() {}.type
                // emailArrResult must be a JSON array of strings. A missing extra makes emails null
                // and addAll throws.
                val emails = gson.fromJson<ArrayList<String>>(emailList, type)
                emailArr.addAll(emails)
                if (emailArr.size == 0) {
                    // No emails puts the placeholder email label back.
                    findViewById<TextView>(R.id.editbooking_listemailtext).setText(getString(R.string.email))
                } else if (emailArr.size == 1) {
                    findViewById<TextView>(R.id.editbooking_listemailtext).setText(emailArr[0])
                } else {
                    val output = emailArr.toString().replace("[", "").replace("]", "")
                    findViewById<TextView>(R.id.editbooking_listemailtext).setText(output)
                }
                Log.e("result999addbooking", "result value: $emailArr")
            } else {
                Log.e("result999addbooking", "back tapped: $emailArr")
            }
        }
    }
}
