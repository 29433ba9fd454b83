/*
 * Carries a status, message and ot_email_id reply that Gson maps by the SerializedName keys, and
 * passes between Android components as a Parcelable. writeToParcel and the Parcel constructor must
 * handle the three fields in the same order.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class SendMail() : Parcelable {

    @SerializedName("status")
    var status: Int? = 0

    @SerializedName("message")
    var message: String? = null

    @SerializedName("ot_email_id")
    var otEmailId: String? = null

    constructor(parcel: Parcel) : this() {
        // readValue restores a nullable Int, so a null status comes back null, not 0.
        status = parcel.readValue(Int::class.java.classLoader) as? Int
        message = parcel.readString()
        otEmailId = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(status)
        parcel.writeString(message)
        parcel.writeString(otEmailId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android uses this CREATOR to rebuild SendMail objects from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<SendMail> {
        override fun createFromParcel(parcel: Parcel): SendMail {
            return SendMail(parcel)
        }

        override fun newArray(size: Int): Array<SendMail?> {
            return arrayOfNulls(size)
        }
    }
}
