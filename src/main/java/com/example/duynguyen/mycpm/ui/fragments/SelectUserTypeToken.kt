/*
 * Subclassing TypeToken keeps SelectUser's type at runtime for Gson deserialization.
 */
package com.example.duynguyen.mycpm.ui.fragments

import com.example.duynguyen.mycpm.ui.retrofit.models.SelectUser
import com.google.gson.reflect.TypeToken

class SelectUserTypeToken : TypeToken<SelectUser>() {
}
