/*
 * Stores the user's login details, image URLs, device identifier and several screen-state strings
 * in one named SharedPreferences file, with one string key per value. Each setter opens its own
 * editor, writes one key and calls apply(). Each getter reads the same key back and returns an
 * empty string if that key was never set. The image setters differ from the rest: they put
 * urlImgUser in front of the given file name, so their getters return a full URL rather than what
 * was passed in.
 */
package com.example.duynguyen.mycpm.ui.utils

import android.content.Context
import android.content.SharedPreferences

class MyPreference(context: Context) {
    /**
     * Every instance opens the preferences file by this same name, so values written through one
     * MyPreference can be read through any other.
     */
    val PREFERENCE_NAME = "SharedPreferencePIRATE"
    /**
     * These strings are the key names stored on disk, so renaming one leaves values saved under
     * the old name unreadable.
     */
    val PREFERENCE_USER_AVATAR = "image"
    val PREFERENCE_USER_FRONT = "front_identity_card"
    val PREFERENCE_USER_BACK = "back_identity_card"
    val PREFERENCE_USER_PORTRAINT = "portrait"
    val PREFERENCE_USER_SIGNATURE = "signature"
    val PREFERENCE_USER_NAME = "username"
    val PREFERENCE_USER_PASSWORD = "password"
    val PREFERENCE_USER_EMAILS = "emails"
    val PREFERENCE_USER_NGAYPHEP = "ngayphep"
    private val PREFERENCE_IMAGE_TYPE = "image_type"
    private val PREFERENCE_PLAN_DETAIL = "PlanDetail"
    private val PREFERENCE_APP_DETAIL = "AppDetail"
    private val PREFERENCE_IMEI = "imei"
    private val PREFERENCE_APPROVE = "Approve"
    private val PREFERENCE_ONLEAVE = "OnLeave"
    private val PREFERENCE_ONFIELD = "OnField"
    private val PREFERENCE_OVERTIME = "OverTIME"
    private val PREFERENCE_APPROVELIST = "ApproveList"
    private val PREFERENCE_SELECTUSER = "SelectUser"
    private val PREFERENCE_EMAILUSER = "EmailUser"
    /**
     * Opened once when the object is built, and every setter and getter below goes through this
     * one instance.
     */
    val preference: SharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, 0)

    // Base URL prepended to the file names stored by the setURL* methods
    val urlImgUser = System.getProperty("mycpm.mediaUrl", "https://media.example/") + "media/files/users/"

    /**
     * Callers pass only the file name. For example, setURLAvatar("a.png") stores urlImgUser
     * followed by "a.png", and getURLAvatar() later returns that whole string. Passing a complete
     * URL would add the prefix a second time.
     */
    fun setURLAvatar(url: String) {
        val editor = preference.edit()
        editor.putString(PREFERENCE_USER_AVATAR, urlImgUser + url)
        // apply() returns without waiting for the disk write, but a get on this preferences file
        // right afterwards already sees the new value.
        editor.apply()
    }

    fun setURLFront(url: String) {
        val editor = preference.edit()
        editor.putString(PREFERENCE_USER_FRONT, urlImgUser + url)
        editor.apply()
    }

    fun setURLBack(url: String) {
        val editor = preference.edit()
        editor.putString(PREFERENCE_USER_BACK, urlImgUser + url)
        editor.apply()
    }

    fun setURLPortraint(url: String) {
        val editor = preference.edit()
        editor.putString(PREFERENCE_USER_PORTRAINT, urlImgUser + url)
        editor.apply()
    }

    fun setURLSignature(url: String) {
        val editor = preference.edit()
        editor.putString(PREFERENCE_USER_SIGNATURE, urlImgUser + url)
        editor.apply()
    }

    /**
     * Unlike the setURL* methods, this setter and the ones after it store the argument unchanged.
     */
    fun setUsername(string: String) {
        val editor = preference.edit()
        editor.putString(PREFERENCE_USER_NAME, string)
        editor.apply()
    }

    fun setPassword(string: String) {
        val editor = preference.edit()
        editor.putString(PREFERENCE_USER_PASSWORD, string)
        editor.apply()
    }

    fun setEmails(string: String) {
        val editor = preference.edit()
        editor.putString(PREFERENCE_USER_EMAILS, string)
        editor.apply()
    }

    fun saveEmailUser(string: String) {
        val editor = preference.edit()
        editor.putString(PREFERENCE_EMAILUSER, string)
        editor.apply()
    }

    fun saveImageType(string: String) {
        val editor = preference.edit()
        editor.putString(PREFERENCE_IMAGE_TYPE, string)
        editor.apply()
    }

    /**
     * Stores whatever string the caller supplies, so the caller must encode and decode any
     * structure inside it.
     */
    fun savePlanDetail(string: String) {
        val editor = preference.edit()
        editor.putString(PREFERENCE_PLAN_DETAIL, string)
        editor.apply()
    }

    fun saveAppDetail(string: String) {
        val editor = preference.edit()
        editor.putString(PREFERENCE_APP_DETAIL, string)
        editor.apply()
    }

    fun saveIMEI(string: String) {
        val editor = preference.edit()
        editor.putString(PREFERENCE_IMEI, string)
        editor.apply()
    }

    fun saveAPPROVE(string: String) {
        val editor = preference.edit()
        editor.putString(PREFERENCE_APPROVE, string)
        editor.apply()
    }

    fun saveONLEAVE(string: String) {
        val editor = preference.edit()
        editor.putString(PREFERENCE_ONLEAVE, string)
        editor.apply()
    }

    fun saveONFIELD(string: String) {
        val editor = preference.edit()
        editor.putString(PREFERENCE_ONFIELD, string)
        editor.apply()
    }

    fun saveOVERTIME(string: String) {
        val editor = preference.edit()
        editor.putString(PREFERENCE_OVERTIME, string)
        editor.apply()
    }

    fun saveAPPROVELIST(string: String) {
        val editor = preference.edit()
        editor.putString(PREFERENCE_APPROVELIST, string)
        editor.apply()
    }

    fun saveSELECTUSER(string: String) {
        val editor = preference.edit()
        editor.putString(PREFERENCE_SELECTUSER, string)
        editor.apply()
    }

    /**
     * Returns the full URL built by setURLAvatar, or an empty string if no avatar was saved.
     */
    fun getURLAvatar(): String {
        return preference.getString(PREFERENCE_USER_AVATAR, "")
    }

    fun getURLFront(): String {
        return preference.getString(PREFERENCE_USER_FRONT, "")
    }

    fun getURLBack(): String {
        return preference.getString(PREFERENCE_USER_BACK, "")
    }

    fun getURLPortraint(): String {
        return preference.getString(PREFERENCE_USER_PORTRAINT, "")
    }

    fun getURLSignature(): String {
        return preference.getString(PREFERENCE_USER_SIGNATURE, "")
    }

    /**
     * Every getter here uses an empty string as the default, so a caller cannot tell a missing key
     * from one saved as empty.
     */
    fun getUsername(): String {
        return preference.getString(PREFERENCE_USER_NAME, "")
    }

    fun getPassword(): String {
        return preference.getString(PREFERENCE_USER_PASSWORD, "")
    }

    fun getEmails(): String {
        return preference.getString(PREFERENCE_USER_EMAILS, "")
    }

    fun getNgayphep(): String {
        return preference.getString(PREFERENCE_USER_NGAYPHEP, "")
    }

    fun getImageType(): String {
        return preference.getString(PREFERENCE_IMAGE_TYPE, "")
    }

    fun getPLANDETAIL(): String {
        return preference.getString(PREFERENCE_PLAN_DETAIL, "")
    }

    fun getAPPDETAIL(): String {
        return preference.getString(PREFERENCE_APP_DETAIL, "")
    }

    fun getIMEI(): String {
        return preference.getString(PREFERENCE_IMEI, "")
    }

    fun getAPPROVE(): String {
        return preference.getString(PREFERENCE_APPROVE, "")
    }

    fun getONLEAVE(): String {
        return preference.getString(PREFERENCE_ONLEAVE, "")
    }

    fun getONFIELD(): String {
        return preference.getString(PREFERENCE_ONFIELD, "")
    }

    fun getOVERTIME(): String {
        return preference.getString(PREFERENCE_OVERTIME, "")
    }

    fun getAPPROVELIST(): String {
        return preference.getString(PREFERENCE_APPROVELIST, "")
    }

    fun getSELECTUSER(): String {
        return preference.getString(PREFERENCE_SELECTUSER, "")
    }

    /**
     * Reads the key written by saveEmailUser, which is separate from the key that setEmails and
     * getEmails use.
     */
    fun getEmailUser(): String {
        return preference.getString(PREFERENCE_EMAILUSER, "")
    }
}
