/*
 * Updates the profile fragment's district adapter with the given list, then opens the district
 * dialog on that adapter, packaged as a (ProfileFragment) -> Unit that can be run later.
 */
package com.example.duynguyen.mycpm.ui.fragments

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.DistrictList
import com.example.duynguyen.mycpm.ui.utils.AppDialog

import java.util.ArrayList

// Shows the districts kept by DistrictFilterTask in the district dialog
class DistrictFilterUi(
    private val fragment: ProfileFragment,
    private val value: ArrayList<DistrictList>
) : (ProfileFragment) -> Unit {
    /**
     * Works on the fragment passed to the constructor; the argument it is not read.
     */
    override fun invoke(it: ProfileFragment) {
        // The adapter gets the new list before the dialog is built.
        fragment.listDistrictAdapter.filterList(value)
        // A null fragment.dialog throws NullPointerException here, so no dialog is shown.
        AppDialog.showDistrictDialog(
            fragment.dialog ?: throw NullPointerException(),
            fragment.getString(R.string.District),
            fragment.requireContext(),
            fragment.listDistrictAdapter
        )
    }
}
