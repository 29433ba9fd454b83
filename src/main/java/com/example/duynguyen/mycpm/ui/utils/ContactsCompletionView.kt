/*
 * Tokens are plain strings: typed text becomes a token unchanged through defaultObject, and each
 * token is drawn as a bare TextView showing it. setPrefix colours the whole prefix with one span
 * and hands it to the library's own setPrefix.
 */
package com.example.duynguyen.mycpm.ui.utils

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.tokenautocomplete.TokenCompleteTextView

// E-mail address field whose tokens are the addresses
class ContactsCompletionView(context: Context, attrs: AttributeSet) : TokenCompleteTextView<String>(context, attrs) {

    override fun getViewForObject(address: String): View {
        val view = TextView(context)
        view.text = address
        return view
    }

    override fun defaultObject(completionText: String): String = completionText

    fun setPrefix(prefix: CharSequence, color: Int) {
        val coloured = SpannableString(prefix)
        // Exclusive on both ends, so text inserted beside the prefix is not coloured.
        coloured.setSpan(ForegroundColorSpan(color), 0, coloured.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        setPrefix(coloured)
    }
}
