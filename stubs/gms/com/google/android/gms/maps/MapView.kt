// Stands in for Google Maps' MapView, GoogleMap, OnMapReadyCallback, CameraUpdate and CameraUpdateFactory
// (com.google.android.gms.maps). The map renderer needs the Play services app, so the view draws nothing and
// GoogleMap only keeps its camera (cameraTarget, cameraZoom) and the my-location switch.
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.maps.model.LatLng

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class CameraUpdate internal constructor(internal val target: LatLng, internal val zoom: Float)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}

class GoogleMap internal constructor() {
    var isMyLocationEnabled = false
    var cameraTarget: LatLng? = null
        private set
    var cameraZoom = 0f
        private set

    fun moveCamera(update: CameraUpdate) {
        cameraTarget = update.target
        cameraZoom = update.zoom
    }
}

class MapView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val map = GoogleMap()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun onCreate(savedInstanceState: Bundle?) {
    }

    fun onResume() {
    }

    // Drops a map callback still waiting.
    fun onDestroy() {
        mainHandler.removeCallbacksAndMessages(null)
    }

    // The map is ready once the main looper gets to it, as with the real asynchronous load.
    fun getMapAsync(callback: OnMapReadyCallback) {
        mainHandler.post { callback.onMapReady(map) }
    }
}
