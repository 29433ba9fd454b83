/*
 * Handles a tap in the gender item dialog: reads the tapped entry from the fragment's NAMES,
 * closes the dialog, shows "Male" or "Female" in the gender TextView and stores genderID "1" or
 * "2".
 */
package com.example.duynguyen.mycpm.ui.fragments

import android.content.DialogInterface
import android.widget.TextView

import com.example.duynguyen.mycpm.R

class GenderItemClickListener(
    private val clickListener: ProfileFragmentClickListener
): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, i: Int) {
        val value = clickListener.fragment.NAMES.get(i)
        // Only an exact "Male" takes this branch; every other entry becomes Female with genderID
        // "2".
        if (value == "Male") {
            dialog!!.dismiss()
            val text: TextView = clickListener.fragment.requireView().findViewById(R.id.gender)
            text.setText("Male")
            clickListener.fragment.genderID = "1"
        } else {
            dialog!!.dismiss()
            val text: TextView = clickListener.fragment.requireView().findViewById(R.id.gender)
            text.setText("Female")
            clickListener.fragment.genderID = "2"
        }
    }
}
