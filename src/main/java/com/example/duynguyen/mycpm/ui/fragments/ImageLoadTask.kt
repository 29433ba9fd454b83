/*
 * Used as an Anko async block. It reads four URLs from MyPreference in the async context, then
 * moves to the activity's UI thread and starts one Picasso request for each URL that is not empty.
 * The four requests differ only in source and target view. Each one is resized and center-cropped
 * to 400 by 400 and uses the same placeholder and error drawable.
 */
package com.example.duynguyen.mycpm.ui.fragments

import android.widget.ImageView
import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.utils.MyPreference
import com.example.duynguyen.mycpm.ui.utils.PicassoTrustAll
import org.jetbrains.anko.AnkoAsyncContext

// Reads the stored identity card image URLs and loads the non-empty ones into their views
internal class ImageLoadTask(private val fragment: ProfileFragment): (AnkoAsyncContext<ProfileFragment>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<ProfileFragment>) {
        // The fragment must still be attached. Its context, activity and view are all dereferenced
        // with !!, so a detached fragment throws a NullPointerException.
        val sp = MyPreference(fragment.context!!)
        val url_front = sp.getURLFront()
        val url_back = sp.getURLBack()
        val url_portraint = sp.getURLPortraint()
        val url_signature = sp.getURLSignature()
        // Views may only be touched on the main thread. The preference reads stay outside this
        // block, and only the image requests run here.
        fragment.activity!!.runOnUiThread {
            // An empty URL skips the request entirely, so the view keeps what it already shows
            // rather than getting the placeholder.
            if (url_front.isNotEmpty())
                PicassoTrustAll.getInstance(fragment.context!!)
                    .load(url_front)
                    .resize(400, 400)
                    .centerCrop()
                    .placeholder(R.drawable.avaholder)
                    .error(R.drawable.avaholder)
                    .into(fragment.view!!.findViewById(R.id.cmnd_front) as  ImageView)
            if (url_back.isNotEmpty())
                PicassoTrustAll.getInstance(fragment.context!!)
                    .load(url_back)
                    .resize(400, 400)
                    .centerCrop()
                    .placeholder(R.drawable.avaholder)
                    .error(R.drawable.avaholder)
                    .into(fragment.view!!.findViewById(R.id.cmnd_end) as ImageView)

            if (url_portraint.isNotEmpty())
                PicassoTrustAll.getInstance(fragment.context!!)
                    .load(url_portraint)
                    .resize(400, 400)
                    .centerCrop()
                    .placeholder(R.drawable.avaholder)
                    .error(R.drawable.avaholder)
                    .into(fragment.view!!.findViewById(R.id.cmnd_portraint) as ImageView)

            if (url_signature.isNotEmpty())
                PicassoTrustAll.getInstance(fragment.context!!)
                    .load(url_signature)
                    .resize(400, 400)
                    .centerCrop()
                    .placeholder(R.drawable.avaholder)
                    .error(R.drawable.avaholder)
                    .into(fragment.view!!.findViewById(R.id.cmnd_signature) as ImageView)
        }
    }

}
