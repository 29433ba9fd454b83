/*
 * Displays one selected ImgUpload full screen in a zoomable PhotoView, loaded with Picasso from
 * the bundle the launching screen passes in. The cancel button simply goes back.
 */
package com.example.duynguyen.mycpm.ui.activities.DrawerNav.PlanBackup

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.ImgUpload
import com.github.chrisbanes.photoview.PhotoView
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

import java.io.File

class ImageViewActivity : AppCompatActivity() {
    private var imgSelected: ImgUpload? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_view)
        findViewById<ImageView>(R.id.imgview_cancel_btn).setOnClickListener(View.OnClickListener { onBackPressed() })
        val bd: Bundle? = intent.getBundleExtra("bd")
        if (bd != null) {
            imgSelected = bd.getSerializable("image_view_selected") as ImgUpload
            Picasso
                    .with(this@ImageViewActivity)
                    .load(Uri.parse(imgSelected!!.uri).takeIf { it.scheme != null } ?: Uri.fromFile(File(imgSelected!!.uri)))
                    .resize(1280, 720)
                    .centerInside()
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .error(R.drawable.logolaunchhaha)
                    .into(findViewById<PhotoView>(R.id.imgView))

            // The loading indicator is hidden after a fixed 500 ms, whether or not Picasso has
            // finished loading.
            Handler().postDelayed({
                val progress = findViewById<ImageView>(R.id.loading_img_view)
                progress.visibility = View.GONE
            }, 500)

        }
    }
}
