/*
 * Shows a list of device notes that loads from a per-user cache file at startup and can be
 * refreshed from the server on request. At the end of onCreate, readJsonFile pulls the cached JSON
 * through readFromFile and fills listDeviceNote. The refresh button asks for confirmation and,
 * when online, calls requestAPINoteDevice, which replaces the list with the server data, reverses
 * it and saves it through writeToFile. The screen, the cache and the network paths all share
 * listDeviceNote and the one progress dialog, and each change to the list is followed by
 * notifyDataSetChanged.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.View
import android.widget.Toast

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.adapters.ListDeviceNoteAdapter
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.DeviceNote
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.google.gson.Gson

import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.Collections

import kotlinx.android.synthetic.main.activity_list_note_device.*

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ListNoteDeviceActivity : BaseActivity(), ListDeviceNoteAdapter.OnViewSelectedListener{
    /**
     * Created in onCreate before readJsonFile runs, because readJsonFile and readFromFile both
     * show or dismiss it.
     */
    private lateinit var progress: ProgressDialog
    private lateinit var ListDeviceNoteAdapter: ListDeviceNoteAdapter
    /**
     * The list handed to the adapter, which the cache and network paths then fill in place.
     */
    val listDeviceNote = ArrayList<DeviceNote>()

    /**
     * Selecting a row only logs it; nothing opens or changes.
     */
    override fun onSelected(itemSelected: DeviceNote, position: Int) {
        Log.e("selected", itemSelected.toString()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_note_device)

        progress = ProgressDialog(this)

        progress.setCanceledOnTouchOutside(false)
        progress.setMessage(getString(R.string.loading))


        device_note_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        device_note_rightnav.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                AppDialog.showConfrimDialog(getString(R.string.thongbao) ,getString(R.string.refresh_data),this@ListNoteDeviceActivity,object:AppDialog.Companion.ConfirmListener{
                    override fun onConfirm() {
                        // When offline the current list is kept; a refresh replaces it only once
                        // the server sends data.
                        if (!isConnected(this@ListNoteDeviceActivity)) {

                            AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.networkFound), this@ListNoteDeviceActivity, null)
                        }
                        else{
                            requestAPINoteDevice()
                        }
                    }

                })

            }
        })

        // The adapter is set up before readJsonFile runs, so cached notes appear at startup
        // without any network call.
        ListDeviceNoteAdapter = ListDeviceNoteAdapter(listDeviceNote,this,this)
        recyclerDeviceNote.apply {
            layoutManager = LinearLayoutManager(this@ListNoteDeviceActivity)
        }
        recyclerDeviceNote.adapter = ListDeviceNoteAdapter
        readJsonFile()

    }


    internal fun requestAPINoteDevice() {
        progress.show()
        // The call is enqueued asynchronously, so the progress dialog stays up until one of the
        // two callbacks dismisses it.
        TBWAClient.apiService.getlistdevicenote(apikey).enqueue(object : Callback<TBWAResponse<ArrayList<DeviceNote>>> {
            override fun onResponse(call: Call<TBWAResponse<ArrayList<DeviceNote>>>, response: Response<TBWAResponse<ArrayList<DeviceNote>>>) {

                response.body()?.data?.let {
                    // Cleared here because addAll appends, so without this a refresh would add the
                    // server items after the cached ones.
                    listDeviceNote.clear()
                    listDeviceNote.addAll(it)
                    // The reverse happens before saving, so the file keeps the reversed order:
                    // server [A, B, C] is shown and stored as [C, B, A], and readJsonFile loads it
                    // back as [C, B, A] with no second reverse.
                    Collections.reverse(listDeviceNote)
                    val gson = Gson()
                    val json = gson.toJson(listDeviceNote)
                    writeToFile(json)

                }
                progress.dismiss()
                ListDeviceNoteAdapter.notifyDataSetChanged()

                // The list was replaced by this response's data, so the size counts only what it
                // sent; without data the cached notes stay and the refresh is reported as failed.
                if (response.body()?.data == null) {
                    Toast.makeText(this@ListNoteDeviceActivity, getString(R.string.refreshfailed), Toast.LENGTH_SHORT).show()
                } else if (listDeviceNote.size == 0) {
                    Toast.makeText(this@ListNoteDeviceActivity,  getString(R.string.listisempty), Toast.LENGTH_SHORT).show()

                } else {
                    Toast.makeText(this@ListNoteDeviceActivity,  getString(R.string.success),Toast.LENGTH_SHORT).show()
                }

            }

            // On failure the list and the cache stay as they were, and no toast is shown.
            override fun onFailure(call: Call<TBWAResponse<ArrayList<DeviceNote>>>, t: Throwable) {
                progress.dismiss()
                Log.e("failed", t.toString())
            }
        })
    }

    private fun writeToFile(data: String) {
        try {
            // The name holds the current username; if getCurrentUser() is null, Kotlin string
            // concatenation gives "ListNoteDevice_null.txt". MODE_PRIVATE overwrites any earlier
            // file, so only the latest refresh is kept.
            val outputStreamWriter = OutputStreamWriter(openFileOutput("ListNoteDevice_" + getCurrentUser()?.username + ".txt", Context.MODE_PRIVATE))
            outputStreamWriter.write(data)
            outputStreamWriter.close()
        } catch (e: IOException) {
            Log.e("Exception", "File write failed: " + e.toString())
        }
    }

    /**
     * Returns the cached JSON, or an empty string when the file is missing or cannot be read, and
     * readJsonFile treats that as "no cache".
     */
    private fun readFromFile(): String {
        var ret = ""
        try {
            val inputStream = openFileInput("ListNoteDevice_" + getCurrentUser()?.username + ".txt")

            if (inputStream != null) {
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                val stringBuilder = StringBuilder()
                // Only the first line is read; this is enough because default Gson writes the
                // whole array on one line.
                var receiveString = bufferedReader.readLine()
                if (receiveString != null) {
                    stringBuilder.append(receiveString)
                }
                inputStream.close()
                ret = stringBuilder.toString()
            }
        } catch (e: FileNotFoundException) {
            // A missing file is the normal case before any refresh, and dismissing here hides the
            // dialog that readJsonFile showed.
            progress.dismiss()
            Log.e("BaseVC", "File not found: " + e.toString())
        } catch (e: IOException) {
            progress.dismiss()
            Log.e("BaseVC", "Can not read file: " + e.toString())
        }

        return ret
    }

    private fun readJsonFile() {
        progress.show()
        val json = readFromFile()

        // This early return skips parsing for a missing or empty cache.
        if (json.isEmpty())
            return
        val jsonArray = JSONArray(json)
        val jsonValues = ArrayList<JSONObject>()
        // For an empty array the range is 0..-1, so the loop body never runs.
        for (i in 0..jsonArray.length() - 1) {
            jsonValues.add(jsonArray.getJSONObject(i))
        }

        for (json in jsonValues) {
            // These add to whatever the list already holds; readJsonFile runs once, from onCreate,
            // while the list is still empty.
            listDeviceNote.add(DeviceNote(json))
        }

        // Dismissed after the loop so an empty cached list also hides the dialog
        progress.dismiss()
        ListDeviceNoteAdapter.notifyDataSetChanged()
    }
}
