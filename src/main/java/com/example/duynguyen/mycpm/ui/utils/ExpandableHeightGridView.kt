package com.example.duynguyen.mycpm.ui.utils

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.GridView

// A GridView that, when expanded, takes the height of all its rows (for use inside a scroll view)
class ExpandableHeightGridView(context: Context, attrs: AttributeSet) : GridView(context, attrs) {
    var isExpanded = false

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (isExpanded) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, MeasureSpec.AT_MOST))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
