/*
 * Collects date rows in listAbsentArr, which the adapter edits in place, and posts them as Gson
 * JSON through addabsent together with the note. onCreate must run first, since it creates the
 * progress dialog and the adapter. The send button checks connectivity before APIAddAbsent, and
 * the activity finishes only when the response status is 1.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav.Absent

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.adapters.AbsentEmailAdapter
import com.example.duynguyen.mycpm.ui.adapters.ListAbsentAdapter
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.Absent
import com.example.duynguyen.mycpm.ui.retrofit.models.Emails
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponseAbsent
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.example.duynguyen.mycpm.ui.utils.MyPreference
import com.example.duynguyen.mycpm.ui.utils.Singleton
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_absent.*
import org.jetbrains.anko.toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The leave (absentaction true) or business-trip form opened by ListAbsentActivity. Each row is a
 * date range with a session; the request goes with the note and, once stored, the server's
 * absent_id is handed back with RESULT_OK.
 */
class AbsentActivity : BaseActivity(), ListAbsentAdapter.OnViewSelectedListener {

    // The adapter writes the picked dates and session into the row itself.
    override fun onSelected(itemSelected: Absent, position: Int) {
    }

    private lateinit var progress: ProgressDialog
    private lateinit var listAbsentAdapter: ListAbsentAdapter
    /**
     * The same list object the adapter holds, so appending here and calling notifyDataSetChanged
     * keeps both in step; it is also what gets serialised on send.
     */
    val listAbsentArr = ArrayList<Absent>()
    var absentaction = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_absent)
        val background = Singleton.instance.background
        // A missing background or colour falls back to the dark default; a malformed colour string
        // makes parseColor throw.
        toolbarAbsent.setBackgroundColor(Color.parseColor(background?.color ?: "#18191B"))
        // No bd bundle gives true, but a bundle lacking the key gives false, since
        // Bundle.getBoolean defaults to false.
        absentaction = intent.getBundleExtra("bd")?.getBoolean("absentaction") ?: true
        absent_title.text = if (absentaction) "Nghỉ phép" else "Công tác"
        progress = ProgressDialog(this)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))
        // A new row is one whole day, today.
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        listAbsentArr.add(Absent(today, today, "3"))
        listAbsentAdapter = ListAbsentAdapter(listAbsentArr, this, this)
        absent_recycler.layoutManager = LinearLayoutManager(this)
        absent_recycler.adapter = listAbsentAdapter
        // The addresses ListAbsentActivity saved from list_on_leave: who is told of the request.
        val emails = Gson().fromJson(MyPreference(this).getEmails(), Emails::class.java)
        absent_email_recycler.layoutManager = LinearLayoutManager(this)
        // When the stored JSON parses to null or has no email list, the list shows no addresses.
        absent_email_recycler.adapter = AbsentEmailAdapter(emails?.email ?: ArrayList())
        absent_back.setOnClickListener { onBackPressed() }
        absent_add.setOnClickListener {
            // today was fixed in onCreate, so rows added after midnight still start on the earlier
            // date.
            listAbsentArr.add(Absent(today, today, "3"))
            listAbsentAdapter.notifyDataSetChanged()
        }
        absent_send.setOnClickListener {
            if (!isConnected(this)) {
                AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.networkFound), this, null)
            } else APIAddAbsent()
        }
    }

    /**
     * getCurrentUser must return a user with a user_id; otherwise the !! throws before the request
     * is made.
     */
    fun APIAddAbsent() {
        progress.show()
        TBWAClient.apiService
                .addabsent(apikey, getCurrentUser()?.user_id!!, if (absentaction) "0" else "7",
                        absent_note.text.toString(), Gson().toJson(listAbsentArr))
                .enqueue(object : Callback<TBWAResponseAbsent<String>> {
                    // Runs on the main thread through TBWAClient's callback executor, so it can
                    // touch views directly. An HTTP error leaves body() null, which lands in the
                    // else branch with a null message.
                    override fun onResponse(call: Call<TBWAResponseAbsent<String>>?, response: Response<TBWAResponseAbsent<String>>?) {
                        progress.dismiss()
                        if (response?.body()?.status == 1) {
                            toast(response.body()!!.message)
                            setResult(Activity.RESULT_OK, Intent().putExtra("absent_id", response.body()?.absent_id))
                            finish()
                        } else {
                            AppDialog.showNotificationDialog(getString(R.string.thongbao), response?.body()?.message, this@AbsentActivity, null)
                        }
                    }

                    // After a network or parse failure the rows stay in listAbsentArr, so pressing
                    // send again resends them.
                    override fun onFailure(call: Call<TBWAResponseAbsent<String>>?, t: Throwable?) {
                        progress.dismiss()
                        Log.e("AbsentActivity", t?.localizedMessage)
                        toast(getString(R.string.refreshfailed))
                    }
                })
    }
}
