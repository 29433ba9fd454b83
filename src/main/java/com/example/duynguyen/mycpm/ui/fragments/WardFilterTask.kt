/*
 * Unlike the district task, this one does its own UI work. The filtering loop runs in the async
 * context, and the adapter update and dialog display run together on the UI thread.
 */
package com.example.duynguyen.mycpm.ui.fragments

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.WardList
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

// Keeps the wards whose district id contains the given text, ignoring case, then shows them in the ward dialog
internal class WardFilterTask(private val fragment: ProfileFragment, private val text:String): (AnkoAsyncContext<ProfileFragment>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<ProfileFragment>) {
        val filteredList = java.util.ArrayList<WardList>()
        for (item in fragment.listWardArr) {
            // This is a substring match on district_id. A text of "5" also keeps wards of district
            // "15", and an empty text keeps every ward.
            if (item.district_id.toLowerCase().contains(text.toLowerCase())) {
                filteredList.add(item)
            }
        }
        asyncContext.uiThread {
            // The adapter is filtered before showing the dialog, so the dialog opens with the
            // filtered list. fragment.dialog must be non-null at this point.
            fragment.listWardAdapter .filterList(filteredList)
            AppDialog.showWardDialog(fragment.dialog!!, fragment.getString(R.string.Ward_Township),fragment.context!!, fragment.listWardAdapter )
        }
    }
}
