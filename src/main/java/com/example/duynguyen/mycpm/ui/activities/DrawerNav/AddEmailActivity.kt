/*
 * Lets the user choose email addresses as tokens in an autocomplete field and hands them back to
 * the calling screen. Suggestions come from getListEmailBase and are filtered by a
 * case-insensitive prefix match. The token listener callbacks keep emailArr in step with the
 * tokens shown. An optional "bd" bundle can seed the field from a JSON list, and tapping the done
 * view returns emailArr under "emailArrResult" before closing.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.BaseActivity
import com.example.duynguyen.mycpm.ui.utils.ContactsCompletionView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tokenautocomplete.FilteredArrayAdapter
import com.tokenautocomplete.TokenCompleteTextView

class AddEmailActivity : BaseActivity(), TokenCompleteTextView.TokenListener<String> {
    private lateinit var completionView: ContactsCompletionView
    internal lateinit var people: ArrayList<String>
    internal lateinit var adapter: ArrayAdapter<String>
    /**
     * Holds one entry per token shown, in the order added; remove deletes only the first equal
     * entry, so duplicate tokens stay balanced.
     */
    val emailArr = ArrayList<String>()


    /**
     * A null token is stored as the text "null", because Kotlin's toString on a null receiver
     * gives that string.
     */
    override fun onTokenAdded(token: String?) {
        emailArr.add(token.toString())
    }

    override fun onTokenRemoved(token: String?) {
        emailArr.remove(token.toString())
    }

     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_email)

        val addemail_done = findViewById<View>(R.id.addemail_done) as TextView
        addemail_done.setOnClickListener(object: View.OnClickListener {

            override fun onClick(view: View?) {
                val intent = Intent()
                intent.putExtra("emailArrResult", emailArr.toString())
                setResult(Activity.RESULT_OK, intent)
                Log.e("putaddemail", "back tapped: " + emailArr)

                // Called after setResult so the result is already set when the activity closes.
                onBackPressed();
            }
        })

        people = getListEmailBase()

        adapter = object : FilteredArrayAdapter<String>(this, R.layout.person_layout, people) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Reuses a recycled row and inflates person_layout only when none is given.
                var convertView = convertView
                if (convertView == null) {
                    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    convertView = inflater.inflate(R.layout.person_layout, parent, false)
                }

                val item = getItem(position)

                val email = convertView!!.findViewById<View>(com.cpmvietnam.duynguyen.mycpm.R.id.email) as TextView
                email.text = item

                return convertView

            }


            override fun keepObject(person: String, mask: String): Boolean {
                val mask = mask.toLowerCase()
                return person.toLowerCase().startsWith(mask)
            }
        }
        completionView = findViewById<View>(R.id.addemail_searchView) as ContactsCompletionView
        completionView.setAdapter(adapter)
        completionView.setTokenListener(this)
        completionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select)

        var bd = intent.getBundleExtra("bd");
        if (bd != null) {
            // Clears old tokens first; each addObject below fires onTokenAdded, which refills
            // emailArr.
            completionView.clear();
            emailArr.clear();
            var eArr = bd.getSerializable("emailArrBooking") as String
            val groupListType = object : TypeToken<ArrayList<String>>() {}.type
            var listFromDB : ArrayList<String> = Gson().fromJson(eArr, groupListType)
            Log.e("result999addemail", "back tapped: " + listFromDB)
            for (item in listFromDB) {
                completionView.addObject(item)
            }
        }

        // The empty prefix and the 10-token limit are applied only on first creation, not when the
        // activity is recreated.
        if (savedInstanceState == null) {
            completionView.setPrefix("", Color.parseColor("black"))
            completionView.setTokenLimit(10)


        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }


}
