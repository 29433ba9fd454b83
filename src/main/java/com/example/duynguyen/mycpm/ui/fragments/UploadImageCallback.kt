/*
 * Handles the upload reply for two kinds of screen. A null image type means an avatar upload from
 * HomeFragment; any other type names which ProfileFragment identity image to reload. Both the
 * failure and success paths hide the progress dialog on a two-second delay.
 */
package com.example.duynguyen.mycpm.ui.fragments

import android.os.Handler
import android.support.v4.app.Fragment
import android.util.Log
import android.widget.ImageView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.retrofit.models.UserImg
import com.example.duynguyen.mycpm.ui.utils.MyPreference

import de.hdodenhof.circleimageview.CircleImageView

import org.jetbrains.anko.toast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Stores the uploaded image paths in preferences and refreshes the avatar, or with an image type
// the matching identity image of the profile page
internal class UploadImageCallback (private val fragment: Fragment, private val imagetype: String? = null) : Callback<TBWAResponse<UserImg>> {
    /**
     * Both getters run on every access. A fragment that is neither HomeFragment nor
     * ProfileFragment fails the cast with ClassCastException.
     */
    private val progress get() = (fragment as? HomeFragment)?.progress ?: (fragment as ProfileFragment).progress
    private val currentUser get() = (fragment as? HomeFragment)?.currentUser ?: (fragment as ProfileFragment).currentUser

    override fun onFailure(call: Call<TBWAResponse<UserImg>>?, t: Throwable?) {
        // The delay keeps the progress dialog up for 2000 ms before hiding it and showing the
        // toast. The toast uses the upload message for the avatar and the refresh message when an
        // image type is set.
        var mHandler:Handler = Handler()
        mHandler.postDelayed({
            progress.dismiss()
            fragment.activity!!.toast(fragment.getString(if (imagetype == null) R.string.uploadfailed else R.string.refreshfailed))
        },2000)
        Log.e("_Base", t?.localizedMessage)
    }

    override fun onResponse(call: Call<TBWAResponse<UserImg>>?, response: Response<TBWAResponse<UserImg>>?) {
        // The block runs only when both the body and its data exist; otherwise nothing happens,
        // including the delayed dismiss.
        response?.body()?.data?.let {
            // Progress is shown only on the avatar path.
            if (imagetype == null) progress.show()
            val user_id = currentUser?.user_id
            val image_user = response?.body()?.data?.image
            val signature_user = response?.body()?.data?.signature
            val front_identity_card = response?.body()?.data?.front_identity_card
            val back_identity_card = response?.body()?.data?.back_identity_card
            val portrait = response?.body()?.data?.portrait

            // All five paths are rewritten on every reply, whatever the image type. Each is
            // "user_id/file": user 7 with image a.png gives "7/a.png", and a null part becomes the
            // text "null".
            val mp = MyPreference(fragment.context!!)
            mp.setURLAvatar("$user_id/$image_user")
            mp.setURLFront("$user_id/$front_identity_card")
            mp.setURLBack("$user_id/$back_identity_card")
            mp.setURLPortraint("$user_id/$portrait")
            mp.setURLSignature("$user_id/$signature_user")

            // An unknown image type returns here, before the delayed dismiss below is posted.
            when(imagetype) {
                null -> {
                    val imgEdtAvatar = fragment.view!!.findViewById<CircleImageView>(R.id.home_avatar)

                    (fragment as HomeFragment).loadImgOnl(imgEdtAvatar)
                }
                "back_identity_card" ->{
                    (fragment as ProfileFragment).loadImg_Onl(fragment.view!!.findViewById(R.id.cmnd_end) as ImageView, "back_identity_card")
                }
                "front_identity_card" ->{
                    (fragment as ProfileFragment).loadImg_Onl(fragment.view!!.findViewById(R.id.cmnd_front) as ImageView, "front_identity_card")

                }
                "portrait" ->{
                    (fragment as ProfileFragment).loadImg_Onl(fragment.view!!.findViewById(R.id.cmnd_portraint) as ImageView, "portrait")
                }
                "signature" ->{
                    (fragment as ProfileFragment).loadImg_Onl(fragment.view!!.findViewById(R.id.cmnd_signature) as ImageView, "signature")
                }
                else -> return
            }
            // Posted after the image reload is started, so progress is hidden about two seconds
            // later.
            var mHandler:Handler = Handler()
            mHandler.postDelayed({
                progress.dismiss()
            },2000)
        }

    }
}
