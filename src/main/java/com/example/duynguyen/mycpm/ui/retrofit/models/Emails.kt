/*
 * Holds a list of email strings with a check string. Data-class equality compares both.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import java.util.ArrayList

data class Emails(var email: ArrayList<String>, var check: String)
