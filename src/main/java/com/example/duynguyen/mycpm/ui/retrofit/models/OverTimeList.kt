/*
 * Pairs one OverTimeTotal summary with the ArrayList of OverTime records.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import java.util.ArrayList

data class OverTimeList(
    var total: OverTimeTotal,
    var info : ArrayList<OverTime>
) {
}
