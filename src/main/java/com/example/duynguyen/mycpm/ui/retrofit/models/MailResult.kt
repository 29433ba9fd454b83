/*
 * Holds a mail response that Gson maps by the data, message and status names, and lets it travel
 * through an Android Parcel. writeToParcel writes message, status, then the list, and the Parcel
 * constructor reads them back in that same order, so both must change together.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class MailResult() : Parcelable {

    @SerializedName("data")
    var mailList: MutableList<String> = ArrayList()

    @SerializedName("message")
    var message: String? = null

    @SerializedName("status")
    var status: Int? = null

    constructor(parcel: Parcel) : this() {
        message = parcel.readString()
        // The safe cast leaves status null if the stored value was null or not an Int.
        status = parcel.readValue(Int::class.java.classLoader) as? Int
        // readStringList fills the list it is given, so a fresh list is set first.
        mailList = ArrayList()
        parcel.readStringList(mailList)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(message)
        parcel.writeValue(status)
        parcel.writeStringList(mailList)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MailResult> {
        override fun createFromParcel(parcel: Parcel): MailResult {
            return MailResult(parcel)
        }

        override fun newArray(size: Int): Array<MailResult?> {
            return arrayOfNulls(size)
        }
    }
}
