/*
 * Carries a name and an email between Android components as a Parcelable. writeToParcel writes
 * name then email, and the private Parcel constructor, reached through CREATOR, reads them back in
 * that same order. Both values can then be read but not changed from outside.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import android.os.Parcel
import android.os.Parcelable

class Person : Parcelable {
    var name: String?
        private set
    var email: String?
        private set

    constructor(n: String, e: String) {
        this.name = n
        this.email = e
    }

    private constructor(parcel: Parcel) {
        name = parcel.readString()
        email = parcel.readString()
    }

    /**
     * Returns only the email and throws NullPointerException when email is null, which can happen
     * if the parcel held a null string.
     */
    override fun toString(): String {
        return email!!
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(email)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Person> = object : Parcelable.Creator<Person> {
            override fun createFromParcel(source: Parcel): Person {
                return Person(source)
            }

            override fun newArray(size: Int): Array<Person?> {
                return arrayOfNulls(size)
            }
        }
    }
}
