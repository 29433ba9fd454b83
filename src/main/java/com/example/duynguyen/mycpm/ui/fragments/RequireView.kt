package com.example.duynguyen.mycpm.ui.fragments

import android.support.v4.app.Fragment
import android.view.View

// The fragments call requireView(), which the support library's Fragment does not have: the view
// made by onCreateView, or an error when there is none yet.
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")
