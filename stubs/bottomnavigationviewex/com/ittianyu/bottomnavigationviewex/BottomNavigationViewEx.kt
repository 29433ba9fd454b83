// Stands in for BottomNavigationViewEx (com.ittianyu.bottomnavigationviewex): the design library's
// BottomNavigationView with the Ex switches the app calls, mapped onto design 28's label and translation settings.
package com.ittianyu.bottomnavigationviewex

import android.content.Context
import android.support.design.bottomnavigation.LabelVisibilityMode
import android.support.design.widget.BottomNavigationView
import android.util.AttributeSet

class BottomNavigationViewEx(context: Context, attrs: AttributeSet?) : BottomNavigationView(context, attrs) {

    // Design 28 has no switch for the selected item's animation; it always animates.
    fun enableAnimation(enable: Boolean) {
    }

    // Shifting mode shows the label of the selected item only.
    fun enableShiftingMode(enable: Boolean) {
        labelVisibilityMode = if (enable) LabelVisibilityMode.LABEL_VISIBILITY_SELECTED else LabelVisibilityMode.LABEL_VISIBILITY_LABELED
    }

    fun enableItemShiftingMode(enable: Boolean) {
        isItemHorizontalTranslationEnabled = enable
    }
}
