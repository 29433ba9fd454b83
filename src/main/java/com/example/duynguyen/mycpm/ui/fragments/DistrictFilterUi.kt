package com.example.duynguyen.mycpm.ui.fragments

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.DistrictList
import com.example.duynguyen.mycpm.ui.utils.AppDialog

// Shows the districts kept by DistrictFilterTask in the district dialog
internal class DistrictFilterUi(task: DistrictFilterTask, private val filteredList: ArrayList<DistrictList>) : (ProfileFragment) -> Unit {
    override fun invoke(fragment: ProfileFragment) {
        fragment.listDistrictAdapter.filterList(filteredList)
        AppDialog.showDistrictDialog(fragment.dialog!!, fragment.getString(R.string.District), fragment.requireContext(), fragment.listDistrictAdapter)
    }
}
