/*
 * Shows the list of users for the current user, loading it from a per-username JSON cache file at
 * startup and replacing it from the server on pull-to-refresh. The activity owns one listUser
 * list, which the adapter is built on, so every change to that list is followed by
 * notifyDataSetChanged. Cache reading and search filtering run on background threads, and their
 * results go back to the UI thread through runOnUiThread. Each successful server response is
 * written back to the cache file, so the next launch shows the latest fetched list.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav

import android.app.ActivityOptions
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.ImageView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.adapters.ListUserManagerAdapter
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.Background
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.retrofit.models.User
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.example.duynguyen.mycpm.ui.utils.Singleton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.BufferedReader
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

import kotlinx.android.synthetic.main.activity_manager_employee.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ManagerEmployeeActivity : BaseActivity() , ListUserManagerAdapter.OnViewSelectedListener , SwipeRefreshLayout.OnRefreshListener {

    /**
     * Built in onCreate on listUser itself, so additions to that list reach the screen only after
     * a notifyDataSetChanged call.
     */
    lateinit var ListUserManagerAdapter: ListUserManagerAdapter
    /**
     * Shown by readJsonFile and requestAPIgetlistuser, and dismissed in their completion paths or
     * in readFromFile's error handlers.
     */
    lateinit var progress:ProgressDialog
    private val listUser = ArrayList<User>()



    /**
     * Hides the swipe spinner at once, because the ProgressDialog takes over as the loading
     * indicator. When offline, the current list is kept and only a dialog is shown.
     */
    override fun onRefresh() {

        val refresh = findViewById<SwipeRefreshLayout>(R.id.manager_user_swipe)
        if (refresh.isRefreshing) {
            findViewById<SwipeRefreshLayout>(R.id.manager_user_swipe).isRefreshing = false
        }

        if (!isConnected(this@ManagerEmployeeActivity)) {
            AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.networkFound),this,null)
            return
        }
        else {
            // Cleared before the request because onResponse appends rather than replaces, so
            // skipping this would duplicate every user.
            listUser.clear()
            requestAPIgetlistuser()
        }
    }

    override fun onSelected(itemSelected: User, position: Int) {

        // The User goes in under "user_detail" inside a nested Bundle stored as extra "bd", so the
        // detail screen must unwrap both keys.
        var intent = Intent(this, ManagerUserDetailActivity::class.java)
        var bundle =  Bundle()
        bundle.putSerializable("user_detail",itemSelected)
        intent.putExtra("bd",bundle)
        startActivity(intent, ActivityOptions.makeCustomAnimation(
                this,
                R.anim.tooltip_enter,
                R.anim.tooltip_exit).toBundle())

    }

    fun getListUser():  ArrayList<User>
    {
        return listUser
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manager_employee)



        progress = ProgressDialog(this)
        progress.setCanceledOnTouchOutside(false);
        progress.setMessage(getString(R.string.loading))
        var background: Background? = Singleton.instance.background
        // Falls back to "#18191B" when the shared Background or its color is null.
        toolbarManagerEmployee.setBackgroundColor(Color.parseColor(background?.color ?: "#18191B"))
        findViewById<SwipeRefreshLayout>(R.id.manager_user_swipe).setOnRefreshListener(this)


        findViewById<ImageView>(R.id.manager_user_back).setOnClickListener { onBackPressed() }

        // Despite this button's id, a tap opens RegisterActivity, and only when a connection is
        // present.
        findViewById<ImageView>(R.id.manager_user_refresh).setOnClickListener {
            if (!isConnected(this@ManagerEmployeeActivity)) {
                toast("Bạn cần có mạng để sử dụng tính năng Đăng ký tài khoản.")
            }
            else {
                val nextActivity = Intent(this, RegisterActivity::class.java)
                startActivity(nextActivity)
            }
        }


        ListUserManagerAdapter = ListUserManagerAdapter(listUser, this, this)
        recyclerListUserManager.layoutManager = LinearLayoutManager(this)
        recyclerListUserManager.adapter = ListUserManagerAdapter
        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                filter(s.toString())
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        readJsonFile()


    }

    /**
     * Matching is a case-insensitive substring test on fullname, usercode or telephone. For
     * example, "09" keeps a user whose telephone is "0912345678" whatever the name. An empty text
     * matches every user.
     */
    private fun filter(text: String) {
        // Takes a snapshot so the background loop does not iterate listUser while the UI thread
        // changes it.
        val users = ArrayList(getListUser())
        doAsync{
            val filterdNames = ArrayList<User>()
            for (user in users) {

                val byName = user.fullname.toLowerCase().contains(text.toLowerCase())
                val byCode = user.usercode.toLowerCase().contains(text.toLowerCase())
                val byPhone = user.telephone.toLowerCase().contains(text.toLowerCase())
                val matches = byName || byCode || byPhone
                if (matches) {
                    filterdNames.add(user)
                }
            }
            // The adapter may be touched only on the UI thread, so the filtered result is handed
            // back here.
            runOnUiThread {
                ListUserManagerAdapter.filterList(filterdNames)

            }
        }

    }



    private fun requestAPIgetlistuser() {
        progress.show()
        val service = TBWAClient.apiService
        // Requires a logged-in user, since the !! throws when getCurrentUser returns null.
        val call = service.getlistuser(this.apikey,this.getCurrentUser()!!.user_id)

        call.enqueue(object : Callback<TBWAResponse<ArrayList<User>>> {
            override fun onResponse(call: Call<TBWAResponse<ArrayList<User>>>?, response: Response<TBWAResponse<ArrayList<User>>>?) {

                // A missing body or null data leaves the list as it is, usually empty after
                // onRefresh, which then leads to the "list is empty" dialog below.
                if (response?.body()?.data != null) {
                    getListUser().addAll(response?.body()!!.data as ArrayList<User>)
                    // Stores the same data that was just shown, so readJsonFile can restore it on
                    // the next launch.
                    writeToFile(Gson().toJson(response?.body()!!.data))
                }
                progress.dismiss()
                ListUserManagerAdapter.notifyDataSetChanged()

                if (getListUser().size == 0){
                    AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.listisempty),this@ManagerEmployeeActivity,null)

                }
                else{
                    AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.success),this@ManagerEmployeeActivity,null)
                }
            }

            // Network or parse failures show a refresh-failed dialog. Because onRefresh has
            // already cleared the list, the screen is left empty.
            override fun onFailure(call: Call<TBWAResponse<ArrayList<User>>>?, t: Throwable?) {
                Log.e("failed", t.toString())
                progress.dismiss()
                ListUserManagerAdapter.notifyDataSetChanged()
                AppDialog.showNotificationDialog(getString(R.string.thongbao), getString(R.string.refreshfailed),this@ManagerEmployeeActivity,null)
            }
        })
    }





    //Write JSON file
    private fun writeToFile(data: String) {
        try {
            // The file name holds the username, for example "ListUserManager_an.txt", so each
            // account keeps its own cache. A null user gives the literal name part "null".
            val outputStreamWriter = OutputStreamWriter(this.openFileOutput("ListUserManager_${getCurrentUser()?.username}"+".txt", Context.MODE_PRIVATE))
            outputStreamWriter.write(data)
            outputStreamWriter.close()
        }
        catch (e: IOException) {
            Log.e("Exception", "File write failed: " + e.toString())
        }

    }

    //Read JSON file
    fun readFromFile(): String {

        // Stays empty when the file is missing or unreadable, and readJsonFile treats that as
        // having no cache.
        var ret = ""
        try {
            val inputStream: FileInputStream = this.openFileInput("ListUserManager_${getCurrentUser()?.username}"+".txt")
            if ( inputStream != null ) {
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                val stringBuilder: StringBuilder = StringBuilder()
                // Only the first line is read, because the loop below breaks after one pass. This
                // works because Gson's default toJson output used by writeToFile is a single line.
                val line:String? = bufferedReader.readLine()

                while ( line != null ) {
                    stringBuilder.append(line)
                    break
                }
                inputStream.close()
                ret = stringBuilder.toString()
            }
        }
        catch (e: FileNotFoundException) {
            // With no cache file, for example on a first launch, this dismisses the dialog that
            // readJsonFile showed.
            progress.dismiss()
            Log.e("BaseVC", "File not found: " + e.toString())
        } catch (e: IOException) {
            progress.dismiss()
            Log.e("BaseVC", "Can not read file: " + e.toString())
        }

        return ret
    }



    /**
     * The file is read and parsed off the UI thread, and the parsed users are added to listUser
     * only inside runOnUiThread, where the adapter is notified.
     */
    private fun readJsonFile(){

        progress.show()

        doAsync {
            val outputJSON = readFromFile();

            //Parse JSON according to data model
            if(outputJSON.length!=0){

                // The TypeToken keeps the generic type so Gson builds User objects rather than
                // untyped maps.
                val userList = Gson().fromJson<ArrayList<User>>(outputJSON, object : TypeToken<ArrayList<User>>() {

                }.getType())

                runOnUiThread {
                    // Appends to whatever listUser holds at this point, so the list is not cleared
                    // first.
                    getListUser().addAll(userList)
                    progress.dismiss()
                    ListUserManagerAdapter.notifyDataSetChanged()
                }
            }
        }
    }








}
