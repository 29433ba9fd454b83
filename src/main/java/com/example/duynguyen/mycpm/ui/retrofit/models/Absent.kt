/*
 * Carries three nullable, mutable strings: a from date, a to date and a session.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

data class Absent(var date_from: String?, var date_to: String?, var session: String?) {
}
