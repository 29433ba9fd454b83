package com.example.duynguyen.mycpm.ui.fragments

import android.os.Handler
import android.util.Log
import android.widget.ImageView
import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.retrofit.models.UserImg
import com.example.duynguyen.mycpm.ui.utils.MyPreference
import org.jetbrains.anko.toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UploadImageCallback(private val fragment: ProfileFragment, private val imagetype: String): Callback<TBWAResponse<UserImg>> {
    override fun onFailure(call: Call<TBWAResponse<UserImg>>, t: Throwable?) {
        Handler().postDelayed({
            fragment.progress.dismiss()
            fragment.requireActivity().toast(fragment.getString(R.string.refreshfailed))
        }, 2000)
        Log.e("dofidofiodffail", t?.localizedMessage)
    }

    override fun onResponse(call: Call<TBWAResponse<UserImg>>, response: Response<TBWAResponse<UserImg>>) {
        val res = response.body()?.data

        res?.apply {
            var user_id = fragment.currentUser?.user_id

            val avatar = image
            val urlFront = front_identity_card
            val urlBack = back_identity_card
            val urlPortraint = portrait
            val urlSignature = signature
            MyPreference(fragment.context!!).apply{
                setURLAvatar("$user_id/$avatar")
                setURLFront("$user_id/$urlFront")
                setURLBack("$user_id/$urlBack")
                setURLPortraint("$user_id/$urlPortraint")
                setURLSignature("$user_id/$urlSignature")
            }
            when(imagetype) {
                "back_identity_card" ->{
                    fragment.loadImg_Onl(fragment.view!!.findViewById(R.id.cmnd_end) as ImageView, "back_identity_card")
                }
                "front_identity_card" ->{
                    fragment.loadImg_Onl(fragment.view!!.findViewById(R.id.cmnd_front) as ImageView, "front_identity_card")

                }
                "portrait" ->{
                    fragment.loadImg_Onl(fragment.view!!.findViewById(R.id.cmnd_portraint) as ImageView, "portrait")
                }
                "signature" ->{
                    fragment.loadImg_Onl(fragment.view!!.findViewById(R.id.cmnd_signature) as ImageView, "signature")
                }
                else -> return
            }
            Handler().postDelayed({
                fragment.progress.dismiss()
            }, 2000)
        }
    }

}
