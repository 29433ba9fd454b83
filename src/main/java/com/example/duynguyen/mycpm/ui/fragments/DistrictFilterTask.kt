/*
 * Used as an Anko async block on a ProfileFragment. It scans the fragment's district list in the
 * async context and passes the matches to DistrictFilterUi to run on the UI thread.
 */
package com.example.duynguyen.mycpm.ui.fragments

import com.example.duynguyen.mycpm.ui.retrofit.models.DistrictList
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

// Keeps the districts whose province id contains the given text, ignoring case
internal class DistrictFilterTask(private val fragment: ProfileFragment, private val text: String) : (AnkoAsyncContext<ProfileFragment>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<ProfileFragment>) {
        val filteredList = ArrayList<DistrictList>()
        for (item in fragment.listDistrictArr) {
            // This is a substring match, not an equality check. A text of "1" keeps province ids
            // "1", "10" and "21", and an empty text keeps every district.
            if (item.province_id.toLowerCase().contains(text.toLowerCase())) {
                filteredList.add(item)
            }
        }
        asyncContext.uiThread (DistrictFilterUi(fragment, filteredList))
    }
}
