/*
 * Holds eight nullable Double counters and seven nullable Strings, all mutable; as a data class,
 * equals, hashCode, copy and toString cover all fifteen properties.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

data class WorkDay(
    var ngaycong: Double?,
    var checkintre: Double?,
    var kocheckout: Double?,
    var duoi8h: Double?,
    var phep_nam_new: Double?,
    var phep_bu_new: Double?,
    var phep_nam_old: Double?,
    var phep_bu_old: Double?,
    var time_checkin: String?,
    var time_checkout: String?,
    var avatar: String?,
    var front_identity_card: String?,
    var back_identity_card: String?,
    var signature: String?,
    var portrait: String?
)
